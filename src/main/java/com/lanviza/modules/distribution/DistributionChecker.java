/*
 * Asks the server whether distribution is enabled for an app token and version code, and answers a
 * DistributionStatusListener from the response callback. A reply counts as an answer only when it
 * parses as JSON with status "ok". Every other outcome, including a transport failure, reaches
 * onDistributionCheckFailed.
 */
package com.lanviza.modules.distribution;

import com.lanviza.DistributionStatusListener;
import com.lanviza.core.network.Endpoint;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseCallback;
import com.lanviza.lifecycle.SessionEnvironment;
import java.util.HashMap;
import org.json.JSONObject;

public class DistributionChecker {
    private final SessionEnvironment env;
    private final Endpoint endpoint;

    public DistributionChecker(SessionEnvironment e, Endpoint p) {
        env = e;
        endpoint = p;
    }

    public void check(String appToken, DistributionStatusListener l) {
        HttpParams p = new HttpParams(new HashMap<>());
        p.put("appToken", appToken);
        p.put("versionCode", env.getVersionCode());
        endpoint.checkDistribution(
                p,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String r) {
                        JSONObject d = new JSONObject();
                        // If the body is not JSON, d stays empty and optString gives "". The reply
                        // then takes the failure path, with the raw body as the exception message.
                        try {
                            d = new JSONObject(r);
                        } catch (Exception ignored) {
                        }
                        // For example, {"status":"ok","enabled":true} gives (true, ""), because a
                        // missing message defaults to the empty string and a missing enabled
                        // defaults to false.
                        if (d.optString("status").equals("ok"))
                            l.onDistributionStatus(d.optBoolean("enabled"), d.optString("message"));
                        else l.onDistributionCheckFailed(new Exception(r));
                    }

                    @Override
                    public void onFailure(Throwable e, String r) {
                        l.onDistributionCheckFailed(e);
                    }
                });
    }
}
