/*
 * Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.common;

/** Result codes of {@link GoogleApiAvailability}. */
public final class ConnectionResult {

    /** The services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
