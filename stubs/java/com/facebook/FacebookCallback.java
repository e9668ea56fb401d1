/*
 * Stand-in for the Facebook SDK interface com.facebook.FacebookCallback (not served here), written
 * from its callers in this app.
 */
package com.facebook;

/** Hears how a Facebook operation ended. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
