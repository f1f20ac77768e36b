// Stand-in for Umeng's common SDK (not served): it keeps the settings it is given.
package com.umeng.commonsdk;

public class UMConfigure {
    public static volatile boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
