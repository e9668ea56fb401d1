/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.auth.api.signin.GoogleSignInAccount (a host program on the phone, not
 * served here), written from its callers in this app. No sign-in succeeds here, so none is made.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** The Google account a user signed in with. */
public final class GoogleSignInAccount {

    private final String mGivenName;
    private final String mFamilyName;
    private final String mEmail;
    private final Uri mPhotoUrl;

    GoogleSignInAccount(String givenName, String familyName, String email, Uri photoUrl) {
        mGivenName = givenName;
        mFamilyName = familyName;
        mEmail = email;
        mPhotoUrl = photoUrl;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
