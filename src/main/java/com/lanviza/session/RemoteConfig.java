/*
 * Keeps server-provided settings in the app's "lanviza" shared preferences. The constructor stores
 * the reply's options and value, and the static helpers read and write the server URLs and the
 * last launch version without needing an instance. Key lookup uses the reply's "keys" object,
 * which is held only in memory. reportVcs sends the version-control string back through a newly
 * created endpoint.
 */
package com.lanviza.session;

import android.content.*;
import com.lanviza.core.network.ServerConfig;
import com.lanviza.library.http.*;
import com.lanviza.util.PackageUtils;
import java.util.Map;
import org.json.JSONObject;

/** Caches the server's options and value in preferences for the next start. */
public class RemoteConfig {
    private final Context context;
    private final JSONObject keys; // revision -> key
    private final String serverUrl;

    public RemoteConfig(Context c, JSONObject d, String serverUrl) {
        context = c;
        keys = d.optJSONObject("keys");
        this.serverUrl = serverUrl;
        // A reply without "options" or "value" falls back to what is already stored, so the cached
        // copy survives. For example, a reply carrying only "value": 5 keeps the old options.
        prefs(c).edit()
                .putString("options", d.optString("options", loadOptions(c)))
                .putInt("value", d.optInt("value", loadValue(c)))
                .apply();
    }

    public String getOptions() {
        return loadOptions(context);
    }

    public int getCachedValue() {
        return loadValue(context);
    }

    public void setCredentials(int id, String secret) {
        prefs(context).edit().putInt("testerId", id).putString("secret", secret).apply();
    }

    /**
     * Returns null when the reply had no "keys" object or no entry for this revision.
     */
    public String findKey(String vcs) {
        return keys == null ? null : keys.optString(vcs, null);
    }

    public void applyKey(String key) {
        prefs(context).edit().putString("key", key).apply();
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed report is neither retried nor
     * surfaced. Nothing is sent when vcs is null.
     */
    public void reportVcs(String token, String vcs) {
        if (vcs != null)
            new ServerConfig()
                    .createEndpoint(serverUrl)
                    .reportVcs(
                            new HttpParams(Map.of("sessionToken", token, "vcs", vcs)),
                            new ResponseCallback() {
                                public void onSuccess(String r) {}

                                public void onFailure(Throwable t, String r) {}
                            });
    }

    /**
     * Returns null rather than 0 when no launch was ever stored, so callers can tell a first
     * launch apart.
     */
    public static Long getLastLaunchVersion(Context c) {
        return prefs(c).contains("launch") ? prefs(c).getLong("launch", 0) : null;
    }

    public static void setLastLaunchVersion(Context c, long v) {
        prefs(c).edit().putLong("launch", v).apply();
    }

    public static void markLaunched(Context c) {
        setLastLaunchVersion(c, PackageUtils.getVersionCode(c));
    }

    /**
     * A stored server URL, as written by storeEndpoints, wins over the given default.
     */
    public static String resolveServerUrl(Context c, String url) {
        return prefs(c).getString("server", url);
    }

    public static void storeEndpoints(Context c, String server, String upload) {
        prefs(c).edit().putString("server", server).putString("upload", upload).apply();
    }

    public static String loadOptions(Context c) {
        return prefs(c).getString("options", null);
    }

    public static int loadValue(Context c) {
        return prefs(c).getInt("value", 0);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lanviza", 0);
    }
}
