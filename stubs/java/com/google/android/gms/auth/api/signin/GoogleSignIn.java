/*
 * Stand-in for the Google Play services class com.google.android.gms.auth.api.signin.GoogleSignIn
 * (a host program on the phone, not served here), written from its callers in this app. It never
 * signs in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account of a finished sign-in activity; always a failed task here. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.forException(new ApiException("Google sign-in is not available"));
    }
}
