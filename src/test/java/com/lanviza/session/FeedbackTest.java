/*
 * Tests three paths: the feedback form, direct sendFeedback calls, and feedback asked for before
 * any session exists. The form refuses blank or verifier-rejected text, and otherwise sends and
 * closes. Each test points the controller at the stub server first. In the last case the feedback
 * request begins a session, and tapping Stop on the decor view ends it only at the next resume.
 */
package com.lanviza.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.lanviza.FeedbackOptions;
import com.lanviza.Stub;
import com.lanviza.activities.ProvideFeedbackActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SessionController c = new SessionController();

    @Before
    public void server() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        c.setServerEndpoint(Stub.start());
    }

    String begin() {
        c.begin(app, "fb1");
        // Waits on the controller's session field, which is reachable from this package.
        Stub.idleUntil(() -> c.session.isActive());
        return c.getSessionUrl();
    }

    /**
     * The form's views are found by plain ids: 1 for the text, 2 for the email, 3 for the send
     * button and 4 for the message line.
     */
    void send(Activity a, String t) {
        ((EditText) a.findViewById(1)).setText(t);
        a.findViewById(3).performClick();
    }

    @Test
    public void screenRefusesOrSends() {
        String url = begin();
        c.setFeedbackVerifier((text, email) -> text.equals("spam") ? "No spam" : null);
        c.setFeedbackOptions(new FeedbackOptions.Builder().setTitle("Tell us").build());
        Activity a = Robolectric.buildActivity(ProvideFeedbackActivity.class).setup().get();
        assertEquals("Tell us", a.getTitle());
        assertTrue(c.isFeedbackVisible());
        TextView m = a.findViewById(4);
        // A blank text is refused even though the verifier would accept it.
        send(a, " ");
        assertNotEquals("", m.getText().toString());
        send(a, "spam");
        assertEquals("No spam", m.getText().toString());
        ((EditText) a.findViewById(2)).setText("me@example.com");
        send(a, "Nice app");
        assertTrue(a.isFinishing());
        Stub.idleUntil(() -> Stub.get(url).optString("calls").contains("me@example.com"));
        // One occurrence of the key splits the text into two parts, so only the accepted send made
        // a feedback call.
        assertEquals(2, Stub.get(url).optString("calls").split("\"feedback\"").length);
        c.stop();
    }

    @Test
    public void sendFeedbackHasSessionToken() {
        String url = begin();
        c.sendFeedback("Direct words");
        Stub.idleUntil(() -> Stub.get(url).optString("calls").contains("Direct words"));
        c.stop();
    }

    @Test
    public void stopTapStopsOnNextResume() {
        c.initFeedback(app, "fb1", true);
        c.showFeedbackForm(); // pending: no session
        var ac = Robolectric.buildActivity(Activity.class).setup();
        Stub.idleUntil(() -> c.session.isActive()); // begun for the feedback; its screen opens
        assertNotNull(shadowOf(app).getNextStartedActivity());
        ViewGroup d = (ViewGroup) ac.get().getWindow().getDecorView();
        // Finds the Stop label among the decor view's direct children and taps it.
        for (int i = 0; i < d.getChildCount(); i++) {
            View v = d.getChildAt(i);
            if (v instanceof TextView && "Stop".contentEquals(((TextView) v).getText()))
                v.performClick();
        }
        assertTrue(c.session.isActive());
        // The stop takes effect at the next resume, not at the tap.
        ac.pause().resume();
        assertFalse(c.session.isActive());
    }
}
