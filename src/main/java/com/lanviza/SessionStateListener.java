/*
 * Callbacks for session start, stop and failure, and for each step of an auto-update offer:
 * availability, download start, completion, failure and dismissal.
 */
package com.lanviza;

public interface SessionStateListener {
    void onAutoUpdateDismissed();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadCompleted();

    void onSessionStopped();

    void onSessionStarted(String sessionUrl);

    void onNoAutoUpdateAvailable();

    void onSessionFailed();

    void onAutoUpdateAvailable(String newVersion);
}
