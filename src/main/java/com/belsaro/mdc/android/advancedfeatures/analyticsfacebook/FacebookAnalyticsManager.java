package com.belsaro.mdc.android.advancedfeatures.analyticsfacebook;

/**
 * Managed class for Facebook analytics, the counterpart of GoogleAnalyticsManager.
 * <p>
 * The app links no Facebook analytics SDK (there is no app events logger among the Facebook
 * classes it uses, only login), so this manager is a no-op: it is created at startup like the
 * Google one, records nothing and sends nothing off the phone.
 */
public class FacebookAnalyticsManager {

    /**
     * Created lazily on the first getInstance call and kept for the process lifetime.
     */
    private static FacebookAnalyticsManager me = null;

    /**
     * Private constructor.
     */
    private FacebookAnalyticsManager() {
        // Nothing to initialize
    }

    /**
     * Get singleton instance
     * @return the singleton instance
     */
    public static FacebookAnalyticsManager getInstance() {
        if (me == null) me = new FacebookAnalyticsManager();
        return me;
    }

}
