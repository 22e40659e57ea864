/*
 * At each collect, asks the LocationManager from SensorsModule.context whether the "gps" provider
 * is enabled. Because Reading queues only changes, a steady state gives one event and each later
 * flip gives another.
 */
package com.lanviza.modules.sensors.collectors;

import android.location.LocationManager;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.modules.sensors.SensorsModule;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class GpsCollector extends Reading {
    static final int TYPE = 33;

    public GpsCollector(EventQueue q, SessionEnvironment e) {
        super(
                q,
                TYPE,
                () ->
                        Map.of(
                                "gps",
                                SensorsModule.context
                                        .getSystemService(LocationManager.class)
                                        .isProviderEnabled("gps")));
    }
}
