/*
 * Uploads waiting files as base64 text with their name, app token and session token, and deletes
 * each file once the upload call reports success. A failed read or upload leaves the file for the
 * next try. flush walks every app directory, using the directory name as the app token and no
 * session token.
 */
package com.lanviza.modules.upload;

import android.util.Base64;
import com.lanviza.core.network.Endpoint;
import com.lanviza.library.http.*;
import java.io.*;
import java.nio.file.Files;
import java.util.Map;

/** Files wait under filesDir/lanviza-uploads/<appToken>/ until uploaded. */
public class PendingUploads {
    /**
     * Ends in a slash, so appending an app token, as ExtrasModule does, gives the per-app
     * directory path.
     */
    public static final String DIR = "lanviza-uploads/";

    public static void flush(String filesDir, Endpoint endpoint) {
        File[] apps = new File(filesDir, DIR).listFiles();
        if (apps != null)
            for (File app : apps)
                for (File f : app.listFiles()) upload(endpoint, f, app.getName(), null);
    }

    public static void upload(Endpoint endpoint, File file, String appToken, String sessionToken) {
        try {
            HttpParams p =
                    new HttpParams(
                            Map.of(
                                    "name",
                                    file.getName(),
                                    "data",
                                    Base64.encodeToString(
                                            Files.readAllBytes(file.toPath()), Base64.NO_WRAP)));
            p.put("appToken", appToken);
            p.put("sessionToken", sessionToken);
            endpoint.upload(
                    p,
                    new ResponseCallback() {
                        public void onSuccess(String r) {
                            file.delete();
                        }

                        public void onFailure(Throwable t, String r) {}
                    });
        } catch (IOException ignored) {
        }
    }
}
