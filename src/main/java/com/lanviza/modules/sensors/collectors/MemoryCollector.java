/*
 * Reports used heap, which is total minus free memory, shifted right by 20 into whole megabytes
 * rounded down: 50,000,000 bytes gives 47.
 */
package com.lanviza.modules.sensors.collectors;

import com.lanviza.queue.EventQueue;
import java.util.Map;

public class MemoryCollector extends Reading {
    static final int TYPE = 34;

    public MemoryCollector(EventQueue q) {
        super(
                q,
                TYPE,
                () ->
                        Map.of(
                                "usedMB",
                                (Runtime.getRuntime().totalMemory()
                                                - Runtime.getRuntime().freeMemory())
                                        >> 20));
    }
}
