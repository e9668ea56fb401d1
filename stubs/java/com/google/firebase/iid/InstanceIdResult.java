/*
 * Stand-in for the Firebase interface com.google.firebase.iid.InstanceIdResult (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.firebase.iid;

/** The device's Firebase instance id and its messaging token. */
public interface InstanceIdResult {

    /** The token a server uses to send messages to this device. */
    String getToken();
}
