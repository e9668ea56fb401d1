/*
 * Stand-in for the Facebook SDK class com.facebook.AccessToken (not served here), written from its
 * callers in this app. No login succeeds here, so none is made.
 */
package com.facebook;

/** The token of a Facebook login. */
public final class AccessToken {

    private AccessToken() {}
}
