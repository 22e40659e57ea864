/*
 * Launches the stub server as a child Java process at most once per JVM. It also lets tests read
 * the server's JSON pages and run the main looper until a condition holds. The chosen address is
 * kept in a system property, so every later start returns it without launching again. get turns
 * any failure into a RuntimeException.
 */
package com.lanviza;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/** Runs the server stand-in (stubs/server) once per test JVM and reads its pages. */
public final class Stub {
    /** Starts the server if not yet running; returns "localhost:PORT" for setServerEndpoint. */
    public static synchronized String start() {
        String address =
                System.getProperty("stub.address"); // JVM-wide, not per Robolectric class loader
        if (address != null) return address;
        try {
            int port;
            // Binding port 0 asks the system for a free port. The socket is closed at once so that
            // the child process can bind the port.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // The java launcher runs the .java file straight from source. The stub.keystore
            // property must be set, because both an argument and the log folder come from it.
            Process p =
                    new ProcessBuilder(
                                    System.getProperty("java.home") + "/bin/java",
                                    "stubs/server/StubServer.java",
                                    "" + port,
                                    "stubs/server/apps.properties",
                                    System.getProperty("stub.keystore"))
                            .redirectErrorStream(true)
                            .redirectOutput(
                                    new File(
                                            new File(System.getProperty("stub.keystore"))
                                                    .getParent(),
                                            "stub.log"))
                            .start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Polls every 100 ms, for up to 30 s, until a TCP connect succeeds. It fails early if
            // the process has already exited.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > end || !p.isAlive())
                        throw new AssertionError(
                                "stub server not up, see stub.log beside the key store");
                }
            }
            System.setProperty("stub.address", address = "localhost:" + port);
            return address;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject get(String url) {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void idleUntil(BooleanSupplier done) {
        // Each round first idles the main looper so that queued main-thread work runs, then checks
        // done, so done is always checked at least once. Rounds are 20 ms apart, and the wait
        // fails after 20 s.
        for (long end = System.currentTimeMillis() + 20000; ; LockSupport.parkNanos(20_000_000)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }
}
