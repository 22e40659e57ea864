/*
 * Turns app audio samples into encrypted metric events on the session's event queue, but only
 * while a session is active.
 */
package com.lanviza.modules.audio;

import com.lanviza.AudioSample;
import com.lanviza.events.MetricEvent;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.NoEncryption;
import java.util.Map;

public class AudioRecorder {
    static final int TYPE = 37;
    private final SessionEnvironment env;

    public AudioRecorder(SessionEnvironment e) {
        env = e;
    }

    public void addSample(AudioSample s) {
        if (!env.isSessionActive()) return;
        var e = env.getEncryptor();
        // Any encryption or queue failure drops the sample silently.
        try {
            var event =
                    new MetricEvent(
                            TYPE,
                            Map.of("data", (e != null ? e : new NoEncryption()).encrypt(s.data)));
            // Whole seconds after the session start, truncated toward zero: a sample 4,999 ms
            // after it gets 4, one 1,500 ms before it gets -1.
            event.setTimestamp((s.time - env.getSessionStartTime()) / 1000);
            env.getEventQueue().addEvent(event);
        } catch (Exception ignored) {
        }
    }
}
