/*
 * Base of every recorded event: it stores a type and its creation time, and subclasses add their
 * own fields through fill.
 */
package com.lanviza.events;

import org.json.JSONException;
import org.json.JSONObject;

/** One recorded event; toJson gives its type, seconds since the session start and its own fields. */
public abstract class Event {
    public final int type;
    private final long created = System.currentTimeMillis();
    /**
     * Package-private so subclasses here can set it; when set, it replaces the time derived from
     * creation.
     */
    Double time;

    protected Event(int type) {
        this.type = type;
    }

    public JSONObject toJson(long sessionStart) throws JSONException {
        JSONObject json = new JSONObject().put("type", type);
        // Without an explicit time, an event created 10,500 ms after sessionStart gets 10.5; one
        // created before the start gets 0.
        json.put("time", time != null ? time : Math.max(0, created - sessionStart) / 1000.0);
        fill(json);
        return json;
    }

    protected void fill(JSONObject json) throws JSONException {}
}
