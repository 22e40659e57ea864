/*
 * Receives the result of a screenshot taken at crash time.
 */
package com.lanviza.modules.capture;

import com.lanviza.util.CaptureResult;

public interface CrashCaptureCallback {
    void onCaptureDone(CaptureResult result);
}
