/*
 * Sends data from many sources through one session: an accelerometer reading, a location, an audio
 * sample, data strings, a throwable and files. A file added after prepare but before begin waits
 * in the app's lanviza-uploads folder until the session uploads it. The last part checks that
 * events pending at a crash are kept while offline and reach the server once the network returns.
 * await polls until every fragment is on the page.
 */
package com.lanviza.modules;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.*;
import android.location.Location;
import android.net.*;
import com.lanviza.*;
import com.lanviza.session.SessionController;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    static void await(String url, String... parts) {
        Stub.idleUntil(
                () -> {
                    String page = Stub.get(url).toString();
                    for (String p : parts) if (!page.contains(p)) return false;
                    return true;
                });
    }

    @Test
    public void sensorsDataFilesAndOfflineEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(INTERNET, READ_PHONE_STATE);
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        SessionController c = new SessionController();
        c.setServerEndpoint(Stub.start());
        // prepare without begin lets addFile run; the file then waits under lanviza-uploads/sens1
        // with its own name.
        c.prepare(app, "sens1");
        File d = app.getFilesDir(),
                f = new File(d, "a.txt"),
                waiting = new File(d, "lanviza-uploads/sens1/a.txt");
        Files.writeString(f.toPath(), "hi");
        c.addFile(f);
        assertTrue(waiting.exists());
        c.begin(app, "sens1");
        // The waiting file disappears once it has been uploaded.
        Stub.idleUntil(() -> !waiting.exists() && c.getSessionUrl() != null);
        String url = c.getSessionUrl();
        shadowOf(sm)
                .sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(acc, new float[] {1.5f, 2, 3}).build());
        Location l = new Location("gps");
        l.setLatitude(12.5);
        c.updateLocation(l);
        // The bytes 1, 2, 3 appear as Base64 AQID, and the file text hi appears as aGk=.
        c.addAudioSample(new AudioSample(new byte[] {1, 2, 3}, System.currentTimeMillis()));
        c.addData("d1");
        c.addThrowable(new IllegalStateException("boom"));
        c.addFile(f);
        await(
                url,
                "\"x\":1.5",
                "\"type\":9",
                "\"type\":27",
                "\"type\":30",
                "\"type\":31",
                "\"type\":33",
                "\"type\":34",
                "\"type\":35",
                "\"lat\":12.5",
                "\"data\":\"AQID\"",
                "\"data\":\"d1\"",
                "boom\\n\\tat com.lanviza",
                "\"upload\"",
                "aGk=");
        c.addData("kept");
        c.didCrash("m", "st"); // pending events go to the offline file
        c.stop();
        // Stopping unregisters every sensor listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network the device is offline, and port 1 makes sure nothing answers
        // either.
        net.setActiveNetworkInfo(null);
        c.setServerEndpoint("localhost:1");
        c.begin(app, "sens1"); // fails: offline
        Thread.sleep(1000);
        // Idles the main looper once; kept must still be held back after both waits.
        Stub.idleUntil(() -> true);
        Thread.sleep(1500);
        assertFalse(Stub.get(url).toString().contains("kept"));
        net.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
        // Once the network is connected again, kept reaches the earlier session's page.
        await(url, "\"data\":\"kept\"");
    }
}
