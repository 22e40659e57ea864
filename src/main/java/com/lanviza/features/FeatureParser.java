/*
 * Turns the server's list of flag words into a Features object. Recognized words from ALL are kept
 * and unknown ones dropped, while a maxLength entry sets the length limit in milliseconds.
 * Afterwards an explicit all-on or all-off choice stored in Options replaces the word set
 * entirely.
 */
package com.lanviza.features;

import android.content.Context;

import com.lanviza.Options;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the server's feature words; "maxLength=S" limits a session to S seconds. The app's
 * option calls switch every feature on (enableAllOptions) or off (disableAllOptions).
 */
public class FeatureParser {
    static final Set<String> ALL =
            new HashSet<>(
                    Arrays.asList(
                            "background",
                            "shake",
                            "recording",
                            "logs",
                            "acceleration",
                            "traffic",
                            "flags",
                            "phoneState",
                            "wifi",
                            "gps",
                            "screenshots",
                            "location"));
    private final Options options;

    public FeatureParser(Context context, Options options) {
        this.options = options;
    }

    public Features parse(String[] flags) {
        Set<String> words = new HashSet<>();
        // Stays -1 (no limit) when no maxLength word is present or its number fails to parse; a
        // later maxLength entry overwrites an earlier one.
        long maxLength = -1;
        for (String flag : flags) {
            // Words are trimmed but matched case-sensitively, so "Shake" is dropped.
            String word = flag.trim();
            if (word.startsWith("maxLength=")) {
                try {
                    // substring(10) skips the "maxLength=" prefix: "maxLength=300" gives 300,000
                    // ms.
                    maxLength = Long.parseLong(word.substring(10)) * 1000;
                } catch (NumberFormatException ignored) {
                }
            } else if (ALL.contains(word)) {
                words.add(word);
            }
        }
        Boolean all = options.getAllOptions();
        if (all != null) {
            // The app's choice beats the server: true yields every feature even if the server sent
            // none, and false yields none.
            words = all ? ALL : new HashSet<>();
        }
        return new Features(words, maxLength);
    }
}
