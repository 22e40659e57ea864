/*
 * Opens the feedback screen and sends what the user writes. show starts ProvideFeedbackActivity
 * when there is a current activity and an active session; otherwise it marks the request pending,
 * and the next resume retries it. The screen registers itself through attach and then calls send.
 * Once enabled, shake detection listens to the accelerometer only while an activity is resumed.
 * The static current points at the newest form so the screen can find it, and copyStateFrom hands
 * a pending request and the enabled flag to a replacement form.
 */
package com.lanviza.session.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.lifecycle.ActivityLifecycleTracker;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.session.SessionParams;

public class FeedbackForm implements SensorEventListener {
    /** The newest form: the feedback screen's. */
    public static FeedbackForm current;

    private final ActivityLifecycleTracker tracker;
    private final SessionEnvironment env;
    private final Context context;
    private final SensorManager sensors;
    private FeedbackOptions options;
    private FeedbackVerifier verifier;
    private Activity screen;
    private String token;
    /**
     * enabled gates show, and pending means a show is waiting. shake means detection was asked
     * for, and listening mirrors whether the sensor listener is registered.
     */
    private boolean enabled, pending, shake, listening;
    private long lastShake;

    public FeedbackForm(
            ActivityLifecycleTracker t, SessionEnvironment e, Context c, SensorManager s) {
        tracker = t;
        env = e;
        context = c;
        sensors = s;
        current = this;
    }

    public void setFeedbackOptions(FeedbackOptions o) {
        options = o;
    }

    public void setVerifier(FeedbackVerifier v) {
        verifier = v;
    }

    /**
     * Stops the old form's sensor listener first so only one form listens, then repeats a pending
     * show on this form.
     */
    public void copyStateFrom(FeedbackForm f) {
        if (f == null) return;
        f.listen(false);
        enabled = f.enabled;
        pending = f.pending;
        if (pending) show();
    }

    public void dismiss() {
        if (screen != null) screen.finish();
    }

    public void enableShake() {
        shake = true;
        // Starts listening at once only if an activity is in front. Otherwise the next
        // onActivityResumed starts it.
        listen(tracker.getCurrentActivity() != null);
    }

    public void onActivityPaused() {
        listen(false);
    }

    public void onActivityResumed() {
        listen(true);
        if (pending && env.getSession().isActive()) show();
    }

    public boolean isShowing() {
        return screen != null;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Disabling also drops any pending show, while enabling does not make one pending.
     */
    public void setEnabled(boolean e) {
        enabled = e;
        pending &= e;
    }

    public void show() {
        // Does nothing while disabled or while the screen is already open, so repeated shakes open
        // only one screen.
        if (!enabled || screen != null) return;
        pending = tracker.getCurrentActivity() == null || !env.getSession().isActive();
        if (!pending)
            context.startActivity(
                    new Intent(context, ProvideFeedbackActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The screen on create, null on destroy. */
    public void attach(Activity a) {
        screen = a;
        if (a == null) return;
        token = env.getSession().getToken(); // a session begun for this feedback stops now
        // setFeedbackOptions must have been called before the screen opens, because the title
        // comes from the options.
        a.setTitle(options.getTitle());
    }

    /** Null when sent, else why not. */
    public String send(String text, String email) {
        // Blank text is refused before the verifier runs, and text must not be null because it is
        // trimmed. The verifier's returned message, if any, is passed back as the error.
        String error =
                text.trim().isEmpty()
                        ? "Please write your feedback."
                        : verifier == null ? null : verifier.verify(text, email);
        if (error != null) return error;
        // Starts from the same app and device fields as a session start, with an empty appSettings
        // map.
        HttpParams p =
                new HttpParams(
                        SessionParams.create(
                                        context,
                                        env.getAppToken(),
                                        env,
                                        context.getPackageManager(),
                                        java.util.Map.of())
                                .toMap());
        p.put("sessionToken", token);
        p.put("text", text);
        p.put("email", email);
        // Seconds since the session start as a float, e.g. 90500 ms gives "90.5".
        p.put(
                "timestamp",
                String.valueOf((System.currentTimeMillis() - env.getSessionStartTime()) / 1000f));
        // The reply is ignored, and null is returned as soon as the request is handed off, so a
        // network failure is never reported to the screen.
        env.getEndpoint()
                .sendFeedback(
                        p,
                        new ResponseCallback() {
                            public void onSuccess(String r) {}

                            public void onFailure(Throwable t, String r) {}
                        });
        return null;
    }

    private void listen(boolean on) {
        // Nothing is registered unless shake is set. The listening flag prevents registering twice
        // or unregistering when nothing is registered.
        on &= shake;
        if (on && !listening)
            sensors.registerListener(
                    this,
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        if (!on && listening) sensors.unregisterListener(this);
        listening = on;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float[] v = e.values;
        long now = System.currentTimeMillis();
        // over 2.5 g, at most once in 2 s
        if (v[0] * v[0] + v[1] * v[1] + v[2] * v[2] > 600 && now - lastShake > 2000) {
            lastShake = now;
            show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {}
}
