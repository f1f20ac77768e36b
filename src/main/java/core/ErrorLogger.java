package core;

import android.util.Log;

import com.zenratra.utils.LogUtils;

public class ErrorLogger {

    /** Logs an uncaught crash; the crash reporter hands in no throwable. */
    public static void handleCrash(Throwable error) {
        LogUtils.e("uncaught crash" + (error == null ? "" : ": " + Log.getStackTraceString(error)));
    }
}
