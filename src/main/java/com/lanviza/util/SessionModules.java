/*
 * Fans each lifecycle and data call out to every registered module, in registration order.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each call to every module. */
public class SessionModules {
    /**
     * Copy-on-write, so a module can be added while a call is being delivered. The running loop
     * keeps its snapshot, and the new module only gets later calls.
     */
    private final List<SessionModule> modules = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are allowed, so a module added twice receives each call twice.
     */
    public void add(SessionModule module) {
        modules.add(module);
    }

    public void onActivityPaused(Activity activity) {
        // An exception from one module stops delivery to the modules after it.
        for (SessionModule m : modules) m.onActivityPaused(activity);
    }

    public void onActivityResumed(Activity activity) {
        for (SessionModule m : modules) m.onActivityResumed(activity);
    }

    public void onSessionStart(Context context) {
        for (SessionModule m : modules) m.onSessionStart(context);
    }

    public void onSessionStarted(Context context, JSONObject data) {
        for (SessionModule m : modules) m.onSessionStarted(context, data);
    }

    public void onSessionStop() {
        for (SessionModule m : modules) m.onSessionStop();
    }

    public void onOffline() {
        for (SessionModule m : modules) m.onOffline();
    }

    public void onCrash(Context context, CaptureResult capture) {
        for (SessionModule m : modules) m.onCrash(context, capture);
    }

    public void addThrowable(Throwable t) {
        for (SessionModule m : modules) m.addThrowable(t);
    }

    public void addData(String data) {
        for (SessionModule m : modules) m.addData(data);
    }

    public void addFile(File file) {
        for (SessionModule m : modules) m.addFile(file);
    }
}
