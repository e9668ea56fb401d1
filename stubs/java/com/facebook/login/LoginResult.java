/*
 * Stand-in for the Facebook SDK class com.facebook.login.LoginResult (not served here), written
 * from its callers in this app. No login succeeds here, so none is made.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/** The outcome of a successful Facebook login. */
public class LoginResult {

    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
