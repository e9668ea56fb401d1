/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.auth.api.signin.GoogleSignInClient (a host program on the phone, not
 * served here), written from its callers in this app. It never signs in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Starts and ends Google sign-ins. */
public class GoogleSignInClient {

    /** Action of the sign-in intent; no activity on the device answers it here. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {}

    /**
     * The intent to start for a sign-in. Nothing answers it here: starting it throws
     * {@link android.content.ActivityNotFoundException}.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Signs out; as nobody is signed in, it succeeds at once. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
