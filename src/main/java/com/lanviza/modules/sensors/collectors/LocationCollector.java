/*
 * Holds the latitude and longitude last given to setLocation. The next collect queues them only if
 * they differ from the map last queued.
 */
package com.lanviza.modules.sensors.collectors;

import android.location.*;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class LocationCollector extends Reading {
    static final int TYPE = 36;

    public LocationCollector(EventQueue q, LocationManager m) {
        super(q, TYPE, null);
    }

    public void setLocation(Location l) {
        now = Map.of("lat", l.getLatitude(), "lon", l.getLongitude());
    }
}
