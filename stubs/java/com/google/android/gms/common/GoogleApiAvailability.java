/*
 * Stand-in for the Google Play services class com.google.android.gms.common.GoogleApiAvailability
 * (a host program on the phone, not served here), written from its callers in this app. The
 * other stand-ins of com.google.android.gms do the work, so the services always answer present.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Tells whether the Google Play services can be used. */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always {@link ConnectionResult#SUCCESS}. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user could fix {@code errorCode}; never, here. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** A dialog telling the user about {@code errorCode}. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
