/*
 * Stand-in for the maker's library class com.belsaro.android.lib.location.TrackerSettings (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.location;

/**
 * Settings of a {@link LocationTracker}: which providers to listen to and how often. Defaults:
 * all three providers, updates every 0 ms and 0 m (as often as the provider likes), no timeout.
 */
public class TrackerSettings {

    private boolean mUseGPS = true;
    private boolean mUseNetwork = true;
    private boolean mUsePassive = true;
    private float mMetersBetweenUpdates = 0f;
    private long mMinTimeBetweenUpdates = 0L;
    private long mMaxTimeBetweenUpdates = -1L;

    public TrackerSettings() {
    }

    public void setUseGPS(boolean useGPS) {
        mUseGPS = useGPS;
    }

    public void setUseNetwork(boolean useNetwork) {
        mUseNetwork = useNetwork;
    }

    public void setUsePassive(boolean usePassive) {
        mUsePassive = usePassive;
    }

    /** The minimum distance between two updates, in metres. */
    public void setMetersBetweenUpdates(float meters) {
        mMetersBetweenUpdates = meters;
    }

    /** The minimum time between two updates, in milliseconds. */
    public void setMinTimeBetweenUpdates(long millis) {
        mMinTimeBetweenUpdates = millis;
    }

    /**
     * How long, in milliseconds, to wait for a location before giving up with
     * {@link LocationTracker#onTimeout}; 0 or less waits without limit.
     */
    public void setMaxTimeBetweenUpdates(long millis) {
        mMaxTimeBetweenUpdates = millis;
    }

    boolean isUseGPS() {
        return mUseGPS;
    }

    boolean isUseNetwork() {
        return mUseNetwork;
    }

    boolean isUsePassive() {
        return mUsePassive;
    }

    float getMetersBetweenUpdates() {
        return mMetersBetweenUpdates;
    }

    long getMinTimeBetweenUpdates() {
        return mMinTimeBetweenUpdates;
    }

    long getMaxTimeBetweenUpdates() {
        return mMaxTimeBetweenUpdates;
    }
}
