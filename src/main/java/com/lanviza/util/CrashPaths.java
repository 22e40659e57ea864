/*
 * Builds the crash report directory and file names from a files directory and a session token. It
 * only forms paths and creates nothing on disk.
 */
package com.lanviza.util;

import java.io.File;

/** Where crash reports go: filesDir/lanviza-crashes, one file per report named after the session token. */
public class CrashPaths {
    public final File dir;
    private final String token;

    private CrashPaths(File dir, String token) {
        this.dir = dir;
        this.token = token;
    }

    public File newReport() {
        // E.g. token "abc" at 12345 ms gives "abc-12345". Two calls in the same millisecond give
        // the same name.
        return new File(dir, token + "-" + System.currentTimeMillis());
    }

    public static CrashPaths build(String filesDir, String token) {
        return new CrashPaths(new File(filesDir, "lanviza-crashes"), token);
    }
}
