// Stand-in for Umeng's common SDK (not served): it keeps the settings it is given and whether the
// user granted the policy, and starts only once it is granted.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static volatile boolean logEnabled;
    public static volatile String appKey;
    public static volatile String channel;
    public static volatile Boolean policyGranted;
    public static volatile boolean initialized;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        preInit(context, appKey, channel);
        initialized = Boolean.TRUE.equals(policyGranted);
    }
}
