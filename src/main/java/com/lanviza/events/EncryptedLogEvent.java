/*
 * Log event identical to LogEvent except for its type number, 7 instead of 2.
 */
package com.lanviza.events;

/** A log line whose text is already encrypted. */
public class EncryptedLogEvent extends LogEvent {
    public static final int TYPE = 7;

    public EncryptedLogEvent(double time, String level, String tag, String encrypted) {
        super(TYPE, time, level, tag, encrypted);
    }
}
