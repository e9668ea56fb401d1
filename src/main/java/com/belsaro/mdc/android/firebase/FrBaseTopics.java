package com.belsaro.mdc.android.firebase;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belsaro.mdc.android.log.Logger;

/**
 * Classe che gestisce la lista dei Topic da sottoscivere sul server.
 */
public class FrBaseTopics {

    public final static String TAG = "FrBaseTopics";

    // Get the ability to send a request to a group of registered devices without knowing what they are.
    public final static String TOPIC_LOCATION_TRACKER_30_SECS = "mdcLocationTracker-30";
    public final static String TOPIC_BEACON_LOCATION_ALARM_30_SECS = "mdcBeaconLocationAlarm-30";
    public final static String TOPIC_INTERVAL_30_SECS = "interval-30";
    public final static String TOPIC_INTERVAL_1_MINUTE = "interval-60";
    public final static String TOPIC_INTERVAL_5_MINUTES = "interval-300";


    //Unico per l'applicativo
    private static FrBaseTopics me;

    /**
     * Istanzia un oggetto FrBaseTopics
     */
    private FrBaseTopics(){}


    /**
     * Ritorna l'instanza di FrBaseTopics.
     *
     * @return FrBaseTopics
     * */
    public static FrBaseTopics getInstance() {
        if (me == null) {
            me = new FrBaseTopics();
        }
        return me;
    }


    /**
     * Sottoscrive il device a un topic
     *
     * @param topic: topic da sottoscrivere
     */
    public void subscribeToTopic(String topic) {
        Logger.d(TAG, "subscribeToTopic: " + topic);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }


    /**
     * Desottoscrive il device a un topic
     *
     * @param topic: topic da desottoscrivere
     */
    public void unsubscribeFromTopic(String topic) {
        Logger.d(TAG, "unsubscribeFromTopic: " + topic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }


    /**
     * Desottoscrive il device dall topic registrati
     */
    public void unsuscribeFromAll() {
       unsubscribeFromTopic(TOPIC_BEACON_LOCATION_ALARM_30_SECS);
       unsubscribeFromTopic(TOPIC_LOCATION_TRACKER_30_SECS);
       unsubscribeFromTopic(TOPIC_INTERVAL_30_SECS);
       unsubscribeFromTopic(TOPIC_INTERVAL_1_MINUTE);
       unsubscribeFromTopic(TOPIC_INTERVAL_5_MINUTES);
    }
}
