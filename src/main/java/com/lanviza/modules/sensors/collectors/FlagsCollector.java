/*
 * Reads whether the screen is interactive and whether power-save mode is on at each collect.
 * Reading queues an event only when either value changes.
 */
package com.lanviza.modules.sensors.collectors;

import android.os.PowerManager;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class FlagsCollector extends Reading {
    static final int TYPE = 30;

    public FlagsCollector(EventQueue q, PowerManager p) {
        super(
                q,
                TYPE,
                () -> Map.of("interactive", p.isInteractive(), "powerSave", p.isPowerSaveMode()));
    }
}
