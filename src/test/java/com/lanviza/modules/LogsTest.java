/*
 * Checks that log lines reach the session page, both device lines from the logcat file and lines
 * added through addLog, and that filtered lines do not. Each test stops the controller afterwards.
 */
package com.lanviza.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.lanviza.Stub;
import com.lanviza.session.SessionController;
import java.nio.file.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    final SessionController c = new SessionController();

    @After
    public void stop() {
        c.stop();
    }

    String page() {
        // Returns empty text before a session exists, so page checks simply fail and the poll
        // continues.
        return c.getSessionUrl() == null ? "" : Stub.get(c.getSessionUrl()).toString();
    }

    void begin() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.INTERNET");
        c.setServerEndpoint(Stub.start());
        c.begin(RuntimeEnvironment.getApplication(), "logcrash");
    }

    @Test
    public void deviceLinesThroughLogcat() throws Exception {
        Path f = Paths.get("/tmp/lanviza-logcat.txt"); // read by stubs/logcat
        Files.write(f, "I MyApp: from device\n".getBytes());
        begin();
        Stub.idleUntil(() -> page().contains("\"type\":3")); // logs done
        Files.delete(f);
        assertTrue(page().contains("\"level\":\"I\",\"tag\":\"MyApp\",\"text\":\"from device\""));
    }

    @Test
    public void addLogThroughFilters() {
        begin();
        Stub.idleUntil(() -> c.getSessionUrl() != null);
        c.setLogEventFilter((level, tag, text) -> !text.equals("refused"));
        c.addLog("MyApp", "refused");
        // Lines with the SDK tag and lines tagged lanviza-secure-viewid are expected never to
        // appear on the page.
        c.addLog("LanviZa", "sdk line");
        c.addLog("lanviza-secure-viewid", "4242");
        c.addLog("MyApp", "kept");
        Stub.idleUntil(() -> page().contains("kept"));
        // The JSON text has no raw line breaks, so the dots can span the whole page.
        assertFalse(page().matches(".*(refused|sdk line|\"4242\").*"));
    }
}
