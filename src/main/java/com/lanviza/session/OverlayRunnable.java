/*
 * Runs on the next resume after a stop request. It stops the session, then reattaches the blinking
 * dot with the given callback while recording still reports on, or clears the overlay otherwise.
 * Finally it clears pendingTask.
 */
package com.lanviza.session;

import com.lanviza.core.overlay.Overlay;

class OverlayRunnable implements Runnable {
    final OverlayCallback cb;
    final Overlay.Callback callback;

    OverlayRunnable(OverlayCallback cb, Overlay.Callback callback) {
        this.cb = cb;
        this.callback = callback;
    }

    @Override
    public void run() {
        cb.callbacks.controller.stop();
        if (cb.callbacks.controller.isRecording()) {
            cb.callbacks.controller.screenOverlay = Overlay.attach(cb.activity, Overlay.Type.BLINKING_DOT, callback);
        } else {
            cb.callbacks.controller.screenOverlay = null;
        }
        cb.callbacks.pendingTask = null;
    }
}
