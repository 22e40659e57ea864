/*
 * Reads binary log entries from the log device and passes each entry's time, level letter, tag and
 * text to LogReader.line. Each read call is treated as exactly one entry. Only the stopped flag
 * ends the loop between reads.
 */
package com.lanviza.modules.logs;

import java.io.FileInputStream;
import java.nio.*;

/** Reads /dev/log/main, an entry per read: header (v1: 20 bytes, else size at 2), priority, tag\0, text\0. */
public class LogFileReader extends LogReader {
    public LogFileReader(LogLineListener listener) {
        super(listener);
    }

    @Override
    void read() throws Exception {
        try (FileInputStream in = new FileInputStream("/dev/log/main")) {
            byte[] b = new byte[5200];
            for (int n; !stopped && (n = in.read(b)) > 0; ) {
                ByteBuffer h = ByteBuffer.wrap(b, 0, n).order(ByteOrder.LITTLE_ENDIAN);
                // p is the header size and therefore where the payload starts. end is the payload
                // length from offset 0 or the bytes read, whichever is smaller.
                int p = h.getShort(2) == 0 ? 20 : h.getShort(2),
                        end = Math.min(n, p + (h.getShort(0) & 0xffff)),
                        t = p + 1,
                        e;
                while (t < end && b[t] != 0) t++;
                for (e = t + 1; e < end && b[e] != 0; ) e++;
                // Seconds at offset 12 and nanoseconds at offset 16 become milliseconds: 100 s and
                // 250000000 ns give 100250. The low three bits of the priority byte pick one
                // letter from the string.
                line(
                        h.getInt(12) * 1000L + h.getInt(16) / 1000000,
                        "??VDIWEF".substring(b[p] & 7, (b[p] & 7) + 1),
                        new String(b, p + 1, t - p - 1, "UTF-8"),
                        new String(b, t + 1, Math.max(0, e - t - 1), "UTF-8"));
            }
        }
    }
}
