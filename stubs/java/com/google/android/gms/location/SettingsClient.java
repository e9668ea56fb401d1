/*
 * Stand-in for the Google Play services class com.google.android.gms.location.SettingsClient (a
 * host program on the phone, not served here), written from its callers in this app. It asks the
 * platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/** Checks whether the device's location settings allow the wished requests. */
public class SettingsClient {

    private final Context mContext;

    SettingsClient(Context context) {
        mContext = context;
    }

    /**
     * Succeeds when a location provider that can serve the requests is switched on, and fails
     * otherwise.
     */
    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            for (LocationRequest r : request.getRequests()) {
                if (FusedLocationProviderClient.chooseProvider(lm, r.getPriority()) == null) {
                    return Task.forException(new Exception("Location is switched off"));
                }
            }
            return Task.forResult(null);
        }
        return Task.forException(new Exception("No location service"));
    }
}
