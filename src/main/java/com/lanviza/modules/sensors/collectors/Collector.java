/*
 * A source that SensorTask asks for a reading on each run.
 */
package com.lanviza.modules.sensors.collectors;

public interface Collector {
    void collect();
}
