/*
 * Collects names to be sent as track events. Names given before a queue is attached are held back,
 * and attach sends them in order. After that, each track call sends its name right away.
 */
package com.lanviza.session;

import com.lanviza.queue.EventQueue;
import java.util.*;

public class SessionTracker {
    static final int TRACK = 22;
    private final List<String> waiting = new ArrayList<>();
    private EventQueue queue;

    public synchronized void track(String what) {
        waiting.add(what);
        if (queue != null) attach(queue);
    }

    public synchronized void attach(EventQueue q) {
        queue = q;
        waiting.forEach(name -> q.addStringEvent(TRACK, "name", name));
        waiting.clear();
    }
}
