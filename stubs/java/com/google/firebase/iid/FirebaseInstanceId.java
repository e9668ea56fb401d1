/*
 * Stand-in for the Firebase class com.google.firebase.iid.FirebaseInstanceId (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * The device's registration with Firebase Cloud Messaging: as on a phone with Play services, it
 * hands a token, made once per process (a new process is a new instance here).
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = "fcm-" + UUID.randomUUID();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The instance id and token; always a completed task with this instance's token. */
    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(() -> mToken);
    }
}
