/*
 * Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessaging (part of Google
 * Play services, a host program on the phone, not served here), written from its callers in this
 * app. It sends nothing.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Topic subscriptions of this device. They are only kept here: nothing is sent to Firebase, so
 * no topic message ever arrives.
 */
public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> mTopics = Collections.synchronizedSet(new HashSet<>());

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        mTopics.add(topic);
        return Task.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
        return Task.forResult(null);
    }
}
