/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.location.FusedLocationProviderClient (a host program on the phone, not
 * served here), written from its callers in this app. It hands the work on to the platform's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Location fixes from the platform's {@link LocationManager}. A request of
 * {@link LocationRequest#PRIORITY_HIGH_ACCURACY} listens to the GPS provider, any other to the
 * network provider; either falls back to the other when its own is off.
 */
public class FusedLocationProviderClient {

    /** Listener registered for each callback; shared, so any client can remove what another added. */
    private static final Map<LocationCallback, LocationListener> LISTENERS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final LocationManager mLocationManager;

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest fix any provider knows, or null. Fails without location permission.
     */
    public Task<Location> getLastLocation() {
        if (mLocationManager == null) {
            return Task.forException(new Exception("No location service"));
        }
        try {
            Location best = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return Task.forResult(best);
        } catch (SecurityException e) {
            return Task.forException(e);
        }
    }

    /**
     * Starts delivering fixes to {@code callback} on {@code looper} (the calling thread's looper,
     * or the main one, when null). A callback already registered is registered anew.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (mLocationManager == null) {
            return Task.forException(new Exception("No location service"));
        }
        String provider = chooseProvider(mLocationManager, request.getPriority());
        if (provider == null) {
            return Task.forException(new Exception("Location is switched off"));
        }
        final int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            private int mDelivered = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++mDelivered >= numUpdates) {
                    removeLocationUpdates(callback);
                }
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        long minTime = Math.max(0, request.getInterval());
        try {
            mLocationManager.requestLocationUpdates(provider, minTime, 0f, listener, looper);
            LISTENERS.put(callback, listener);
            return Task.forResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            return Task.forException(e);
        }
    }

    /** Stops the fixes to {@code callback}; does nothing when none are requested. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null && mLocationManager != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }

    /** The enabled provider for {@code priority}, or null when location is off. */
    static String chooseProvider(LocationManager lm, int priority) {
        String first = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (isEnabled(lm, first)) {
            return first;
        }
        if (isEnabled(lm, second)) {
            return second;
        }
        return null;
    }

    private static boolean isEnabled(LocationManager lm, String provider) {
        try {
            return lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
