/*
 * Turns a reported throwable into a metric event on the session's event queue. The message is
 * t.toString(), which is the class name plus the message, and the stack trace is added as
 * formatted text. The event only waits in the queue, and sending follows the queue's own schedule.
 */
package com.lanviza.modules.crash;

import com.lanviza.events.MetricEvent;
import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.util.*;
import java.util.Map;

public class CrashModule extends SessionModule {
    static final int TYPE = 40;
    private final SessionEnvironment env;

    public CrashModule(SessionEnvironment e) {
        env = e;
    }

    @Override
    public void addThrowable(Throwable t) {
        env.getEventQueue()
                .addEvent(
                        new MetricEvent(
                                TYPE,
                                Map.of(
                                        "message",
                                        t.toString(),
                                        "stackTrace",
                                        StackTraces.format(t))));
    }
}
