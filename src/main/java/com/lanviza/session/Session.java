/*
 * Tracks one recording session's state. start fills in the token, the log target and a new daemon
 * timer. end cancels the timer. reset also restarts the clock and clears the token and URL so the
 * object can be reused.
 */
package com.lanviza.session;

import com.lanviza.core.network.Endpoint;
import com.lanviza.core.network.ServerConfig;

import java.util.Timer;

/** One recording session: its start time, the server's token and URL, its log target and timer. */
public class Session {
    private long startTime;
    private String token, url;
    private Endpoint logTarget;
    private Timer timer;
    private boolean active, hasData;

    public Session() {}

    /**
     * Only the start time carries over, so elapsed time keeps counting from the earlier session.
     */
    public Session(Session previous) {
        startTime = previous.startTime;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The timer is a daemon, so it does not keep the process alive. A new timer is built on each
     * start because a cancelled Timer accepts no more tasks.
     */
    public synchronized void start(String token, ServerConfig config, String endpointAddress) {
        this.token = token;
        logTarget = config.createEndpoint(endpointAddress);
        timer = new Timer("lanviza-session", true);
        active = true;
    }

    public synchronized void end() {
        active = false;
        if (timer != null) timer.cancel();
    }

    /**
     * logTarget and hasData are left as they were.
     */
    public void reset() {
        end();
        startTime = System.currentTimeMillis();
        token = url = null;
        timer = null;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * E.g. started at 1000 ms and read at 4500 ms gives 3500.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public Endpoint getLogTarget() {
        return logTarget;
    }

    public Timer getTimer() {
        return timer;
    }

    public boolean hasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }
}
