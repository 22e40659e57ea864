/*
 * Periodically queues a metric event with the used heap, the live thread count and the process CPU
 * time, and skips runs while paused. pause and resume only flip a flag, while stop cancels the
 * task for good.
 */
package com.lanviza.session;

import android.os.Process;
import com.lanviza.events.MetricEvent;
import com.lanviza.queue.EventQueue;
import java.util.*;

public class StatsTask extends TimerTask {
    static final int STATS = 14;
    private final EventQueue queue;
    /**
     * Volatile because it is set from the caller's thread and read on the timer thread.
     */
    private volatile boolean paused;

    public StatsTask(EventQueue q) {
        queue = q;
    }

    @Override
    public void run() {
        // Used heap is total minus free, e.g. 64 MB total with 20 MB free gives 44 MB.
        Runtime r = Runtime.getRuntime();
        if (!paused)
            queue.addEvent(
                    new MetricEvent(
                            STATS,
                            Map.of(
                                    "heap",
                                    r.totalMemory() - r.freeMemory(),
                                    "threads",
                                    Thread.activeCount(),
                                    "cpuMs",
                                    Process.getElapsedCpuTime())));
    }

    public void stop() {
        // A cancelled TimerTask cannot be scheduled again.
        cancel();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
