/*
 * Keeps one shared listener that, once started, receives fixes from every enabled provider and
 * holds the most recent one for getLastLocation. startUpdates seeds it with each provider's last
 * known fix, then registers for updates on the main looper.
 */
package com.alsavex.common.library.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;

/**
 * Keeps the device's latest location from the platform LocationManager, for tagging recordings.
 */
public class LocationHandler implements LocationListener {
    private static final String TAG = LocationHandler.class.getSimpleName();
    private static LocationHandler instance;

    private Location lastLocation;
    private boolean started;

    public static synchronized LocationHandler getInstance() {
        if (instance == null) {
            instance = new LocationHandler();
        }
        return instance;
    }

    /**
     * Starts listening to the enabled providers once the location permission is held; later calls
     * do nothing once listening.
     */
    public synchronized void startUpdates() {
        Context context = Analytics.getAppContext();
        // Returns early when updates are already running or when neither fine nor coarse location
        // permission is held.
        if (started || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // started becomes true only after a provider has been registered; with no enabled
            // providers it stays false, so a later call tries again.
            for (String provider : manager.getProviders(true)) {
                update(manager.getLastKnownLocation(provider));
                // Asks for at most one update a minute, and only after the device has moved 50
                // metres, delivered on the main thread.
                manager.requestLocationUpdates(provider, 60 * 1000L, 50f, this, Looper.getMainLooper());
                started = true;
            }
        } catch (SecurityException e) {
            // Permission can be withdrawn between the check above and these calls; any providers
            // registered before the failure stay registered.
            Log2.error(TAG, "Location updates refused", e);
        }
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Keeps the newer fix of the two.
     */
    private synchronized void update(Location location) {
        // Compares fix times, so a stale last-known fix from one provider cannot replace a newer
        // one; a fix with the same time does replace it.
        if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
            lastLocation = location;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        update(location);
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
}
