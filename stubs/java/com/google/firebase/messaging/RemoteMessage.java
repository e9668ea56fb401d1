/*
 * Stand-in for the Firebase class com.google.firebase.messaging.RemoteMessage (part of Google Play
 * services, a host program on the phone, not served here), written from its callers in this app.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A message received from Firebase Cloud Messaging. */
public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;
    private final String mMessageType;
    private final long mSentTime;

    /**
     * @param from        the sender, or "/topics/NAME" for a topic message
     * @param data        the message's key/value pairs
     * @param messageType the message type, may be null
     * @param sentTime    when it was sent, in milliseconds since the epoch
     */
    public RemoteMessage(String from, Map<String, String> data, String messageType, long sentTime) {
        mFrom = from;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
        mMessageType = messageType;
        mSentTime = sentTime;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public long getSentTime() {
        return mSentTime;
    }
}
