/*
 * Timer task that captures the current activity as a JPEG on each run and queues it, encrypted, as
 * a metric event. A run checks the pause flags and the tracked activity, renders the decor view on
 * the main looper with hidden views painted black and waits up to 5 s for it, then queues the
 * image, reports slow captures and runs every added runnable. setPaused and the activity hooks
 * only skip runs, while stop also cancels the task. addBitmap and captureCrash reuse the same
 * encoding path.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.*;
import android.os.*;
import android.view.*;
import com.lanviza.core.network.NetworkState;
import com.lanviza.events.MetricEvent;
import com.lanviza.features.Features;
import com.lanviza.lifecycle.*;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.*;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.*;

public class ScreenshotTask extends TimerTask {
    public static final int TYPE = 41;

    public interface Listener {
        void onNoData();

        void onSlowCapture(long ms);

        void onScreenshotTaken(int bytes);
    }

    private final EventQueue queue;
    private final SessionEnvironment env;
    private final ActivityLifecycleTracker tracker;
    private final Listener listener;
    /**
     * Copy-on-write, so addRunnable from another thread cannot disturb a run that is iterating the
     * list.
     */
    private final List<Runnable> runnables = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the timer thread reads flags that lifecycle and app threads write.
     */
    private volatile boolean paused, activityPaused;
    private volatile Encryptor encryptor;

    public ScreenshotTask(
            EventQueue q,
            Features f,
            SessionEnvironment e,
            ActivityLifecycleTracker t,
            Listener l) {
        queue = q;
        env = e;
        tracker = t;
        listener = l;
    }

    public static void captureCrash(
            SessionEnvironment e, ActivityLifecycleTracker t, CrashCaptureCallback c) {
        // Captures on the calling thread; off the main thread it waits up to 5 s for the main
        // looper, and a failed capture hands null bytes to CaptureResult.
        c.onCaptureDone(new CaptureResult(capture(t.getCurrentActivity(), e.getHiddenViews())));
    }

    public void run() {
        Activity a = tracker.getCurrentActivity();
        // paused comes from setPaused or stop, activityPaused from the activity hooks; either one
        // skips the whole run.
        if (paused || activityPaused || a == null) return;
        long start = System.currentTimeMillis();
        byte[] data = capture(a, env.getHiddenViews());
        // A failed capture skips sending, timing and the runnables alike.
        if (data == null) return;
        send(data);
        // Timing covers capture plus queuing, so a 2,500 ms run reports 2500, while exactly 2,000
        // ms reports nothing.
        long ms = System.currentTimeMillis() - start;
        if (ms > 2000) listener.onSlowCapture(ms);
        for (Runnable r : runnables) r.run();
    }

    public void reset() {}

    public void onActivityPaused() {
        activityPaused = true;
    }

    public void onActivityResumed() {
        activityPaused = false;
    }

    public void stop() {
        paused = true;
        cancel();
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    public void setEncryptor(Encryptor e) {
        encryptor = e;
    }

    public void addRunnable(Runnable r) {
        runnables.add(r);
    }

    public void addBitmap(Bitmap b) {
        send(compress(b));
    }

    private void send(byte[] data) {
        NetworkState net = NetworkState.getInstance();
        // Without a NetworkState instance the image is still queued; only a known disconnected
        // state drops it and reports onNoData.
        if (net != null && !net.isConnected()) {
            listener.onNoData();
            return;
        }
        // The task's own encryptor wins over the session's, and with neither, NoEncryption is
        // used.
        Encryptor enc = encryptor != null ? encryptor : env.getEncryptor();
        // Encryption or queue errors drop the image without any listener call.
        try {
            queue.addEvent(
                    new MetricEvent(
                            TYPE,
                            Collections.singletonMap(
                                    "image",
                                    (enc != null ? enc : new NoEncryption()).encrypt(data))));
            // Reports the size of the unencrypted JPEG.
            listener.onScreenshotTaken(data.length);
        } catch (Exception ignored) {
        }
    }

    /** Drawn on the main looper, hidden views black; null on failure. */
    private static byte[] capture(Activity a, HiddenViews hidden) {
        FutureTask<Bitmap> task =
                new FutureTask<>(
                        () -> {
                            View root = a.getWindow().getDecorView();
                            Bitmap b =
                                    Bitmap.createBitmap(
                                            root.getWidth(),
                                            root.getHeight(),
                                            Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(b);
                            root.draw(c);
                            mask(root, c, hidden);
                            return b;
                        });
        // Running directly on the main thread avoids posting to its own queue and then blocking on
        // a task that could not run until this call returned.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
        try {
            // The 5 s wait bounds how long a busy main thread can hold the caller; a timeout or
            // any draw error yields null.
            return compress(task.get(5, TimeUnit.SECONDS));
        } catch (Exception e) {
            return null;
        }
    }

    private static void mask(View v, Canvas c, HiddenViews hidden) {
        // Views that are not shown, and their subtrees, are neither masked nor searched.
        if (!v.isShown()) return;
        if (hidden.isHidden(v)) {
            int[] p = new int[2];
            v.getLocationInWindow(p);
            // A new Paint draws opaque black by default, and window coordinates match the decor
            // view's canvas origin.
            c.drawRect(p[0], p[1], p[0] + v.getWidth(), p[1] + v.getHeight(), new Paint());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                mask(((ViewGroup) v).getChildAt(i), c, hidden);
        }
    }

    private static byte[] compress(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 60 drops alpha and trades detail for smaller images.
        b.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return out.toByteArray();
    }
}
