// Stand-in for Adjust's IMEI plug-in (not served): whether the SDK may read the device's IMEI.
package com.adjust.sdk.imei;

public class AdjustImei {
    public static volatile boolean enabled;

    public static void readImei() {
        enabled = true;
    }
}
