/*
 * Registers Hook instances on the application context, one for memory-trim callbacks and one for
 * screen-off broadcasts. Both turn what they see into HOOK events on the given queue. detach
 * unregisters whatever is registered and clears both fields.
 */
package com.lanviza.modules.sensors;

import android.content.*;
import android.content.res.Configuration;
import com.lanviza.queue.EventQueue;

public class ActivityHooks {
    static final int HOOK = 23;
    private Context context;
    private Hook callbacks, receiver;

    public void attach(Context c, EventQueue q) {
        detach(); // a restarted session attaches again
        (context = c.getApplicationContext()).registerComponentCallbacks(callbacks = new Hook(q));
    }

    public void attachExtra(Context c, EventQueue q) {
        (context = c.getApplicationContext())
                .registerReceiver(
                        receiver = new Hook(q), new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void detach() {
        // Both fields are null before any attach, so a first detach never touches context.
        if (callbacks != null) context.unregisterComponentCallbacks(callbacks);
        if (receiver != null) context.unregisterReceiver(receiver);
        callbacks = receiver = null;
    }

    private static class Hook extends BroadcastReceiver implements ComponentCallbacks2 {
        final EventQueue q;

        Hook(EventQueue q) {
            this.q = q;
        }

        public void onReceive(Context c, Intent i) {
            q.addStringEvent(HOOK, "broadcast", i.getAction());
        }

        public void onTrimMemory(int level) {
            // The trim level is sent as decimal text.
            q.addStringEvent(HOOK, "trimMemory", "" + level);
        }

        /**
         * These methods are required by ComponentCallbacks2 and left empty, so configuration
         * changes and low-memory calls add no events.
         */
        public void onConfigurationChanged(Configuration c) {}

        public void onLowMemory() {}
    }
}
