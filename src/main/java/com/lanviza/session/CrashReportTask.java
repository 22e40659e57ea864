/*
 * Runs on a timer thread and, each time it fires, builds a fresh CrashLogger from the
 * environment's endpoint and files directory and sends the reports stored there.
 */
package com.lanviza.session;

import com.lanviza.lifecycle.SessionEnvironment;
import com.lanviza.modules.crash.CrashLogger;
import java.util.TimerTask;

/** Sends the crash reports still waiting. */
public class CrashReportTask extends TimerTask {
    private final SessionEnvironment env;

    public CrashReportTask(SessionController controller, SessionEnvironment env) {
        this.env = env;
    }

    @Override
    public void run() {
        new CrashLogger(env.getEndpoint(), env.getFilesDir()).sendPending();
    }
}
