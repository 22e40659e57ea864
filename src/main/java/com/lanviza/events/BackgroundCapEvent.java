/*
 * Metric event carrying the background cap, in seconds, under the key "cap".
 */
package com.lanviza.events;

import java.util.Map;

/** The app stayed in the background past the cap; the session ends at capSeconds. */
public class BackgroundCapEvent extends MetricEvent {
    public static final int TYPE = 8;

    public BackgroundCapEvent(long capSeconds) {
        super(TYPE, Map.of("cap", capSeconds));
    }
}
