/*
 * Reads the app's own package name, version and label, returning fallbacks instead of throwing.
 */
package com.lanviza.util;

import android.content.Context;
import android.content.pm.*;

public class PackageUtils {
    public static int getVersionCode(Context c) {
        // The long version code is cut to an int, so only its low 32 bits remain.
        return (int) info(c).getLongVersionCode();
    }

    public static String getVersionName(Context c) {
        return info(c).versionName;
    }

    public static String getPackageName(Context c) {
        return c.getPackageName();
    }

    public static String getAppName(PackageManager p, String pkg) {
        try {
            return "" + p.getApplicationLabel(p.getApplicationInfo(pkg, 0));
        } catch (Exception e) {
            // Returns null when the package or its label cannot be read.
            return null;
        }
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            // On failure an empty PackageInfo is returned, so callers get version code 0 and a
            // null version name.
            return new PackageInfo();
        }
    }
}
