/*
 * Runs as a started service that, on each start command, drops any earlier subscription and then
 * asks for updates from whichever of the GPS and network providers are enabled. Each fix is sent
 * as a broadcast carrying latitude, longitude and accuracy as strings. The receiver registered in
 * onCreate calls stopSelf on a "stop" broadcast. onDestroy then removes the listener and
 * unregisters that receiver. Because the manager and listener are static, a second start replaces
 * the first subscription instead of adding another.
 */
package com.beldetia.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Listens to the platform's enabled location providers and broadcasts each fix as BROADCAST_ACTION
 * with the String extras "Lat", "Lon" and "Accuracy" (metres). A "stop" broadcast stops it.
 */
public class FusionBroadCast extends Service implements LocationListener {

    public static final String BROADCAST_ACTION = "com.beldetia.LOCATION_UPDATE";

    // Static, so that stopLocationUpdates() on any instance ends the running updates.
    private static LocationManager locationManager;
    private static LocationListener listener;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as this service
     * instance.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(stopReceiver, new IntentFilter("stop"));
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first means repeated start commands leave one subscription, not one per start.
        stopLocationUpdates();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        listener = this;
        // A disabled provider is skipped; if both are off, nothing is requested and no broadcast
        // is ever sent.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Minimum time 1000 ms and minimum distance 0 m, so fixes can arrive once a second
                // even when the device is still.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
        }
        // Not sticky: after the process is killed, the system does not recreate the service until
        // something starts it again.
        return START_NOT_STICKY;
    }

    public void stopLocationUpdates() {
        if (listener != null) {
            // A non-null listener implies locationManager is set, since onStartCommand assigns
            // both together.
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Numbers travel as text, for example latitude 17.97 as "17.97", so receivers must parse
        // them back.
        sendBroadcast(new Intent(BROADCAST_ACTION)
                .putExtra("Lat", String.valueOf(location.getLatitude()))
                .putExtra("Lon", String.valueOf(location.getLongitude()))
                .putExtra("Accuracy", String.valueOf(location.getAccuracy())));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only used through start commands.
        return null;
    }
}
