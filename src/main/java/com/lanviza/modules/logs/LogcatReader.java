/*
 * Streams the output of logcat in threadtime format and turns each matching line into a
 * timestamped log line. Lines that do not match are skipped. The current year is prefixed to each
 * parsed time.
 */
package com.lanviza.modules.logs;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

/** Runs `logcat -v threadtime`: "MM-DD HH:MM:SS.mmm PID TID L TAG: text". */
public class LogcatReader extends LogReader {
    private static final Pattern LINE =
            Pattern.compile("([\\d-]{5} [\\d:.]{12})[\\s\\d]+ ([VDIWEFA]) +(.*?) *: (.*)");
    private final SimpleDateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * This field is volatile because stopReading calls close() from another thread. Destroying the
     * process ends the blocked readLine.
     */
    private volatile Process process;

    public LogcatReader(LogLineListener listener) {
        super(listener);
    }

    @Override
    void read() throws Exception {
        process =
                new ProcessBuilder("logcat", "-v", "threadtime").redirectErrorStream(true).start();
        BufferedReader in =
                new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String year = Calendar.getInstance().get(Calendar.YEAR) + "-"; // logcat omits it
        for (String s; !stopped && (s = in.readLine()) != null; ) {
            Matcher m = LINE.matcher(s);
            if (m.matches())
                line(format.parse(year + m.group(1)).getTime(), m.group(2), m.group(3), m.group(4));
        }
    }

    @Override
    void close() {
        if (process != null) process.destroy();
    }
}
