/*
 * Robolectric tests that run SessionController's auto-update and distribution checks against a
 * stub server, and check the order of listener callbacks plus the calls the server stored. Every
 * listener is a dynamic proxy that writes each callback into one shared log, so a test's
 * assertions are string matches on that log. begin() sets the reported versionCode and grants
 * INTERNET before starting a controller, so the server's version comparison decides whether an
 * update is offered. dialog() waits for the newest showing AlertDialog so a test can press its
 * buttons.
 */
package com.lanviza.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import com.lanviza.DistributionStatusListener;
import com.lanviza.SessionStateListener;
import com.lanviza.Stub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every proxy from hear(), so callbacks from all controllers and listeners in one
     * test land in a single ordered string.
     */
    final StringBuilder log = new StringBuilder();
    /**
     * Holds only controllers made by begin(); the controller in distributionStatus is never added,
     * so stopAll never stops it.
     */
    final List<SessionController> begun = new ArrayList<>();

    @After
    public void stopAll() { // once any restart has been answered
        for (SessionController s : begun) {
            Stub.idleUntil(s::isReady);
            s.stop();
        }
    }

    <T> T hear(Class<T> t) {
        // Each proxied call appends the method name, then its arguments as a list (nothing when
        // there are none), then a space, so onAutoUpdateAvailable(2) logs
        // "onAutoUpdateAvailable[2] ". append returns the builder and never null, so the
        // conditional always picks null as the method's return value.
        return t.cast(
                Proxy.newProxyInstance(
                        t.getClassLoader(),
                        new Class<?>[] {t},
                        (p, m, a) ->
                                log.append(m.getName())
                                                        .append(a == null ? "" : Arrays.asList(a))
                                                        .append(' ')
                                                == null
                                        ? p
                                        : null));
    }

    SessionController begin(String token, int versionCode) {
        SessionController s = new SessionController();
        begun.add(s);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // The stub server compares this versionCode with the app's configured version, so 1
        // against a higher configured version gets an update offer.
        shadowOf(app.getPackageManager())
                        .getInternalMutablePackageInfo(app.getPackageName())
                        .versionCode =
                versionCode;
        s.setServerEndpoint(Stub.start());
        s.addSessionStateListener(hear(SessionStateListener.class));
        // The value 8 here is the flag that laterRestartsAndUpdateInstalls later expects on the
        // install intent.
        s.beginWithOptions(app, token, Map.of("x-auto-update-setflags", "8"));
        return s;
    }

    AlertDialog dialog() {
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] d = {null};
        // Requiring isShowing skips a dialog that was dismissed or hidden, so after a pause and
        // resume this returns only a dialog that is visible again.
        Stub.idleUntil(
                () ->
                        (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                                && d[0].isShowing());
        return d[0];
    }

    @Test
    public void laterRestartsAndUpdateInstalls() {
        SessionController s = begin("upd1", 1);
        var a = Robolectric.buildActivity(Activity.class).setup();
        AlertDialog d = dialog();
        // Pausing the activity must hide the dialog. dialog() is called again after resume rather
        // than reusing d, because the dialog shown after resume may be a new instance.
        a.pause();
        assertFalse(d.isShowing());
        a.resume();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick(); // the restart asks for no update
        // Expected order: the start fails with an offer for version 2, the offer is dismissed, and
        // a session starts anyway. The server must also have stored an event carrying updateType 2
        // for that session.
        Stub.idleUntil(
                () ->
                        log.toString()
                                        .startsWith(
                                                "onSessionFailed onAutoUpdateAvailable[2]"
                                                    + " onAutoUpdateDismissed onSessionStarted")
                                && Stub.get(s.getSessionUrl())
                                        .optString("calls")
                                        .contains("\"updateType\":2"));
        // A fresh controller with the same token and version must get the same offer again,
        // checked at the end of the log.
        begin("upd1", 1);
        Stub.idleUntil(() -> log.toString().endsWith("onAutoUpdateAvailable[2] "));
        a.pause().resume();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.idleUntil(
                () ->
                        log.toString()
                                .contains(
                                        "onAutoUpdateDownloadStarted"
                                            + " onAutoUpdateDownloadCompleted"));
        // The finished download must launch an activity whose intent has flag 8 set and whose data
        // path points to a file that is not empty.
        var i = shadowOf(app).getNextStartedActivity();
        assertTrue((i.getFlags() & 8) != 0 && new File(i.getData().getPath()).length() > 0);
    }

    @Test
    public void failedDownloadThenNewVersionSession() {
        begin("upd2", 1);
        Robolectric.buildActivity(Activity.class).setup();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no file: 404
        // A failed download must still be followed by a started session.
        Stub.idleUntil(
                () -> log.toString().contains("onAutoUpdateDownloadFailed onSessionStarted"));
        // With versionCode 2 the test waits until the session is active and the server has stored
        // an event with "type":13.
        SessionController s = begin("upd2", 2);
        Stub.idleUntil(
                () ->
                        s.session.isActive()
                                && Stub.get(s.getSessionUrl())
                                        .optString("calls")
                                        .contains("\"type\":13"));
    }

    @Test
    public void distributionStatus() {
        SessionController c = new SessionController();
        c.setServerEndpoint(Stub.start());
        c.checkDistribution(null, "upd1", null); // only logs
        // The checks finish in loop order: upd1 is enabled with an empty message, upd3 is disabled
        // with the message "Closed", and an unknown token fails, since the server rejects apps it
        // doesn't know.
        for (String t : new String[] {"upd1", "upd3", "nope"})
            c.checkDistribution(app, t, hear(DistributionStatusListener.class));
        Stub.idleUntil(
                () ->
                        log.toString()
                                .matches(
                                        "onDistributionStatus\\[true, ]"
                                            + " onDistributionStatus\\[false, Closed]"
                                            + " onDistributionCheckFailed.*"));
    }
}
