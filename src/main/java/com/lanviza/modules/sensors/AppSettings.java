/*
 * Gives the default time zone ID as the only setting, in an immutable one-entry map.
 */
package com.lanviza.modules.sensors;

import java.util.Map;
import java.util.TimeZone;

public class AppSettings {
    public Map<String, String> getValues() {
        return Map.of("timeZone", TimeZone.getDefault().getID());
    }
}
