/*
 * Adds the SDK's own counted bytes to the app's totals from TrafficStats, with a negative total
 * counted as 0: -1 sent plus 500 added gives 500. Both methods are synchronized so the counters
 * and now change together before Reading.collect decides whether to queue.
 */
package com.lanviza.modules.sensors.collectors;

import android.net.TrafficStats;
import android.os.Process;
import com.lanviza.queue.EventQueue;
import java.util.Map;

/** The app's bytes (-1: unsupported) plus the SDK's. */
public class TrafficCollector extends Reading {
    static final int TYPE = 27;
    private long sent, received;

    public TrafficCollector(EventQueue q) {
        super(q, TYPE, null);
    }

    public synchronized void addBytes(long s, int r) {
        sent += s;
        received += r;
    }

    @Override
    public synchronized void collect() {
        int uid = Process.myUid();
        now =
                Map.of(
                        "sent",
                        Math.max(0, TrafficStats.getUidTxBytes(uid)) + sent,
                        "received",
                        Math.max(0, TrafficStats.getUidRxBytes(uid)) + received);
        super.collect();
    }
}
