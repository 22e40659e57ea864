/*
 * Tests how a session follows its activity through background and foreground against the stub
 * server. It covers the overlay dot, task pausing, lifecycle events, touch recording with hidden
 * views and app pauses, memory trim reports, the background cap and the maximum session length.
 * start grants internet access, begins with a token, builds an activity and waits for a session
 * URL; await polls the session page for a given text.
 */
package com.lanviza.lifecycle;

import static org.junit.Assert.*;

import android.app.*;
import android.view.*;
import com.lanviza.Stub;
import com.lanviza.session.SessionController;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    Application app = RuntimeEnvironment.getApplication();
    SessionController c = new SessionController();
    ActivityController<Activity> ac;

    void start(String token) {
        Shadows.shadowOf(app).grantPermissions("android.permission.INTERNET");
        c.setServerEndpoint(Stub.start());
        c.begin(app, token);
        ac = Robolectric.buildActivity(Activity.class).setup();
        Stub.idleUntil(() -> c.getSessionUrl() != null);
    }

    static boolean has(String url, String text) {
        // A null URL answers false without making a request, so await keeps waiting across a
        // session restart.
        return url != null && Stub.get(url).toString().contains(text);
    }

    void await(String text) {
        Stub.idleUntil(() -> has(c.getSessionUrl(), text));
    }

    /**
     * Calls the private allTasksPaused by reflection, so renaming that method breaks this helper.
     */
    boolean ready() throws Exception {
        Method m = SessionController.class.getDeclaredMethod("allTasksPaused");
        m.setAccessible(true);
        return (boolean) m.invoke(c);
    }

    static boolean dot(Activity a) { // overlays are the decor view's only extra children
        return ((ViewGroup) a.getWindow().getDecorView()).getChildCount() > 1;
    }

    void touch(Activity a, int y) {
        // Action 0 is ACTION_DOWN, at x 5; it is the only action the touch wrapper records.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 5, y, 0));
    }

    @Test
    public void lifecycleDotPauseAndEvents() throws Exception {
        start("life1");
        Activity a = ac.get();
        assertTrue(dot(a));
        ac.pause().stop();
        assertTrue(ready());
        await("\"type\":4,");
        ac.start().resume();
        assertFalse(ready());
        assertTrue(dot(a));
        await("\"type\":5,");
        await("\"name\":\"android.app.Activity\"");
        await("\"type\":14,");
        View secret = new View(a);
        a.setContentView(secret, new ViewGroup.LayoutParams(100, 100));
        c.addHiddenView(secret);
        // The activity is the window's callback until the touch wrapper replaces it.
        Stub.idleUntil(() -> !(a.getWindow().getCallback() instanceof Activity));
        int[] p = new int[2];
        secret.getLocationInWindow(p);
        // y is the hidden view's bottom edge in window coordinates. If its top is at 24, y is 124,
        // so y - 50 falls inside the view and y + 1 falls just below it.
        int y = p[1] + 100;
        touch(a, y - 50); // hidden
        c.pause();
        ac.pause().stop();
        ac.start().resume();
        // An app pause outlasts a trip to the background; only resume clears it.
        assertTrue(ready());
        touch(a, y + 1);
        c.resume();
        assertFalse(ready());
        app.onTrimMemory(15);
        await("\"trimMemory\":\"15\"");
        touch(a, y + 2);
        await("\"y\":" + (y + 2));
        for (int n : new int[] {y - 50, y + 1}) assertFalse(has(c.getSessionUrl(), "\"y\":" + n));
        c.stop();
        assertFalse(dot(a));
    }

    @Test
    public void backgroundCapEndsSession() {
        start("life3");
        String url = c.getSessionUrl();
        ac.pause().stop();
        Stub.idleUntil(() -> c.getSessionUrl() == null && has(url, "\"type\":8,"));
        ac.start().resume();
        await(org.json.JSONObject.quote(url));
        c.stop();
    }

    @Test
    public void maxLengthSkipsPausedTime() throws Exception {
        start("life2"); // its background timeout, 300 ms, is passed before each pause
        long t0 = System.currentTimeMillis();
        Thread.sleep(500);
        c.pause();
        Thread.sleep(500);
        c.resume();
        ac.pause().stop(); // a brief trip to the background
        ac.start().resume();
        Stub.idleUntil(() -> c.getSessionUrl() == null);
        t0 = System.currentTimeMillis() - t0;
        // Wall time from start to the automatic end, including the 500 ms of pause, must land
        // between 3300 and 3800 ms.
        assertTrue(t0 > 3300 && t0 < 3800);
    }
}
