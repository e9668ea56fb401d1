/*
 * Stand-in for the maker's library class com.belsaro.android.lib.location.LocationTracker (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.belsaro.android.lib.GulliverLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets a location from {@link LocationManager}. {@link #quickFix()} listens to the providers
 * chosen in the {@link TrackerSettings} (those that are enabled) until the first location
 * arrives, passes it to {@link #onLocationFound} and stops. When the settings give a positive
 * {@code maxTimeBetweenUpdates} and no location arrives in that time, or no chosen provider is
 * enabled, it stops and calls {@link #onTimeout} instead. Callbacks run on the thread that called
 * {@link #quickFix()} if it has a {@link Looper}, otherwise on the main thread. The caller needs
 * the location permission: without it {@link #quickFix()} throws {@link SecurityException}.
 */
public abstract class LocationTracker {

    private final LocationManager mLocationManager;
    private final TrackerSettings mSettings;
    private final LocationListener mListener = new Listener();
    private Handler mHandler;
    private boolean mListening;

    public LocationTracker(Context context, TrackerSettings settings) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mSettings = settings == null ? new TrackerSettings() : settings;
    }

    /**
     * A location has been found.
     *
     * @param isInterpolatedLocation always false here: every location comes from a provider
     */
    public abstract void onLocationFound(@NonNull LocationTracker tracker, @NonNull Location location,
            boolean isInterpolatedLocation);

    /** No location arrived in time, or no chosen provider is enabled. Does nothing by default. */
    public void onTimeout(@NonNull LocationTracker tracker) {
    }

    /**
     * Starts listening for one location (see the class comment). Does nothing if already
     * listening.
     *
     * @throws SecurityException when the app lacks the location permission
     */
    public void quickFix() {
        if (mListening) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mHandler = new Handler(looper);
        List<String> providers = enabledProviders();
        if (mLocationManager == null || providers.isEmpty()) {
            GulliverLib.log("LocationTracker: no enabled location provider", null);
            mHandler.post(this::timeout);
            return;
        }
        mListening = true;
        try {
            for (String provider : providers) {
                mLocationManager.requestLocationUpdates(provider, Math.max(0L, mSettings.getMinTimeBetweenUpdates()),
                        Math.max(0f, mSettings.getMetersBetweenUpdates()), mListener, looper);
            }
        } catch (RuntimeException e) {
            stopListen();
            throw e;
        }
        long timeout = mSettings.getMaxTimeBetweenUpdates();
        if (timeout > 0) {
            mHandler.postDelayed(this::timeout, timeout);
        }
    }

    /** Stops listening for locations and cancels the timeout. Harmless when not listening. */
    public void stopListen() {
        mListening = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mListener);
            } catch (RuntimeException e) {
                GulliverLib.log("LocationTracker: removeUpdates failed", e);
            }
        }
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        if (mLocationManager == null) {
            return providers;
        }
        addIfEnabled(providers, mSettings.isUseGPS(), LocationManager.GPS_PROVIDER);
        addIfEnabled(providers, mSettings.isUseNetwork(), LocationManager.NETWORK_PROVIDER);
        addIfEnabled(providers, mSettings.isUsePassive(), LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private void addIfEnabled(List<String> providers, boolean wanted, String provider) {
        if (!wanted) {
            return;
        }
        try {
            if (mLocationManager.getAllProviders().contains(provider) && mLocationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        } catch (RuntimeException e) {
            GulliverLib.log("LocationTracker: provider " + provider + " unavailable", e);
        }
    }

    private void timeout() {
        stopListen();
        onTimeout(this);
    }

    private void found(Location location) {
        if (!mListening || location == null) {
            return;
        }
        try {
            onLocationFound(this, location, false);
        } finally {
            stopListen();
        }
    }

    /**
     * Passes provider callbacks on. All four methods are implemented, because before API 29 the
     * last three have no default body.
     */
    private class Listener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            found(location);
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
}
