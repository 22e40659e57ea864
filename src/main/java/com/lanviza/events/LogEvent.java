/*
 * Log line event: a caller-supplied time plus level, tag and text written into its JSON.
 */
package com.lanviza.events;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent extends Event {
    public static final int TYPE = 2;
    final String level, tag, text;

    public LogEvent(double time, String level, String tag, String text) {
        this(TYPE, time, level, tag, text);
    }

    /**
     * Package-private so EncryptedLogEvent can reuse these fields under its own type number.
     */
    LogEvent(int type, double time, String level, String tag, String text) {
        super(type);
        this.time = time;
        this.level = level;
        this.tag = tag;
        this.text = text;
    }

    @Override
    protected void fill(JSONObject json) throws JSONException {
        // Android's JSONObject.put removes a key given null, so a null level, tag or text leaves
        // that key out.
        json.put("level", level).put("tag", tag).put("text", text);
    }
}
