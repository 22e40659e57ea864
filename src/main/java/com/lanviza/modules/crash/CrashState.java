/*
 * Stores a crash time in private shared preferences and clears it when the next session starts. A
 * time of 0, which is the default when the key is absent, means no crash. Callers must read
 * hasCrashed or getCrashTime before onSessionStarted runs, because that call removes the value.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.content.SharedPreferences;
import com.lanviza.util.CaptureResult;
import com.lanviza.util.SessionModule;
import org.json.JSONObject;

/** Whether (and when) the last run crashed, kept until a session has reported it. */
public class CrashState extends SessionModule {
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lanviza-crash", Context.MODE_PRIVATE);
    }

    public boolean hasCrashed(Context c) {
        return getCrashTime(c) != 0;
    }

    public long getCrashTime(Context c) {
        return prefs(c).getLong("time", 0);
    }

    @Override
    public void onCrash(Context context, CaptureResult capture) {
        prefs(context)
                .edit()
                .putLong("time", System.currentTimeMillis())
                .commit(); // commit: the process is about to die
    }

    @Override
    public void onSessionStarted(Context context, JSONObject data) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs(context).edit().remove("time").apply();
    }
}
