/*
 * Stand-in for the Google Play services interface com.google.android.gms.tasks.OnSuccessListener (a
 * host program on the phone, not served here), written from its callers in this app.
 */
package com.google.android.gms.tasks;

/** Hears the result of a {@link Task} that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
