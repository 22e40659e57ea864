/*
 * Checks that the crash handler forwards to the handler it replaced and marks the app as crashed.
 * It then checks that a new controller for the same app sends the report at its next begin and
 * clears the mark.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lanviza.Stub;
import com.lanviza.session.SessionController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test
    public void crashReachesServerAndHasCrashedClears() {
        var app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] previous = {null};
        // Records what reaches the earlier handler instead of letting it end the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous[0] = e);
        String addr = Stub.start();
        SessionController c = new SessionController();
        c.setServerEndpoint(addr);
        c.installCrashHandler(app, "logcrash");
        assertFalse(c.hasCrashed(app));
        Exception boom = new Exception("boom42");
        // Calls the installed handler directly, so no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, previous[0]);
        assertTrue(c.hasCrashed(app));

        SessionController n = new SessionController(); // the next launch sends the report
        n.setServerEndpoint(addr);
        n.begin(app, "logcrash");
        Stub.idleUntil(
                () ->
                        n.getSessionUrl() != null
                                && Stub.get("https://" + addr + "/app/logcrash")
                                        .toString()
                                        .contains("boom42"));
        assertFalse(n.hasCrashed(app));
        n.stop();
        // Puts back the JVM-wide default handler saved at the start.
        Thread.setDefaultUncaughtExceptionHandler(old);
    }
}
