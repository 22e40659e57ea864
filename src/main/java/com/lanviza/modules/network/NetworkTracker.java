/*
 * When the app goes offline, polls NetworkState once a second on a daemon timer, starting at once.
 * On the first connected check it cancels the timer and calls startSending, which also resends
 * saved offline batches. Each onOffline call starts its own timer.
 */
package com.lanviza.modules.network;

import com.lanviza.core.network.NetworkState;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.SessionModule;
import java.util.*;

public class NetworkTracker extends SessionModule {
    private final SessionEnvironment env;

    public NetworkTracker(SessionEnvironment e) {
        env = e;
    }

    @Override
    public void onOffline() {
        Timer timer = new Timer(true);
        timer.schedule(
                new TimerTask() {
                    public void run() {
                        if (!NetworkState.getInstance().isConnected()) return;
                        timer.cancel();
                        env.getEventQueue().startSending();
                    }
                },
                0,
                1000);
    }
}
