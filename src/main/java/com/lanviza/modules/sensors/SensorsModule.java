/*
 * Keeps the context from the latest session start in a static field that collectors built without
 * a context read. The field is null until onSessionStart runs.
 */
package com.lanviza.modules.sensors;

import android.content.Context;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.SessionModule;

public class SensorsModule extends SessionModule {
    /** For collectors built with the queue only. */
    public static Context context;

    public SensorsModule(SessionEnvironment e) {}

    @Override
    public void onSessionStart(Context c) {
        context = c;
    }
}
