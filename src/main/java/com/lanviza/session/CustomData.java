/*
 * Holds the user id and string attributes for a session. Attributes set before the session starts
 * reach the server through SessionParams.build. Changes made during an active session are also
 * queued as events with the codes below.
 */
package com.lanviza.session;

import com.lanviza.events.MetricEvent;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.SessionModule;
import java.util.*;
import org.json.JSONObject;

/** Sent with the start request; queued as events when set during an active session. */
public class CustomData extends SessionModule {
    static final int USER_ID = 20, ATTRIBUTE = 21;
    private final SessionEnvironment env;
    private final Map<String, String> attributes = new HashMap<>();
    private String userId;

    public CustomData(SessionEnvironment e) {
        env = e;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String id) {
        userId = id;
        if (env.isSessionActive()) env.getEventQueue().addStringEvent(USER_ID, "userId", id);
    }

    /**
     * Returns a new JSON snapshot, so later setAttribute calls do not change an object already
     * handed out.
     */
    public synchronized JSONObject getAttributes() {
        return new JSONObject(attributes);
    }

    /**
     * A null or empty key is rejected with false and nothing is stored. A null value is stored,
     * but it is sent in the event as the text "null".
     */
    public synchronized boolean setAttribute(String key, String value) {
        if (key == null || key.isEmpty()) return false;
        attributes.put(key, value);
        if (env.isSessionActive())
            env.getEventQueue()
                    .addEvent(new MetricEvent(ATTRIBUTE, Map.of("key", key, "value", "" + value)));
        return true;
    }

    /**
     * Every value becomes text through string concatenation, e.g. 3 becomes "3" and null becomes
     * "null". Each attribute is set and queued on its own.
     */
    public void setUserAttributes(String name, Map<String, Object> attrs) {
        setUserId(name);
        attrs.forEach((k, v) -> setAttribute(k, "" + v));
    }
}
