/*
 * Runs every server request on one shared daemon worker thread, so requests from all Endpoint
 * instances go out one at a time in submission order. The named methods POST the encoded
 * HttpParams as a URL-encoded form to the base URL with the method name appended, while download
 * GETs a full URL into a file. When a request ends, exactly one of onSuccess or onFailure runs on
 * the main looper, followed by onFinish.
 */
package com.lanviza.core.network;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Every request to the server: a form POST to base URL + method on one background thread; callbacks on the main looper. */
public class Endpoint {
    /**
     * Static and single-threaded: a slow request delays every later one, and its daemon thread
     * does not keep the process alive.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(
                    r -> {
                        Thread t = new Thread(r, "lanviza-network");
                        t.setDaemon(true);
                        return t;
                    });
    /**
     * Joined by plain concatenation, so it needs its trailing slash: base "x/" with "events" gives
     * "x/events", while base "x" would give "xevents".
     */
    private final String baseUrl;

    public Endpoint(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void startSession(HttpParams params, ResponseCallback callback) {
        post("startSession", params, callback);
    }

    public void sendEvents(HttpParams params, ResponseCallback callback) {
        post("events", params, callback);
    }

    public void sendFeedback(HttpParams params, ResponseCallback callback) {
        post("feedback", params, callback);
    }

    public void sendCrash(HttpParams params, ResponseCallback callback) {
        post("crash", params, callback);
    }

    public void upload(HttpParams params, ResponseCallback callback) {
        post("upload", params, callback);
    }

    public void reportVcs(HttpParams params, ResponseCallback callback) {
        post("vcs", params, callback);
    }

    public void checkDistribution(HttpParams params, ResponseCallback callback) {
        post("distribution", params, callback);
    }

    /** GETs a whole URL into a file; onSuccess gets the file's path. */
    public void download(String url, File target, ResponseCallback callback) {
        request(url, null, target, callback);
    }

    private void post(String method, HttpParams params, ResponseCallback callback) {
        // params.encode() runs on the caller's thread, before the request is queued.
        request(baseUrl + method, params.encode(), null, callback);
    }

    private void request(String url, String form, File target, ResponseCallback callback) {
        WORKER.execute(
                () -> {
                    String body = null;
                    Throwable error = null;
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(30000);
                        // A non-null form makes the request a POST, because setDoOutput switches
                        // HttpURLConnection from its default GET; download passes null and stays a
                        // GET.
                        if (form != null) {
                            c.setDoOutput(true);
                            c.setRequestProperty(
                                    "Content-Type", "application/x-www-form-urlencoded");
                            try (OutputStream out = c.getOutputStream()) {
                                out.write(form.getBytes(UTF_8));
                            }
                        }
                        // Sends the request if needed and blocks until the status line arrives;
                        // any code of 400 or above is handled as a failure.
                        int code = c.getResponseCode();
                        // Below 400 the body comes from getInputStream, otherwise from
                        // getErrorStream, which may be null; the file target is written only on
                        // success, so an error page is always buffered as text.
                        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                                OutputStream out =
                                        target != null && code < 400
                                                ? new FileOutputStream(target)
                                                : new ByteArrayOutputStream()) {
                            if (in != null) in.transferTo(out);
                            // After a successful download the result string is the target's path,
                            // not its content; in every other case it is the body decoded as
                            // UTF-8.
                            body =
                                    target != null && code < 400
                                            ? target.getPath()
                                            : ((ByteArrayOutputStream) out).toString(UTF_8);
                        }
                        // An HTTP error still delivers its body: a 404 reaches onFailure with the
                        // message "HTTP 404" and the error page text as the response.
                        if (code >= 400) error = new Exception("HTTP " + code);
                    } catch (Throwable t) {
                        // Any failure, including the 15 s connect and 30 s read timeouts, lands
                        // here; body stays null unless the failure came while closing streams
                        // after the body was read.
                        error = t;
                    }
                    final String response = body;
                    final Throwable failure = error;
                    new Handler(Looper.getMainLooper())
                            .post(
                                    () -> {
                                        // The finally block guarantees onFinish even when
                                        // onSuccess or onFailure throws; that exception still
                                        // propagates on the main thread once onFinish returns.
                                        try {
                                            if (failure == null) callback.onSuccess(response);
                                            else callback.onFailure(failure, response);
                                        } finally {
                                            callback.onFinish();
                                        }
                                    });
                });
    }
}
