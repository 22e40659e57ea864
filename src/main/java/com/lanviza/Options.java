/*
 * Thread-safe store of the app's begin options and option-call state, serialized whole by toJson.
 * Every public method but getBoolean is synchronized on the instance, and getBoolean reads through
 * the synchronized getString. String options arrive through putAll and are read by getString and
 * getBoolean, while the option calls change all, extra, weight, patterns and the per-key options
 * until resetOptions returns them to their defaults.
 */
package com.lanviza;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The begin options and what the app sets through the option calls; sent with each start request. */
public class Options {
    private final Map<String, String> values = new HashMap<>();
    /**
     * Null means neither enableAllOptions nor disableAllOptions has been called; FeatureParser
     * lets only a non-null value override the server's features.
     */
    private Boolean all;
    private boolean extra;
    private float weight = 1f;
    /**
     * Insertion-ordered and duplicate-free, so the patterns array lists each pattern once, in the
     * order it was first added.
     */
    private final Set<String> patterns = new LinkedHashSet<>();
    private final Map<String, JSONObject> options = new HashMap<>();

    /**
     * A setOption entry for the key wins over a begin option: with options {a: {pattern: "x"}} and
     * values {a: "y"}, getOverride("a", "d") gives "x"; with neither present it gives "d".
     */
    public synchronized String getOverride(String key, String def) {
        JSONObject option = options.get(key);
        return option != null ? option.optString("pattern") : getString(key, def);
    }

    public synchronized void putAll(Map<String, String> map) {
        if (map != null) values.putAll(map);
    }

    public synchronized String getString(String key, String def) {
        String value = values.get(key);
        return value != null ? value : def;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        // Any string other than "true" (case ignored) reads as false; only a missing key yields
        // def.
        return value != null ? Boolean.parseBoolean(value) : def;
    }

    public synchronized void enableAllOptions() {
        all = true;
    }

    public synchronized void disableAllOptions() {
        all = false;
    }

    /** True or false once enableAllOptions or disableAllOptions was called, else null. */
    public synchronized Boolean getAllOptions() {
        return all;
    }

    public synchronized void removePattern(String pattern) {
        patterns.remove(pattern);
    }

    public synchronized void addPattern(String pattern) {
        patterns.add(pattern);
    }

    public synchronized void setOption(String key, String pattern, float weight) {
        try {
            // A weight that JSONObject rejects (NaN or infinite) throws here and is ignored, so
            // the key keeps whatever entry it had before.
            options.put(key, new JSONObject().put("pattern", pattern).put("weight", weight));
        } catch (JSONException ignored) {
        }
    }

    public synchronized void enableExtraOptions() {
        extra = true;
    }

    public synchronized void removeOption(String key) {
        options.remove(key);
    }

    public synchronized void disableExtraOptions() {
        extra = false;
    }

    public synchronized void setWeight(float weight) {
        this.weight = weight;
    }

    public synchronized void resetOptions() {
        all = null;
        extra = false;
        weight = 1f;
        patterns.clear();
        options.clear();
    }

    /** The state the start request sends. */
    public synchronized JSONObject toJson() throws JSONException {
        // Begin options form the base object, so a begin option named all, extra, weight, patterns
        // or options is overwritten by the option state; with all still null the "all" key is left
        // out, because Android's JSONObject.put removes a key given null.
        return new JSONObject(values)
                .put("all", all)
                .put("extra", extra)
                .put("weight", weight)
                .put("patterns", new JSONArray(patterns))
                .put("options", new JSONObject(options));
    }
}
