/*
 * Holds the generated integer resource id of one raw resource.
 */
package com.ixtafen.pool;

public final class R$raw {
    public static final int pool_value_mapping = 2131623941;

    private R$raw() {
    }
}
