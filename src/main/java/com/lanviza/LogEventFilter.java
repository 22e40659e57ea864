/*
 * Predicate deciding, from level, tag and text, whether a log line is kept.
 */
package com.lanviza;

public interface LogEventFilter {
    boolean accept(String level, String tag, String text);
}
