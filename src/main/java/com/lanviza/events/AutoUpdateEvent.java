/*
 * Metric event carrying one update type number under the key updateType.
 */
package com.lanviza.events;

import java.util.Map;

/** How the last update offer ended (an AutoUpdater type). */
public class AutoUpdateEvent extends MetricEvent {
    public static final int TYPE = 12;

    public AutoUpdateEvent(int updateType) {
        super(TYPE, Map.of("updateType", updateType));
    }
}
