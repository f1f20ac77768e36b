package core;

import android.util.Log;

import com.zenratra.utils.LogUtils;

public class ErrorLogger {

    /** Logs an uncaught crash with its stack trace. */
    public static void handleCrash(Throwable error) {
        LogUtils.e("uncaught crash" + (error == null ? "" : ": " + Log.getStackTraceString(error)));
    }
}
