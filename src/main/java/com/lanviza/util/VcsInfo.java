/*
 * Reads the "com.lanviza.vcs" string from the app's manifest meta-data.
 */
package com.lanviza.util;

import android.content.Context;

public class VcsInfo {
    public static String read(Context c) {
        try { // manifest meta-data (128: GET_META_DATA)
            return c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), 128)
                    .metaData
                    .getString("com.lanviza.vcs");
        } catch (Exception e) {
            // Returns null when the entry is missing or the package has no meta-data at all.
            return null;
        }
    }
}
