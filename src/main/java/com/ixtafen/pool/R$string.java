/*
 * Holds the generated integer resource id of one string resource.
 */
package com.ixtafen.pool;

public final class R$string {
    public static final int sp_tag = 2131689746;

    private R$string() {
    }
}
