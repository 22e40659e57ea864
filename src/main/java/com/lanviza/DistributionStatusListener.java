/*
 * Callback pair for a distribution check: one call carries the server's answer, the other reports
 * an error.
 */
package com.lanviza;

public interface DistributionStatusListener {
    /** The server's answer for this build: whether it is enabled, with its message. */
    void onDistributionStatus(boolean enabled, String message);

    void onDistributionCheckFailed(Throwable error);
}
