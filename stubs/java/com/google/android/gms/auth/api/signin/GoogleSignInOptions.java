/*
 * Stand-in for the Google Play services class
 * com.google.android.gms.auth.api.signin.GoogleSignInOptions (a host program on the phone, not
 * served here), written from its callers in this app.
 */
package com.google.android.gms.auth.api.signin;

/** What a Google sign-in asks for. */
public final class GoogleSignInOptions {

    /** The basic sign-in: the user's id and profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean mRequestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        mRequestEmail = requestEmail;
    }

    public static final class Builder {

        private boolean mRequestEmail;

        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
        }

        /** Also asks for the user's e-mail address. */
        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail);
        }
    }
}
