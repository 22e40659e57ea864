/*
 * Change is judged by Map.equals on contents against the last map queued. So the first non-null
 * reading is always queued, and an equal map built again is not. now is volatile so a write from
 * another thread is seen by the collecting thread.
 */
package com.lanviza.modules.sensors.collectors;

import com.lanviza.events.MetricEvent;
import com.lanviza.queue.EventQueue;
import java.util.Map;
import java.util.function.Supplier;

/** Queues the reading (read, else now) when it changed. */
abstract class Reading implements Collector {
    private final EventQueue queue;
    private final int type;
    private final Supplier<Map<String, Object>> read;
    volatile Map<String, Object> now;
    private Map<String, Object> last;

    Reading(EventQueue q, int t, Supplier<Map<String, Object>> r) {
        queue = q;
        type = t;
        read = r;
    }

    public void collect() {
        Map<String, Object> p = read != null ? read.get() : now;
        if (p != null && !p.equals(last)) queue.addEvent(new MetricEvent(type, last = p));
    }
}
