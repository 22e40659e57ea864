/*
 * Carries a captured image's bytes; the array is stored as given, not copied.
 */
package com.lanviza.util;

public class CaptureResult {
    public final byte[] image;

    public CaptureResult(byte[] image) {
        this.image = image;
    }
}
