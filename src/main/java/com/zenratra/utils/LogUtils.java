package com.zenratra.utils;

import android.util.Log;

/**
 * Log lines of the tracking agent: d and i only while debug is on, e always. Null messages are
 * logged as "null".
 */
public class LogUtils {

    public static final String TAG = "DataAgent";
    public static volatile boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebuggable() {
        return debug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
