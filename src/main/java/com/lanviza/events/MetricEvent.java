/*
 * Event whose JSON fields come from an arbitrary key-value map given by the caller.
 */
package com.lanviza.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class MetricEvent extends Event {
    private final Map<String, Object> params;

    public MetricEvent(int type, Map<String, Object> params) {
        super(type);
        this.params = params;
    }

    /** Seconds since the session start. */
    public void setTimestamp(long seconds) {
        // Stored as a whole number of seconds; 12 appears in the JSON as 12.0.
        time = (double) seconds;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // A param named type or time overwrites the base fields, since fill runs after they
            // are put.
            json.put(e.getKey(), e.getValue());
        }
    }
}
