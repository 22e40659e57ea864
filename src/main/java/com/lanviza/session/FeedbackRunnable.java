/*
 * Deferred step that stops the session restarted for pending feedback. It then attaches a
 * blinking-dot overlay if recording still reports on, or clears the controller's overlay
 * otherwise. Finally it clears its own pendingFeedbackTask slot so it runs only once.
 */
package com.lanviza.session;

import android.app.Activity;

import com.lanviza.core.overlay.Overlay;

class FeedbackRunnable implements Runnable {
    final ActivityCallbacks callbacks;
    final Activity activity;
    final Overlay.Callback callback;

    FeedbackRunnable(ActivityCallbacks callbacks, Activity activity, Overlay.Callback callback) {
        this.callbacks = callbacks;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        callbacks.controller.stop();
        if (callbacks.controller.isRecording()) {
            callbacks.controller.screenOverlay = Overlay.attach(activity, Overlay.Type.BLINKING_DOT, callback);
        } else {
            callbacks.controller.screenOverlay = null;
        }
        callbacks.pendingFeedbackTask = null;
    }
}
