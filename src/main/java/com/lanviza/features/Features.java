/*
 * Read-only answer to which recording features a session may use, plus its length limit; each
 * check is a membership test on the word set FeatureParser built.
 */
package com.lanviza.features;

import java.util.Set;

/** What the server lets this session record: one word a feature. */
public class Features {
    private final Set<String> words;
    private final long maxSessionLength;

    /**
     * Package-private, so instances come from code in this package such as FeatureParser.
     */
    Features(Set<String> words, long maxSessionLength) {
        this.words = words;
        this.maxSessionLength = maxSessionLength;
    }

    /** In ms; -1 for no limit. */
    public long getMaxSessionLength() {
        return maxSessionLength;
    }

    /**
     * Each check matches its exact word, case included, against the stored set.
     */
    public boolean recordsInBackground() {
        return words.contains("background");
    }

    public boolean isShakeEnabled() {
        return words.contains("shake");
    }

    public boolean isRecordingEnabled() {
        return words.contains("recording");
    }

    public boolean isLogsEnabled() {
        return words.contains("logs");
    }

    public boolean isAccelerationEnabled() {
        return words.contains("acceleration");
    }

    public boolean isTrafficEnabled() {
        return words.contains("traffic");
    }

    public boolean isFlagsEnabled() {
        return words.contains("flags");
    }

    public boolean isPhoneStateEnabled() {
        return words.contains("phoneState");
    }

    public boolean isWifiEnabled() {
        return words.contains("wifi");
    }

    public boolean isGpsEnabled() {
        return words.contains("gps");
    }

    public boolean isScreenshotsEnabled() {
        return words.contains("screenshots");
    }

    public boolean isLocationEnabled() {
        return words.contains("location");
    }
}
