/*
 * Stand-in for the Facebook SDK class com.facebook.FacebookException (not served here), written
 * from its callers in this app.
 */
package com.facebook;

/** A failure of a Facebook SDK operation. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
