/*
 * Gathers the device model, OS release, screen size in pixels and default locale into one JSON
 * object.
 */
package com.lanviza.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import java.util.*;
import org.json.JSONObject;

public class DeviceInfo {
    public JSONObject collect(Context c) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        // screen is width by height, e.g. "1080x2400", and locale is its toString form, e.g.
        // "en_US".
        return new JSONObject(
                Map.of(
                        "model",
                        Build.MODEL,
                        "os",
                        Build.VERSION.RELEASE,
                        "screen",
                        m.widthPixels + "x" + m.heightPixels,
                        "locale",
                        "" + Locale.getDefault()));
    }
}
