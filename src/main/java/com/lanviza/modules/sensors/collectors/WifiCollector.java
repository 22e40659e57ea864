/*
 * Reports whether NetworkState says the connection is Wi-Fi; an event is queued only when that
 * flips.
 */
package com.lanviza.modules.sensors.collectors;

import com.lanviza.core.network.NetworkState;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class WifiCollector extends Reading {
    static final int TYPE = 32;

    public WifiCollector(EventQueue q, NetworkState p) {
        super(q, TYPE, () -> Map.of("wifi", p.isWifi()));
    }
}
