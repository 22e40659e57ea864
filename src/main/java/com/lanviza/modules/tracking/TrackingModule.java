/*
 * Keeps Views' top activity set to the activity that last resumed.
 */
package com.lanviza.modules.tracking;

import android.app.Activity;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.*;

public class TrackingModule extends SessionModule {
    public TrackingModule(SessionEnvironment e) {}

    @Override
    public void onActivityResumed(Activity a) {
        Views.setTopActivity(a);
    }

    @Override
    public void onActivityPaused(Activity a) {
        // The field is cleared only when the paused activity is still the top one. If B resumed
        // before A paused, B stays.
        if (Views.getTopActivity() == a) Views.setTopActivity(null);
    }
}
