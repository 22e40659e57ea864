/*
 * Screen for writing feedback: it builds its layout in code, hands the entered text and e-mail to
 * the shared FeedbackForm, and closes once the form accepts them. It attaches itself to the form
 * in onCreate and detaches in onDestroy, so the form only sees it while it is alive.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lanviza.session.feedback.FeedbackForm;

/** View ids 1-4: text, e-mail, Send, message. */
public class ProvideFeedbackActivity extends Activity {
    /**
     * Read when the activity object is constructed, so FeedbackForm.current must be set before the
     * activity is launched.
     */
    private final FeedbackForm form = FeedbackForm.current;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        form.attach(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText text = new EditText(this), email = new EditText(this);
        text.setHint("Feedback");
        email.setHint("E-mail");
        Button send = new Button(this);
        send.setText("Send");
        TextView message = new TextView(this);
        send.setOnClickListener(
                v -> {
                    // A null result means the feedback was accepted and closes the screen; any
                    // other string stays on screen as the error shown in the message view.
                    String error = form.send(text.getText().toString(), email.getText().toString());
                    if (error == null) finish();
                    else message.setText(error);
                });
        View[] views = {text, email, send, message};
        for (int i = 0; i < 4; i++) {
            views[i].setId(i + 1);
            layout.addView(views[i]);
        }
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Passes null so the form no longer has this activity attached once it is destroyed.
        form.attach(null);
        super.onDestroy();
    }
}
