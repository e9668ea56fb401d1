/*
 * Stand-in for the Google Play services interface com.google.android.gms.tasks.OnFailureListener (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.tasks;

/** Hears the exception of a {@link Task} that failed. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
