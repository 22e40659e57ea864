/*
 * Ordered form parameters that encode into a single URL-encoded request body.
 */
package com.lanviza.library.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form parameters of one request; null values are left out. */
public class HttpParams {
    /**
     * LinkedHashMap keeps insertion order, so the body lists keys as first given; putting an
     * existing key again keeps its original position.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public HttpParams(Map<String, String> values) {
        this.values.putAll(values);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String encode() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() == null) continue;
            if (out.length() > 0) out.append('&');
            // Uses form encoding: the entry {"a b": "x&y"} becomes a+b=x%26y, and entries are
            // joined by '&' with none before the first.
            out.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
