/*
 * Runs one full session from a blank activity, against the server and token named by the
 * example.server and example.token system properties. The listener stores the session URL. Once it
 * is set, a handful of calls are made and the session is stopped. The test then waits for the page
 * to show an event of type 19 before printing the URL.
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.lanviza.*;
import com.lanviza.session.SessionController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Run by hand against a running stand-in: see README. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Written by the listener when the session starts; null until then.
     */
    String url;

    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(activity.getApplication())
                .grantPermissions(Manifest.permission.INTERNET); // as an installed app has it
        SessionController lanviza = new SessionController();
        lanviza.setServerEndpoint(System.getProperty("example.server"));
        lanviza.addSessionStateListener(
                new SessionStateListener() {
                    public void onSessionStarted(String sessionUrl) {
                        url = sessionUrl;
                    }

                    public void onSessionStopped() {}

                    public void onSessionFailed() {}

                    public void onNoAutoUpdateAvailable() {}

                    public void onAutoUpdateAvailable(String v) {}

                    public void onAutoUpdateDismissed() {}

                    public void onAutoUpdateDownloadFailed() {}

                    public void onAutoUpdateDownloadStarted() {}

                    public void onAutoUpdateDownloadCompleted() {}
                });
        lanviza.begin(activity, System.getProperty("example.token"));
        Stub.idleUntil(() -> url != null);
        lanviza.addEvent("Clicked");
        lanviza.setUserId("example-user");
        lanviza.setAttribute("plan", "free");
        lanviza.addLog("Example", "Hello");
        lanviza.sendFeedback("Nice app");
        lanviza.stop();
        // Polls the page at the URL stored by the listener; Stub.idleUntil gives up after 20 s.
        Stub.idleUntil(() -> Stub.get(url).toString().contains("\"type\":19"));
        System.out.println("Session URL: " + url);
    }
}
