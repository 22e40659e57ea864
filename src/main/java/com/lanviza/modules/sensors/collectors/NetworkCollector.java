/*
 * Reads the active network at each collect. No network, or one that is not connected, gives -1, so
 * dropping and regaining the same network queues two events.
 */
package com.lanviza.modules.sensors.collectors;

import android.net.*;
import com.lanviza.queue.EventQueue;
import java.util.Map;

/** The connected network's type, or -1. */
public class NetworkCollector extends Reading {
    static final int TYPE = 35;

    public NetworkCollector(EventQueue q, ConnectivityManager c) {
        super(
                q,
                TYPE,
                () -> {
                    NetworkInfo i = c.getActiveNetworkInfo();
                    return Map.of("network", i != null && i.isConnected() ? i.getType() : -1);
                });
    }
}
