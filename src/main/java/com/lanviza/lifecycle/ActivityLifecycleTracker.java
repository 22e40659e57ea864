/*
 * Follows the app's activities, counting started ones to report foreground and background
 * transitions and remembering the last resumed activity. Each report goes to the adapter, while
 * getCurrentActivity and getActivityInfo read the remembered activity.
 */
package com.lanviza.lifecycle;

import android.app.*;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final LifecycleAdapter adapter;
    private int started;
    private Activity current;

    public ActivityLifecycleTracker(Context c, LifecycleAdapter adapter) {
        this.adapter = adapter;
    }

    public Activity getCurrentActivity() {
        return current;
    }

    public ActivityInfo getActivityInfo() {
        try {
            return current.getPackageManager().getActivityInfo(current.getComponentName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public void onActivityStarted(Activity a) {
        // Only the 0-to-1 step reports foreground, so two activities starting produce one call.
        if (started++ == 0) adapter.onApplicationForeground(a);
    }

    public void onActivityResumed(Activity a) {
        // Kept until that same activity is destroyed, so it may already be paused or stopped.
        current = a;
        adapter.onScreenChanged(a.getClass().getName());
        adapter.onActivityResumed(a);
    }

    public void onActivityPaused(Activity a) {
        adapter.onActivityPaused(a);
    }

    // one started before registration was not counted
    public void onActivityStopped(Activity a) {
        if (started > 0 && --started == 0) adapter.onApplicationBackground();
    }

    public void onActivityDestroyed(Activity a) {
        if (current == a) current = null;
    }

    public void onActivityCreated(Activity a, Bundle b) {}

    public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
