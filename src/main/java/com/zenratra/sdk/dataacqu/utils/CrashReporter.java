/*
 * Installs a process-wide uncaught-exception handler. It logs each crash through
 * ErrorLogger.handleCrash, then forwards the crash to the default handler that was in place
 * before, or kills the process if there was none. getInstance shares one reporter, and install
 * must be called on it; later install calls on that reporter do nothing.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.Context;
import android.os.Process;

import core.ErrorLogger;

public class CrashReporter {

    public static CrashReporter instance = null;

    public final Context appContext;
    public boolean installed = false;


    // 单例模式
    public static CrashReporter getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            // Double-checked creation, locked on the nested handler class. A null context yields
            // null and creates nothing.
            synchronized (ExceptionHandler.class) {
                if (instance == null) {
                    instance = new CrashReporter(context);
                }
            }
        }
        return instance;
    }

    public CrashReporter(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized void install() {
        if (!installed) {
            // 创建异常处理器实例
            new ExceptionHandler();
            installed = true;
        }
    }

    public static class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        public final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler() {
            // The earlier handler is captured before the swap so crashes still reach it
            // afterwards.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            ErrorLogger.handleCrash(e);
            // 调用默认的异常处理程序
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            } else {
                killApp();
            }
        }

        public final void killApp() {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
