/*
 * Fires the listener once the session has run for the feature's maximum length. start schedules a
 * one-shot task on the shared timer. pause cancels that task and saves the time left. resume
 * builds a new limiter holding the remainder, and the caller must keep it in place of the old one.
 * start must run before pause, resume or finish, and the timer must not have been cancelled.
 */
package com.lanviza.session;

import com.lanviza.SessionStateListener;
import com.lanviza.features.Features;
import com.lanviza.queue.EventQueue;
import java.util.*;

/** Time spent paused does not count towards the maximum length. */
public class SessionLengthLimiter {
    public interface Listener {
        void onLimitReached();
    }

    private final Timer timer;
    private final Listener listener;
    private long left, due;
    private TimerTask task;

    public SessionLengthLimiter(
            EventQueue q, Features f, Timer t, List<SessionStateListener> l, Listener li) {
        this(t, li, f.getMaxSessionLength());
    }

    private SessionLengthLimiter(Timer t, Listener li, long ms) {
        timer = t;
        listener = li;
        left = ms;
    }

    public void start() {
        // Example: with 60000 ms allowed and a start at t=0, due is 60000. A pause at 20000 leaves
        // 40000, and a resume at 50000 fires at 90000.
        due = System.currentTimeMillis() + left;
        timer.schedule(
                task =
                        new TimerTask() {
                            public void run() {
                                listener.onLimitReached();
                            }
                        },
                left);
    }

    public void pause() {
        // cancel returns false once the task is already cancelled or has run, so a second pause
        // keeps the saved remainder.
        if (task.cancel()) left = Math.max(0, due - System.currentTimeMillis());
    }

    public SessionLengthLimiter resume() {
        pause();
        // A cancelled TimerTask cannot be scheduled again, hence the new instance.
        SessionLengthLimiter next = new SessionLengthLimiter(timer, listener, left);
        next.start();
        return next;
    }

    // the background cap was passed
    public void expire() {
        finish();
    }

    public void finish() {
        task.cancel();
        listener.onLimitReached();
    }
}
