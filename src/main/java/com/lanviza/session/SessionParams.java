/*
 * Builds the request parameters for starting a session. create fills a map with values fixed for
 * the app and device. build copies them into HttpParams and adds the per-start values from the
 * options, custom data and crash state, all as strings. toMap hands out a copy for other requests,
 * such as feedback.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.pm.PackageManager;
import com.lanviza.Options;
import com.lanviza.library.http.HttpParams;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.Encryptor;
import java.util.*;
import org.json.JSONObject;

public class SessionParams {
    private final Map<String, String> m = new HashMap<>();

    public static SessionParams create(
            Context c,
            String appToken,
            SessionEnvironment e,
            PackageManager p,
            Map<String, String> appSettings) {
        SessionParams r = new SessionParams();
        // deviceData and appSettings are turned into text by string concatenation, so a missing
        // appSettings map is sent as "null".
        r.m.putAll(
                Map.of(
                        "appToken",
                        appToken,
                        "packageName",
                        e.getPackageName(),
                        "versionCode",
                        e.getVersionCode(),
                        "platformId",
                        e.getPlatformId(),
                        "sdkVersion",
                        "1.9.32",
                        "deviceData",
                        "" + e.getDeviceData(),
                        "appSettings",
                        "" + (appSettings == null ? null : new JSONObject(appSettings))));
        r.m.put("versionName", e.getVersionName());
        r.m.put("appName", e.getAppName());
        r.m.put("cachedValue", e.getCachedValueString());
        return r;
    }

    public Map<String, String> toMap() {
        return new HashMap<>(m);
    }

    public HttpParams build(
            Options o,
            Session s,
            CustomData d,
            boolean crashed,
            long crashTime,
            Encryptor e,
            boolean noUpdate,
            boolean visualFeedback) {
        HttpParams p = new HttpParams(m);
        // If serializing the options throws, the request goes out without "options".
        try {
            p.put("options", "" + o.toJson());
        } catch (Exception ignored) {
        }
        p.put("userId", d.getUserId());
        p.put("sessionAttributes", "" + d.getAttributes());
        // crashTime is given only when the previous run crashed. Otherwise the key carries null.
        p.put("crashTime", crashed ? "" + crashTime : null);
        // Records only whether an encryptor was supplied; e itself is not used here.
        p.put("encrypted", "" + (e != null));
        p.put("noUpdate", "" + noUpdate);
        p.put("visualFeedback", "" + visualFeedback);
        return p;
    }
}
