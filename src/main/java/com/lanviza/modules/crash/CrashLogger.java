/*
 * Writes crash reports as Properties files and later posts each stored file to the endpoint's
 * crash call. save stamps the session token into the caller's map before writing. CrashHandler
 * also calls write as its fallback. A file is deleted only when the response says status ok, so
 * any other reply or a failure leaves it for the next sendPending.
 */
package com.lanviza.modules.crash;

import com.lanviza.core.network.Endpoint;
import com.lanviza.library.http.*;
import com.lanviza.util.CrashPaths;
import java.io.*;
import java.util.*;

/** Keeps crash reports as files until the server has taken them. */
public class CrashLogger {
    private final Endpoint endpoint;
    private final String filesDir;

    public CrashLogger(Endpoint endpoint, String filesDir) {
        this.endpoint = endpoint;
        this.filesDir = filesDir;
    }

    public void save(String token, Map<String, String> params) {
        params.put("sessionToken", token);
        write(CrashPaths.build(filesDir, token), params);
    }

    static void write(CrashPaths paths, Map<String, String> params) {
        // Properties is a Hashtable and rejects null values, so a null token or message is removed
        // here instead of failing the write.
        params.values().removeIf(Objects::isNull);
        Properties p = new Properties();
        p.putAll(params);
        paths.dir.mkdirs();
        try (OutputStream out = new FileOutputStream(paths.newReport())) {
            p.store(out, null);
        } catch (IOException ignored) {
        }
    }

    public void sendPending() {
        File[] files = CrashPaths.build(filesDir, null).dir.listFiles();
        // listFiles gives null when the directory does not exist, and that case is treated as no
        // reports.
        for (final File f : files == null ? new File[0] : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
                endpoint.sendCrash(
                        new HttpParams((Map) p),
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // The (?s) flag lets the match span line breaks, and spaces are
                                // allowed around the colon. A body containing "status" : "ok"
                                // deletes the file, while "status":"error" keeps it.
                                if (response.matches("(?s).*\"status\"\\s*:\\s*\"ok\".*"))
                                    f.delete();
                            }

                            @Override
                            public void onFailure(Throwable t, String response) {}
                        });
            } catch (IOException ignored) {
            }
        }
    }
}
