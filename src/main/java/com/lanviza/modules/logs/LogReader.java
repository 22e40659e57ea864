/*
 * Runs a subclass's read() on a daemon thread named lanviza-logs. read() hands each entry to
 * line(). When read ends, by returning or throwing, close() runs, and the listener hears
 * onReaderFinished only if stopReading was not called.
 */
package com.lanviza.modules.logs;

/** Reads lines on its own thread (dropped while paused); onReaderFinished if the source ends unasked. */
public abstract class LogReader {
    final LogLineListener listener;
    volatile boolean paused, stopped;

    LogReader(LogLineListener listener) {
        this.listener = listener;
    }

    abstract void read() throws Exception;

    void close() {}

    public void start() {
        Thread t =
                new Thread(
                        () -> {
                            try {
                                read();
                            } catch (Exception ignored) {
                            }
                            close();
                            if (!stopped) listener.onReaderFinished();
                        },
                        "lanviza-logs");
        t.setDaemon(true);
        t.start();
    }

    public void stopReading() {
        // This is set before close() so that the reader thread, once woken by close, already sees
        // stopped and skips onReaderFinished.
        stopped = true;
        close();
    }

    void line(long ts, String level, String tag, String text) {
        if (!paused && !stopped) listener.onLogLine(ts, level, tag, text);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
