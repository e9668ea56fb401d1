/*
 * Stand-in for the Google Play services class com.google.android.gms.location.LocationRequest (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.location;

/** What a {@link FusedLocationProviderClient} is asked for: accuracy, pace and number of fixes. */
public class LocationRequest {

    /** Ask for the most accurate fixes (satellite positioning). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** Ask for fixes good to about a city block (network positioning). */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60000;
    private long mFastestInterval = 10000;
    private long mMaxWaitTime = 0;
    private int mNumUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** Wished time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** Shortest time between fixes, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    /** Longest time fixes may be held back to be delivered together, in milliseconds. */
    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    /** Number of fixes after which the updates stop by themselves. */
    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    int getPriority() {
        return mPriority;
    }

    long getInterval() {
        return mInterval;
    }

    int getNumUpdates() {
        return mNumUpdates;
    }
}
