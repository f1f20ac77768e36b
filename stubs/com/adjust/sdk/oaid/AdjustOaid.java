// Stand-in for Adjust's OAID plug-in (not served): whether the SDK may read the device's OAID.
package com.adjust.sdk.oaid;

public class AdjustOaid {
    public static volatile boolean enabled;

    public static void readOaid() {
        enabled = true;
    }
}
