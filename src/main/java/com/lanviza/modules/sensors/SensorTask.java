/*
 * A timer task that asks every added collector to collect on each run, unless paused. The paused
 * flag is volatile so a pause or resume from another thread reaches the timer thread.
 * stopCollectors unregisters sensor listeners through SensorsModule.context but does not cancel
 * the task.
 */
package com.lanviza.modules.sensors;

import android.hardware.*;
import com.lanviza.modules.sensors.collectors.Collector;
import java.util.*;

public class SensorTask extends TimerTask {
    private final List<Collector> collectors = new ArrayList<>();
    private volatile boolean paused;

    public void run() {
        if (!paused) for (Collector c : collectors) c.collect();
    }

    public void addCollector(Collector c) {
        collectors.add(c);
    }

    public void stopCollectors() {
        for (Collector c : collectors)
            if (c instanceof SensorEventListener)
                SensorsModule.context
                        .getSystemService(SensorManager.class)
                        .unregisterListener((SensorEventListener) c);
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
