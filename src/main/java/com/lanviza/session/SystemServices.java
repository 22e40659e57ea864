/*
 * Looks up the platform managers once from a context and exposes them as final fields, so other
 * code shares one set instead of repeating the lookups.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class SystemServices {
    public final PackageManager packageManager;
    public final SensorManager sensorManager;
    /**
     * Holds the PowerManager.
     */
    public final PowerManager flagsService;
    public final TelephonyManager telephonyManager;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    public final LocationManager locationManager;

    /**
     * A getSystemService field may be null on a device that lacks that service.
     */
    public SystemServices(Context context) {
        packageManager = context.getPackageManager();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        flagsService = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looked up through the application context, unlike the others.
        wifiManager =
                (WifiManager)
                        context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
