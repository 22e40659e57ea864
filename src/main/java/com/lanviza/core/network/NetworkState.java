/*
 * Process-wide connectivity check backed by a ConnectivityManager; getInstance returns null until
 * init has run, and each init call replaces the instance.
 */
package com.lanviza.core.network;

import android.net.*;
import android.net.wifi.WifiManager;

public class NetworkState {
    private static NetworkState instance;
    private final ConnectivityManager cm;

    private NetworkState(ConnectivityManager c) {
        cm = c;
    }

    public static void init(ConnectivityManager c, WifiManager w) {
        instance = new NetworkState(c);
    }

    public static NetworkState getInstance() {
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo i = cm.getActiveNetworkInfo();
        return i != null && i.isConnected();
    }

    /**
     * Wi-Fi counts only while the active network is connected.
     */
    public boolean isWifi() {
        return isConnected()
                && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }
}
