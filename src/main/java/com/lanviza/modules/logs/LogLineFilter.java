/*
 * Accepts every line whose tag differs from Constants.TAG; the level and text are ignored.
 */
package com.lanviza.modules.logs;

import com.lanviza.Constants;

/** Drops the SDK's own lines so they do not loop back as log events. */
public class LogLineFilter {
    public boolean accept(String level, String tag, String text) {
        return !Constants.TAG.equals(tag);
    }
}
