/*
 * Stand-in for the Google Play services class com.google.android.gms.common.api.ApiException (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.common.api;

/** A failed call to a Google Play services API. */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
