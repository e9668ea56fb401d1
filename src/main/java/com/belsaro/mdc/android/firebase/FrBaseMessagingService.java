package com.belsaro.mdc.android.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.notification.MdcNotificationManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * Gestisce i messaggi ricevuti da Firebase Cloud Messaging.
 */
public class FrBaseMessagingService extends FirebaseMessagingService implements AppParams.ParamsKeys {

    private static final int NOTIFICATION_ID = 85764;


    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        Logger.d("FrBaseMessagingService.onTokenRefresh: " + token);
    }

    /**
     * Callend when a FCM message received.
     * @param remoteMessage
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.d("FrBaseMessagingService.onMessageReceived: " + toString(remoteMessage));
        Logger.flushRemote();
        if ( isATopicMessage(remoteMessage) ) {
            // Topic message
            sendTopicBroadcast(remoteMessage.getFrom(), remoteMessage.getData());
        } else {
            // Push notification
            int idq = -1;
            boolean playNotificationSound = false;
            boolean sync = true;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String strMessage = StringUtils.trim(remoteMessage.getData().get("displaymessage"));
            String strMessage2 = StringUtils.trim(remoteMessage.getData().get("title"));
            try {
                // Fall back to the title when no display message is set
                if (strMessage.isEmpty()) {
                    strMessage = strMessage2;
                }
            } catch (Exception e) {
            }
            // The message content is not logged: it may carry server credentials
            Logger.d("Notification onMessageReceived.");
            // Check if the receive message is a plain message or a Json message
            try {
                NotificationMessage msg = new Gson().fromJson(strMessage, NotificationMessage.class);
                if ( msg != null) {
                    // Json message
                    String text = StringUtils.trim(msg.getText());
                    idq = msg.getAppbar_idq();
                    playNotificationSound = msg.isPlay_notification_sound();
                    sync = msg.isSync();
                    // Update configuration
                    String serverurl = StringUtils.trim(msg.getServerurl());
                    if (!serverurl.isEmpty()) {
                        AppParams.getInstance().setValue("serverurl", serverurl);
                    }
                    String serveruser = StringUtils.trim(msg.getServeruser());
                    if (!serveruser.isEmpty()) {
                        AppParams.getInstance().setValue("serveruser", serveruser);
                    }
                    String serverpwd = StringUtils.trim(msg.getServerpwd());
                    if (!serverpwd.isEmpty()) {
                        AppParams.getInstance().setValue("serverpwd", serverpwd);
                    }
                    String serverarea = StringUtils.trim(msg.getServerarea());
                    if (!serverarea.isEmpty()) {
                        AppParams.getInstance().setValue("serverarea", serverarea);
                    }
                    String serveridagente = StringUtils.trim(msg.getServeridagente());
                    if (!serveridagente.isEmpty()) {
                        AppParams.getInstance().setValue("serveridagente", serveridagente);
                    }
                    strMessage = text;
                } else {
                    // Plain message
                    strMessage = "";
                }
            } catch (Exception e) {
                Logger.d("Notification plain message received.");
            }
            // Update message with last update time
            if (strMessage.equals("")) {
                strMessage = getString(R.string.msgLastUpdateNotification) + " " + sdf.format(new Date());
            }
            // If the EventBus has any subscriber for PushNotificationEvent display the notification here,
            // otherwise it is displayed by onEvent(NoSubscriberEvent e)
            if ( hasSubscriberForPushNotificationMessage() ) {
                showNotification(strMessage, playNotificationSound);
            }
            // Send a broadcast message for PushNotificationEvent, if the EventBus has any subscriber
            // the onEvent(PushNotificationEvent event) or onEvent(NoSubscriberEvent event) method will be
            // called with the received message
            sendPushNotificationBroadcast(strMessage, idq, sync, playNotificationSound);
        }
    }


    /**
     * Ritorna la rappresentazione in stringa della RemoteMessage.
     * @param remoteMessage
     * @return String
     */
    private String toString(RemoteMessage remoteMessage) {
        StringBuilder sbLog = new StringBuilder();
        if ( remoteMessage != null ) {
            sbLog.append("\n\t\tRemoteMessage");
            sbLog.append("\n\t\t\tfrom: " + remoteMessage.getFrom());
            sbLog.append("\n\t\t\ttype: " + remoteMessage.getMessageType());
            sbLog.append("\n\t\t\tsentTime: " + remoteMessage.getSentTime());
            if ( remoteMessage.getData() != null ) {
                // Only the keys are logged: the values may carry server credentials
                for (String key : remoteMessage.getData().keySet()) {
                    sbLog.append("\n\t\t\tdata [" + key + "]");
                }
            }
        }
        return sbLog.toString();
    }


    /**
     * Based on the remoteMessage.getFrom() return true if the message is sended to a Topic,
     *
     * @param remoteMessage
     * @return
     */
    private boolean isATopicMessage(RemoteMessage remoteMessage) {
        // Check the FROM info for see if it's a topic
        return ((remoteMessage != null) && StringUtils.trim(remoteMessage.getFrom()).startsWith("/topics/"));
    }


    /**
     * Mostra una notifica a schermo
     *
     * @param message: Messaggio da stampare sulla notifica
     * @param reproduceSound: se true riproduce il suono di allerta
     */
    private void showNotification(String message, boolean reproduceSound) {
        // Create the notification
        // La notifica andrà in notification e è anche uno storico
        MdcNotificationManager.MdcNotificationBuilder builder = MdcNotificationManager.MdcNotificationBuilder.create(this, NOTIFICATION_ID, MdcNotificationManager.NotificationType.SERVER);
        builder
                .setSmallIcon(R.drawable.notification_icon_mdc)
                .setContentTitle(getString(R.string.appName))
                .setContentText(message)
                .setStore(true)
                .setBringAppToFront(true)
                .setPlaySound(reproduceSound);
        // Show the notification
        MdcNotificationManager.getInstance().showNotification(builder.build());
    }


    /**
     * Ritorna true se la EventBus ha in ascolto qualche oggetto per PushNotificationEvent.
     * @return boolean
     */
    private boolean hasSubscriberForPushNotificationMessage() {
        return EventBus.getDefault().hasSubscriberForEvent(PushNotificationEvent.class);
    }


    /**
     * Invia un eventBus per informare i listener che è arrivato un
     * notifica push dal server
     *
     * @param message: Messaggio
     * @param idq: Id del questionario da selezionare
     * @param toSync: Indica se chiedere una sicronizzazione
     * @param playNotificationSound: riproduci il suono
     */
    private void sendPushNotificationBroadcast(String message, int idq, boolean toSync, boolean playNotificationSound) {
        PushNotificationEvent event = new PushNotificationEvent(message, idq, toSync, playNotificationSound);
        EventBus.getDefault().post(event);
    }




    /**
     * Send a broadcast message about the topic and its data
     *
     * @param topic
     * @param data
     */
    private void sendTopicBroadcast(String topic, Map<String, String> data) {
        EventBus.getDefault().post(new MessageTopicEvent(topic, data));
    }



    @Subscribe
    public void onEvent(NoSubscriberEvent e) {
        if ( e.originalEvent.getClass() == PushNotificationEvent.class ) {
            PushNotificationEvent event = (PushNotificationEvent) e.originalEvent;
            if ( event != null ) {
                // Show the message
                if (event.getIdq() > 0) {
                    // Store the questionnaire id requested by the notification
                    AppParams.getInstance().setValue("notificationappbaridqrequired", event.getIdq());
                }
                showNotification(event.getMessage(), event.isPlaySound());
                // Set sync on resume configurantion params to true
                if ( event.isSync() ) {
                    AppParams.getInstance().setValue("synconresume", true);
                }
            }
        }
    }




    /**
     * This class contains the json structure of a received push message:
     * 		 String text;
     *       int appbar_idq;
     *       boolean play_notification_sound;
     *       boolean sync;
     *       String serverurl;
     *       String serveruser;
     *       String serverpwd;
     *       String serverarea;
     *       String serveridagente;
     */
    private class NotificationMessage implements Serializable {
        private String text = "";
        private int appbar_idq = 0;
        private boolean play_notification_sound = false;
        private boolean sync = false;
        private String serverurl = "";
        private String serveruser = "";
        private String serverpwd = "";
        private String serverarea = "";
        private String serveridagente = "";

        public NotificationMessage(String text, int appbar_idq, boolean play_notification_sound, boolean sync) {
            this.text = text;
            this.appbar_idq = appbar_idq;
            this.play_notification_sound = play_notification_sound;
            this.sync = sync;
        }

        public String getText() {
            return text;
        }

        public int getAppbar_idq() {
            return appbar_idq;
        }

        public boolean isPlay_notification_sound() {
            return play_notification_sound;
        }

        public boolean isSync() {
            return sync;
        }

        public String getServerurl() {
            return serverurl;
        }

        public String getServeruser() {
            return serveruser;
        }

        public String getServerpwd() {
            return serverpwd;
        }

        public String getServerarea() {
            return serverarea;
        }

        public String getServeridagente() {
            return serveridagente;
        }


    }
}
