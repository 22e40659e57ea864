/*
 * Reacts to overlay buttons for one activity. A feedback request enables the form on an active
 * session and initialises feedback otherwise. A stop request disables the form and parks an
 * OverlayRunnable, which ActivityCallbacks runs on the next activity resume.
 */
package com.lanviza.session;

import android.app.Activity;

import com.lanviza.core.overlay.Overlay;

class OverlayCallback implements Overlay.Callback {
    final ActivityCallbacks callbacks;
    final Activity activity;

    OverlayCallback(ActivityCallbacks callbacks, Activity activity) {
        this.callbacks = callbacks;
        this.activity = activity;
    }

    @Override
    public void onFeedbackRequested() {
        if (callbacks.controller.session != null && callbacks.controller.session.isActive()) {
            callbacks.controller.enableFeedback();
        } else {
            callbacks.controller.initFeedback(activity.getApplicationContext(), callbacks.controller.appToken, true);
        }
    }

    @Override
    public void onStopRequested() {
        callbacks.controller.disableFeedback();
        callbacks.pendingTask = new OverlayRunnable(this, this);
    }
}
