/*
 * Subclasses choose which lifecycle reports they react to; the tracker calls all five hooks.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.content.Context;

/** What the activity tracker reports; each method does nothing unless overridden. */
public class LifecycleAdapter {
    public void onApplicationBackground() {}

    public void onApplicationForeground(Context context) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onScreenChanged(String name) {}
}
