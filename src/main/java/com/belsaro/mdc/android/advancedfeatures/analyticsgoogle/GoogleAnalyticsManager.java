package com.belsaro.mdc.android.advancedfeatures.analyticsgoogle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

/**
 * Managed Class for google analytics to track user actions or simple screen views.
 */
public class GoogleAnalyticsManager {

    /**
     * Created lazily on the first getInstance call and kept for the process lifetime.
     */
    private static GoogleAnalyticsManager me = null;
    private boolean mInit =  false;

    // GoogleAnalytics Managers
    private GoogleAnalytics mGAnalytics;
    /**
     * Stays null when the tracking id resource is blank or setup throws; every send path checks it
     * before use.
     */
    private Tracker mTrackers;

    /**
     * Private constructor.
     */
    private GoogleAnalyticsManager() {
        try {
            // Retrieve the google analytics tracking id
            String tacking_id = StringUtils.trim(App.getInstance().getString(R.string.ga_trackingId));
            // A blank id, after trimming, leaves both fields null, which turns all tracking into a
            // no-op without error.
            if (!tacking_id.isEmpty()) {
                // google analytics can be used
                mGAnalytics = GoogleAnalytics.getInstance(App.getInstance());
                mTrackers = mGAnalytics.newTracker(tacking_id);
            }
        } catch (Exception e) {
            // Setup failures are only logged at debug level; the instance still exists, with a
            // null tracker.
            Logger.d("GoogleAnalyticsManager not initialized");
        }
    }

    /**
     * Get singleton instance
     * @return the singleton instance
     */
    public static GoogleAnalyticsManager getInstance() {
        if (me == null) me = new GoogleAnalyticsManager();
        return me;
    }

    /**
     * Log a generic google analytic event
     * @param category event category, ignored if empty
     * @param action event action, ignored if empty
     * @param label event label, ignored if empty
     * @param value event value, ignored if null
     */
    @SuppressWarnings("unused")
    private void logEvent(String category, String action, String label, Long value) {
        // Nothing is sent while mInit is false, even when a tracker exists.
        if (!mInit) return;
        try {
            if (mTrackers != null) {
                // Initialize event builder
                HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
                // Update the event builder if are used the parameters
                if (!"".equals(StringUtils.trim(category))) b = b.setCategory(category);
                // Each text field is set only when it is non-blank after trimming, but the
                // untrimmed value is what gets sent.
                if (!"".equals(StringUtils.trim(action)))   b = b.setAction(action);
                if (!"".equals(StringUtils.trim(label)))    b = b.setLabel(label);
                // Zero is still sent; only a null value is skipped.
                if (value != null)                          b = b.setValue(value);
                // Track the event
                mTrackers.send(b.build());
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Track a screen view
     * @param screen screen name, ignored if empty
     */
    private void logScreen(String screen) {
        if (!mInit) return;
        try {
            if (mTrackers != null) {
                // Blank names are dropped. The name stays set on the tracker, so later hits from
                // it carry it too.
                if (!"".equals(StringUtils.trim(screen))) {
                    mTrackers.setScreenName(screen);
                    mTrackers.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }

    }

}
