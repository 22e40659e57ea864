/*
 * setSession, setLogTarget and setFilesDir must be called before batches can go out. send needs
 * the session token and target, and the offline file needs the files dir. startSending then opens
 * the gate that flush checks. All state is guarded by the queue's own lock, which the failure
 * callback also takes.
 */
package com.lanviza.queue;

import com.lanviza.core.network.Endpoint;
import com.lanviza.events.Event;
import com.lanviza.events.MetricEvent;
import com.lanviza.events.StatusEvent;
import com.lanviza.features.Features;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.session.Session;

import org.json.JSONArray;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Keeps events until sending starts, then sends them each second in batches with the session
 * token. Offline, batches go to a file under the files dir, sent again once sending works.
 */
public class EventQueue {
    static final String OFFLINE_FILE = "lanviza-offline-events";
    /**
     * Holds events added since the last take.
     */
    private final List<Event> pending = new ArrayList<>();
    private Session session;
    private Endpoint target;
    private String filesDir;
    /**
     * sending gates flush. While offline is set, batches go to the file instead of the endpoint.
     */
    private boolean sending, offline;

    public void addSimpleEvent(int type) {
        addEvent(new StatusEvent(type));
    }

    public void addStringEvent(int type, String key, String value) {
        Map<String, Object> params = new HashMap<>(1);
        params.put(key, value);
        // A HashMap is used here, not Map.of, because Map.of would reject a null value.
        addEvent(new MetricEvent(type, params));
    }

    public synchronized void addEvent(Event event) {
        pending.add(event);
    }

    public synchronized void setSession(Session session) {
        this.session = session;
        // Flush runs every 1000 ms, starting one second after this call. Each call adds a further
        // task to the given session's timer.
        session.getTimer()
                .schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                flush();
                            }
                        },
                        1000,
                        1000);
    }

    public synchronized void setLogTarget(Endpoint target) {
        this.target = target;
    }

    // every feature's events are sent the same way
    public void setFeatures(Features features) {}

    public synchronized void setFilesDir(String filesDir) {
        this.filesDir = filesDir;
    }

    public synchronized void startSending() {
        sending = true;
        offline = false;
        File file = offlineFile();
        // Without a session, send has no token, so the file is kept for a later call.
        if (file != null && file.exists() && session != null) {
            try {
                // Each line is one saved batch, matching what save appends.
                for (String batch : Files.readAllLines(file.toPath())) send(new JSONArray(batch));
            } catch (Exception ignored) {
            }
            file.delete();
        }
    }

    /** Keeps what is pending, and later batches, in the offline file. */
    public synchronized void goOffline() {
        offline = true;
        onCrash();
    }

    /** Sends what is pending now. */
    public synchronized void flush() {
        // Nothing leaves while sending is off, so events added before startSending or after close
        // wait in pending.
        if (!sending || pending.isEmpty() || session == null) return;
        JSONArray batch = take();
        if (offline) save(batch);
        else send(batch);
    }

    /** Sends what is left; later events wait for the next session's sending. */
    public synchronized void close() {
        flush();
        // This is set only after the final flush, which needs sending still true in order to run.
        sending = false;
    }

    /** Writes what is pending to the offline file at once. */
    public synchronized void onCrash() {
        if (!pending.isEmpty()) save(take());
    }

    private JSONArray take() {
        JSONArray batch = new JSONArray();
        // Event times are made relative to the session start, or to 0 when there is no session.
        long start = session != null ? session.getStartTime() : 0;
        for (Event event : pending) {
            try {
                // An event whose conversion throws is dropped from the batch.
                batch.put(event.toJson(start));
            } catch (Exception ignored) {
            }
        }
        pending.clear();
        return batch;
    }

    private void send(final JSONArray batch) {
        Map<String, String> params = new HashMap<>();
        params.put("sessionToken", session.getToken());
        params.put("events", batch.toString());
        target.sendEvents(
                new HttpParams(params),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {}

                    @Override
                    public void onFailure(Throwable error, String response) {
                        // The callback may run outside the queue's lock, so it takes the lock
                        // before touching offline and the file.
                        synchronized (EventQueue.this) {
                            // Once this is set, flush saves every later batch to the file until
                            // startSending clears the flag.
                            offline = true;
                            save(batch);
                        }
                    }
                });
    }

    private File offlineFile() {
        return filesDir == null ? null : new File(filesDir, OFFLINE_FILE);
    }

    private void save(JSONArray batch) {
        // The file is opened in append mode. JSONArray.toString escapes line breaks, so each batch
        // stays on one line.
        try (FileWriter out = new FileWriter(offlineFile(), true)) {
            out.write(batch + "\n");
        } catch (Exception ignored) {
        }
    }
}
