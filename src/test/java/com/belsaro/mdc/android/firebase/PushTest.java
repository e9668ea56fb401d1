/*
 * Follows one push flow on a newly activated app. It first waits for the Firebase token written by
 * the registration thread to reach the sync server and for the user to be recorded as registered.
 * It then hands a data message straight to the messaging service. Finally it checks the
 * notification, the history row and the questionnaire download the message asks for. Each wait
 * polls in half-second steps with a bounded count, so a missing result fails the test with the
 * driver's report instead of hanging.
 */
package com.belsaro.mdc.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.model.NotificationHistory;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Push: the registration thread App starts hands the Firebase token to the sync stand-in
 * (CMD_CM_REGISTER, pushtokens/USER.txt); a message delivered to FrBaseMessagingService becomes a
 * notification, a row of the notification history, and the sync it asks for.
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class PushTest {

    /**
     * Kept in a field so close() can shut the driver even when an assertion fails midway.
     */
    private Driver d;

    @After
    public void close() {
        // Null when the test failed before the driver was built.
        if (d != null) d.close();
    }

    @Test
    public void tokenReachesServerAndMessageShowsNotificationStoresItAndSyncs() throws Exception {
        d = new Driver();
        String url = d.startServers();
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip");
        Path token = d.server().getDataDir().resolve("pushtokens/demo.txt");
        // Polls up to 60 times at 500 ms, about 30 seconds, because the token file is written by a
        // background registration thread.
        for (int i = 0; i < 60 && !Files.exists(token); i++) d.waitMs(500);
        assertTrue("no push token at the server\n" + d.report(), Files.exists(token));
        String registered = AppParams.getInstance().getStringValue("cmregisterid");
        assertTrue(registered, registered.startsWith("fcm-"));
        // The server's file must carry the same token the app stored under cmregisterid.
        assertTrue(Files.readString(token), Files.readString(token).contains("token = " + registered));
        // cmregisteredforuser is polled on its own for up to 20 rounds of 500 ms, about 10
        // seconds, since it is set separately from the token.
        for (int i = 0; i < 20 && !"demo".equals(AppParams.getInstance().getStringValue("cmregisteredforuser")); i++) d.waitMs(500);
        assertEquals("demo", AppParams.getInstance().getStringValue("cmregisteredforuser"));

        // topic subscription goes through the stand-in without error
        FrBaseTopics.getInstance().subscribeToTopic(FrBaseTopics.TOPIC_INTERVAL_1_MINUTE);

        // Zero questionnaires here lets the later count show that the push's sync did the
        // download.
        assertEquals("nothing synced before the push", 0, AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCount());
        // The service is built and created through Robolectric, so onMessageReceived is called
        // directly instead of through a Firebase delivery.
        FrBaseMessagingService service = Robolectric.buildService(FrBaseMessagingService.class).create().get();
        // The displaymessage value is JSON: its text becomes the notification's content and the
        // history message, and "sync": true asks for a synchronization.
        service.onMessageReceived(new RemoteMessage("1234567890",
                Map.of("displaymessage", "{\"text\":\"New orders\",\"sync\":true}"), null, System.currentTimeMillis()));
        d.settle();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the single message.
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New orders", shadowOf(shown.get(0)).getContentText().toString());
        java.util.Vector<?> rows = AppDb.getInstance().getDAOFactory().getDAONotificationHistory().getRecord();
        assertEquals(1, rows.size());
        assertEquals("New orders", ((NotificationHistory) rows.get(0)).getMessage());

        // the sync the message asks for brings the questionnaires down
        for (int i = 0; i < 60 && AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCount() == 0; i++) d.waitMs(500);
        // The download must bring all five of the server's questionnaires, polled for up to 30
        // seconds.
        assertEquals("the push's sync\n" + d.report(), 5, AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCount());
        // Destroys the service created above so it does not outlive the test.
        service.onDestroy();
    }
}
