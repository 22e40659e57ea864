/*
 * Installs one process-wide handler for uncaught exceptions. It gives each crash to a
 * CrashListener first. If the listener throws, it writes a minimal report through
 * CrashLogger.write into the current output paths. The instance, the output paths and the session
 * token are static and shared by all threads, and they change only under the class lock.
 */
package com.lanviza.modules.crash;

import com.lanviza.util.CrashPaths;
import com.lanviza.util.StackTraces;
import java.util.HashMap;
import java.util.Map;

/** Default uncaught-exception handler: tells the listener, then hands on to the handler it replaced. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler installed;
    private static CrashPaths output;
    private static String token;
    private final CrashListener listener;
    /**
     * This is read when the instance is built, inside install right after uninstall, so it holds
     * the default handler that this one replaces.
     */
    private final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();

    private CrashHandler(CrashListener listener) {
        this.listener = listener;
    }

    public static synchronized void install(CrashListener l, CrashPaths p) {
        uninstall();
        Thread.setDefaultUncaughtExceptionHandler(installed = new CrashHandler(l));
        // A fresh install starts with no session token until setOutput supplies one.
        setOutput(p, null);
    }

    public static synchronized void uninstall() {
        // The old handler is restored only while this handler is still the default, so a handler
        // that other code set later stays in place.
        if (installed != null && Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed = null;
    }

    public static boolean isInstalled() {
        return installed != null;
    }

    public static synchronized void setOutput(CrashPaths p, String sessionToken) {
        output = p;
        token = sessionToken;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            listener.didCrash(t, e);
        } catch (Throwable failed) {
            // the full report could not be made: keep what the exception itself tells
            Map<String, String> report = new HashMap<>();
            report.put("sessionToken", token);
            report.put("message", e.getMessage());
            report.put("stackTrace", StackTraces.format(e));
            CrashLogger.write(output, report);
        } finally {
            // This runs in finally, so the replaced handler sees every crash whether the listener
            // or the fallback report succeeded or threw.
            if (previous != null) previous.uncaughtException(t, e);
        }
    }
}
