/*
 * Stand-in for the Firebase class com.google.firebase.messaging.FirebaseMessagingService (part of
 * Google Play services, a host program on the phone, not served here), written from its callers
 * in this app. With no Firebase on the device, nothing ever delivers to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that receives Firebase Cloud Messaging tokens and messages. */
public abstract class FirebaseMessagingService extends Service {

    /** Called with a new registration token. */
    public void onNewToken(String token) {
    }

    /** Called with each received message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
