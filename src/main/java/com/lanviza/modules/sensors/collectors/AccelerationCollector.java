/*
 * Registers itself for accelerometer updates when built, so SensorsModule.context must already be
 * set. Each sensor event replaces now with the latest x, y and z. Reading.collect queues that map
 * only when it changed, and nothing is queued before the first sensor event.
 */
package com.lanviza.modules.sensors.collectors;

import android.hardware.*;
import com.lanviza.modules.sensors.SensorsModule;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class AccelerationCollector extends Reading implements SensorEventListener {
    static final int TYPE = 26;

    public AccelerationCollector(EventQueue q) {
        super(q, TYPE, null);
        SensorManager m = SensorsModule.context.getSystemService(SensorManager.class);
        m.registerListener(
                this,
                m.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onSensorChanged(SensorEvent e) {
        now = Map.of("x", e.values[0], "y", e.values[1], "z", e.values[2]);
    }

    public void onAccuracyChanged(Sensor s, int accuracy) {}
}
