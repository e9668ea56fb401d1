/*
 * Stand-in for the Google Play services class com.google.android.gms.location.LocationResult (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** Fixes delivered together to a {@link LocationCallback}, oldest first. */
public final class LocationResult {

    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(locations);
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    /** The newest fix, or null if there is none. */
    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
