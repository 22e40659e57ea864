/*
 * Carries one chunk of raw audio bytes with its capture time, both fixed when the sample is
 * constructed.
 */
package com.lanviza;

/** Raw audio handed in by the app, with the time it was taken (ms since the epoch). */
public class AudioSample {
    public final byte[] data;
    public final long time;

    public AudioSample(byte[] data, long time) {
        this.data = data;
        this.time = time;
    }
}
