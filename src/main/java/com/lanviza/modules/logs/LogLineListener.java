/*
 * Receives each parsed log line, and a notice when the source stops without being asked.
 */
package com.lanviza.modules.logs;

public interface LogLineListener {
    void onLogLine(long timestamp, String level, String tag, String text);

    void onReaderFinished();
}
