package com.lanviza.modules.crash;

import com.lanviza.util.CrashPaths;

/** Default uncaught-exception handler: tells the listener, then hands on to the handler it replaced. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler installed;
    private static CrashPaths output; // holds the session token once known
    private final CrashListener listener;
    private final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();

    private CrashHandler(CrashListener listener) {
        this.listener = listener;
    }

    public static synchronized void install(CrashListener l, CrashPaths p) {
        uninstall();
        Thread.setDefaultUncaughtExceptionHandler(installed = new CrashHandler(l));
        output = p;
    }

    public static synchronized void uninstall() {
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed = null;
    }

    public static boolean isInstalled() {
        return installed != null;
    }

    public static synchronized void setOutput(CrashPaths p, String token) {
        output = p;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            listener.didCrash(t, e);
        } catch (Throwable ignored) {
        } finally {
            if (previous != null) previous.uncaughtException(t, e);
        }
    }
}
