/*
 * Stand-in for the Firebase class com.google.firebase.iid.FirebaseInstanceId (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 * It never registers the device.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

/** The device's registration with Firebase Cloud Messaging. */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The instance id and token; always a failed task here, as nothing is registered. */
    public Task<InstanceIdResult> getInstanceId() {
        return Task.forException(new Exception("Firebase Cloud Messaging is not available"));
    }
}
