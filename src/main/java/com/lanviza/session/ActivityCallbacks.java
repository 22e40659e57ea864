/*
 * Forwards app and activity lifecycle signals to the SessionController and keeps its overlays,
 * screenshot task, feedback form and update dialog in step with the visible activity. Pausing an
 * activity hides every overlay. Resuming picks at most one overlay from the controller's feedback
 * and recording state. Two deferred tasks are parked in fields: pendingTask runs on each resume
 * until it clears itself, and pendingFeedbackTask runs only when a ProvideFeedbackActivity
 * resumes.
 */
package com.lanviza.session;

import android.app.Activity;
import android.content.Context;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.core.overlay.Overlay;

/**
 * App-level background and foreground are routed to controller.onAppBackground and
 * controller.onAppForeground respectively.
 */
class ActivityCallbacks extends com.lanviza.lifecycle.LifecycleAdapter {

    final SessionController controller;
    /**
     * Set by OverlayCallback.onStopRequested. It runs on every resume until OverlayRunnable clears
     * it after its first run.
     */
    Runnable pendingTask = null;
    Runnable pendingFeedbackTask = null;


    ActivityCallbacks(SessionController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public void onApplicationBackground() {
        // The event is queued and flushed only for an active session, and before the controller
        // arms its background timer.
        if (controller.sessionEnv.isSessionActive()) {
            controller.eventQueue.addSimpleEvent(4);
            controller.eventQueue.flush();
        }

        controller.onAppBackground();
    }

    @Override
    public void onApplicationForeground(Context context) {
        controller.onAppForeground();
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        controller.sessionModules.onActivityPaused(activity);

        if (controller.screenshotTask != null) {
            controller.screenshotTask.reset();
            controller.screenshotTask.onActivityPaused();
        }

        if (controller.feedbackForm != null) {
            controller.feedbackForm.onActivityPaused();
        }

        // onActivityResumed shows the dialog again on the next activity whenever isDialogShowing
        // reports true.
        if (controller.autoUpdater.isDialogShowing()) {
            controller.autoUpdater.dismissDialog();
        }

        Overlay.hideAll();
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        controller.sessionModules.onActivityResumed(activity);

        if (controller.screenshotTask != null) {
            controller.screenshotTask.reset();
            controller.screenshotTask.onActivityResumed();
        }

        if (pendingTask != null) {
            pendingTask.run();
        }

        if (controller.feedbackForm != null) {
            controller.feedbackForm.onActivityResumed();
        }
        if (controller.autoUpdater.isDialogShowing()) {
            SessionController.log("Recreating NewVersionDialog onActivityResumed");
            controller.autoUpdater.showDialog(activity, controller.lifecycleCallbacks.getActivityInfo());
        }

        // Only the first matching case shows an overlay, and a ProvideFeedbackActivity gets none.
        // isFeedbackVisible reads controller.feedbackForm with no null check, so a form must exist
        // before this runs.
        if (!(activity instanceof ProvideFeedbackActivity)) {

            Overlay.Callback callback = new OverlayCallback(this, activity);

            if (controller.isFeedbackVisible()) {
                Overlay.show(activity, Overlay.Type.TAKE_SCREENSHOT, callback);
            }
            else if (controller.isSessionStoppedWithFeedback())
            {
                // The session ended while feedback was pending. A new session starts with visual
                // feedback, and its stop step is parked until the feedback activity resumes.
                Overlay.show(activity, Overlay.Type.SESSION_LOADING, callback);
                controller.screenOverlay = Overlay.attach(activity, Overlay.Type.STOP_SESSION, callback);
                controller.beginSession(activity.getApplicationContext(), controller.appToken, true);
                pendingFeedbackTask = new FeedbackRunnable(this, activity, callback);
            }
            else if (controller.isSessionActiveWithFeedback())
            {
                Overlay.show(activity, Overlay.Type.STOP_SESSION, callback);
            }
            else if (controller.needsBlinkingDot())
            {
                Overlay.show(activity, Overlay.Type.BLINKING_DOT, callback);
            }
            else if (controller.screenOverlay == null && controller.isRecording())
            {
                controller.screenOverlay = Overlay.attach(activity, Overlay.Type.BLINKING_DOT, callback);
            }
        }

        else {
            if (this.pendingFeedbackTask != null) {
                this.pendingFeedbackTask.run();
            }
        }

    }

    @Override
    public void onScreenChanged(String name) {
        controller.setScreenName(name);
    }

}
