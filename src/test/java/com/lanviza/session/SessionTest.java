/*
 * Tests one controller's session from start to stop. Identity and events set before a session are
 * kept and sent, a second begin is refused, a repeated screen name is sent once, and listeners
 * hear each step. Other cases cover unknown and failing tokens, an unreachable server whose events
 * are kept, and a token answered with a new server address. The rest cover linking a restarted
 * session to the previous URL and a value cached for the next launch.
 */
package com.lanviza.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import com.lanviza.*;
import java.lang.reflect.Proxy;
import java.net.URI;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    final Application app = RuntimeEnvironment.getApplication();
    final StringBuilder heard = new StringBuilder();
    SessionController c = controller();

    SessionController controller() {
        SessionController c = new SessionController();
        c.addSessionStateListener(
                (SessionStateListener)
                        Proxy.newProxyInstance(
                                getClass().getClassLoader(),
                                new Class[] {SessionStateListener.class},
                                (p, m, a) ->
                                        heard.append(m.getName()).append(' ') == null ? p : null));
        return c;
    }

    void begin(String server, String token) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        c.setServerEndpoint(server);
        c.begin(app, token);
        // begin returns at once, so isReady is polled on the main looper until it is true, even
        // when no server answers.
        Stub.idleUntil(c::isReady);
    }

    String page() {
        return Stub.get(c.getSessionUrl()).toString();
    }

    void net() {
        c.addNetworkEvent(URI.create("https://localhost/x"), "GET", 200, 0, 5, 1, 2, null);
    }

    @Test
    public void sessionSendsIdentityAndEventsThenStops() {
        c.setUserId("u1");
        c.setAttribute("tier", "gold");
        c.addPattern("pat9");
        c.track("t0");
        net(); // no session: ignored
        begin(Stub.start(), "sess1");
        // Only these two callbacks are heard, in this order.
        assertEquals("onSessionStarted onNoAutoUpdateAvailable ", heard.toString());
        String url = c.getSessionUrl();
        c.begin(app, "sess1");
        assertTrue(c.isReady()); // refused: no request
        c.setScreenName("Home");
        c.setScreenName("Home");
        c.addEvent("tap");
        c.setUserId("u2");
        // An empty attribute key is rejected with false.
        assertFalse(c.setAttribute("", "x"));
        c.setAttribute("plan", "max");
        c.setUserAttributes("u3", java.util.Map.of("k9", "v9"));
        net();
        c.stop();
        assertTrue(heard.toString().endsWith("onSessionStopped "));
        Stub.idleUntil(() -> Stub.get(url).toString().contains("\"type\":19"));
        String s = Stub.get(url).toString();
        for (String x :
                "\"u1\" gold pat9 robolectric.default 1.9.32 deviceData \"t0\" \"tap\" \"u2\" \"max\" \"u3\" v9"
                        .split(" ")) assertTrue(x, s.contains(x));
        // Splitting around one occurrence gives two parts, so the repeated screen name was sent
        // once.
        assertEquals(2, s.split("\"Home\"").length);
        // Only one network event is sent, because the call made before the session was ignored.
        assertEquals(2, s.split("\"type\":24").length);
    }

    @Test
    public void activityAfterPrepareAndNoInternetNoRequest() {
        c.prepare(app, "sess1");
        Robolectric.buildActivity(Activity.class).setup().pause().resume();
        c.begin(app, "sess1");
        assertTrue(c.isReady());
    }

    @Test
    public void unknownTokenOfflineThenMovedApp() {
        // A token the server does not know tells listeners nothing.
        begin(Stub.start(), "sessNone");
        assertEquals("", heard.toString());
        begin(
                Stub.start(),
                "sessFail"); // another fail code: listeners told, features still applied
        assertEquals("onSessionFailed onNoAutoUpdateAvailable ", heard.toString());
        assertTrue(c.sessionEnv.getFeatures().isLogsEnabled());
        begin("localhost:1", "sess1"); // nothing listens there
        // This event is added while the server cannot be reached, and it must reach the next
        // session's page.
        c.addEvent("kept");
        begin(Stub.start(), "sess122");
        Stub.idleUntil(() -> c.getSessionUrl() != null && page().contains("kept"));
        assertTrue(page().contains("\"type\":1,"));
        // The sess122 reply moved the controller to another services address.
        assertTrue(c.serverUrl.endsWith("/alt/services/"));
        c.stop();
    }

    @Test
    public void restartLinksPreviousUrlAndNextLaunchUsesCache() {
        begin(Stub.start(), "sess1");
        // Slashes are escaped in the page JSON, so the URL is searched for in that form.
        String first = c.getSessionUrl().replace("/", "\\/");
        c.stop();
        Robolectric.buildActivity(Activity.class).setup(); // foreground: restarts
        Stub.idleUntil(() -> c.getSessionUrl() != null && page().contains(first));
        c.stop();
        // A new controller stands for the next launch, which sends the value cached by the
        // previous one.
        c = controller();
        begin(Stub.start(), "sess1");
        assertTrue(page().contains("\"cachedValue\":\"7\""));
        c.stop();
    }
}
