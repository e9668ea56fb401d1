/*
 * Checks the notification history screen against notifications the test stores itself. Three
 * messages are shown and stored about a second apart, and the list is expected newest first. One
 * row is deleted with a swipe and its delete button, and reopening the screen shows the change was
 * kept. The menu's Delete then empties the list after confirmation, which hides the list view.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.notification.MdcNotificationManager.MdcNotificationBuilder;
import com.belsaro.mdc.host.Driver;

import org.junit.Test;

import java.util.Arrays;

/** Drawer: Notification history lists the stored notifications; swipe-delete; delete all. */
public class NotificationHistoryTest extends AppTest {

    @Test
    public void listSwipeDeleteDeleteAll() throws Exception {
        try (Driver d = new Driver()) {
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH");
            d.click("Skip");
            for (String m : Arrays.asList("Visit Rossi at 10:00", "New lookup tables", "Zone changed")) {
                notify(d, m); // as a push message is shown and kept (FrBaseMessagingService.showNotification)
                d.waitMs(1100); // one row per second: dttime is the key
            }

            d.drawer("Notification history");
            assertEquals(FrmNotificationHistory.class, d.foreground().getClass());
            // Newest first: the reverse of the order in which the messages were sent.
            assertEquals(Arrays.asList("Zone changed", "New lookup tables", "Visit Rossi at 10:00"), all(d, "message"));

            View row = d.foreground().findViewById(R.id.swipe);
            // Child 1 of the swipe row is the layer that slides; its translation shows whether the
            // swipe took effect.
            View surface = ((ViewGroup) row).getChildAt(1);
            swipeLeft(d.foreground(), row);
            d.settle();
            assertTrue("the row slides aside", surface.getTranslationX() < 0);
            d.click("btnDelete");
            assertEquals(Arrays.asList("New lookup tables", "Visit Rossi at 10:00"), all(d, "message"));

            // Leaving and reopening reads the rows again, so the deletion must have been saved,
            // not just removed from the list on screen.
            d.back();
            d.drawer("Notification history"); // read again from the table
            assertEquals(Arrays.asList("New lookup tables", "Visit Rossi at 10:00"), all(d, "message"));

            d.menu("Delete");
            assertEquals("Do you want to delete all notifications?", Driver.dialogContent(d.lastDialog()));
            d.click("OK");
            assertTrue(all(d, "message").isEmpty());
            // With no rows left the list view is not shown at all.
            assertFalse(d.foreground().findViewById(R.id.listview).isShown());
        }
    }

    /**
     * Builds the notification the way push messages are built, with storing turned on so it is
     * kept for the history list; the same id is used every time.
     */
    private static void notify(Driver d, String text) {
        MdcNotificationManager.getInstance().showNotification(MdcNotificationBuilder
                .create(d.foreground(), 85764, MdcNotificationManager.NotificationType.SERVER)
                .setSmallIcon(R.drawable.notification_icon_mdc).setContentTitle(d.foreground().getString(R.string.appName))
                .setContentText(text).setStore(true).setBringAppToFront(true).build());
    }

    /** A finger dragged from right to left across the view. */
    private static void swipeLeft(Activity a, View v) {
        // Coordinates are taken in the window because the events go to the decor view, so the
        // screen's own touch handling decides which child gets them.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The finger moves from 90% to 10% of the row width at its middle height; for a row at x 0
        // that is 360 wide, it goes from 324 to 36.
        float y = at[1] + v.getHeight() / 2f, from = at[0] + v.getWidth() * 0.9f, to = at[0] + v.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        View w = a.getWindow().getDecorView();
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves, 10 ms apart, in equal steps of a fifth of the distance; in that example x
        // goes 266.4, 208.8, 151.2, 93.6 and 36.
        for (int i = 1; i <= 5; i++) {
            w.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        // The finger lifts 60 ms after the down event, at the end point.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
    }
}
