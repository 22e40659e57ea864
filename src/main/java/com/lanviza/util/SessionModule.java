/*
 * SessionModules delivers every call to each registered subclass. onSessionStart receives only a
 * context, while onSessionStarted also gets a JSON object.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;

/** A part of the SDK told of session and app events; each hook does nothing unless overridden. */
public abstract class SessionModule {
    public void onActivityPaused(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onSessionStart(Context context) {}

    public void onSessionStarted(Context context, JSONObject data) {}

    public void onSessionStop() {}

    public void onOffline() {}

    public void onCrash(Context context, CaptureResult capture) {}

    public void addThrowable(Throwable t) {}

    public void addData(String data) {}

    public void addFile(File file) {}
}
