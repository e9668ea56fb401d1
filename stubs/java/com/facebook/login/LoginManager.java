/*
 * Stand-in for the Facebook SDK class com.facebook.login.LoginManager (not served here), written
 * from its callers in this app. It never logs in.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/** Starts and ends Facebook logins. */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Sets who hears how logins end. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** Starts a login; here it fails at once through the registered callback. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (mCallback != null) {
            mCallback.onError(new FacebookException("Facebook login is not available"));
        }
    }

    /** Logs out; nobody is logged in here. */
    public void logOut() {
    }
}
