/*
 * Builds Android notifications through a fluent builder, then posts, cancels and optionally
 * records them. A caller creates an MdcNotificationBuilder with an id and a NotificationType,
 * chains setters, and calls build(), which wraps the NotificationCompat result together with the
 * builder itself in an MdcNotification. showNotification then posts it under the builder's id,
 * beeps for low-priority notifications that ask for sound, and writes the content text to the
 * notification history when storing is requested. The type fixes the priority and, on Android O
 * and later, the channel the notification is posted to.
 */
package com.belsaro.mdc.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.NotificationHistory;
import com.belsaro.mdc.android.sound.BeepManager;

import java.util.Date;

public class MdcNotificationManager {

	private static MdcNotificationManager me = null;

	private MdcNotificationManager() { }

	/**
	 * Lazily creates the single shared instance on first call; the instance keeps no state of its
	 * own, so each method takes what it needs from its arguments.
	 */
	public static MdcNotificationManager getInstance() {
		if (me == null) {
			me = new MdcNotificationManager();
		}
		return me;
	}

	/**
	 * Each type picks the notification's priority (ALARM_BUTTON and SERVER are high, the rest low)
	 * and, on Android O and later, its channel id and channel settings.
	 */
	public enum NotificationType {
		SERVER,
		LOCATION_SERVICE,
		BEACON_MONITOR,
		BEACON_ALARM_MONITOR,
		ALARM_BUTTON
	}

	public MdcNotification showNotification(MdcNotification notification) {
		// Show
		Context ctx = notification.getBuilder().getContext();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
		// Posting with an id that is already shown replaces that notification, so the builder's id
		// decides whether this updates an existing one or adds another.
		notificationManager.notify(notification.getBuilder().getNotificationId(), notification.getNotification());

		// Beep
		if (notification.getBuilder().getmPriority() == MdcNotification.PRIORITY_LOW && notification.getBuilder().isPlaySound()) {
			// Sound is played here only for low-priority notifications whose play-sound flag is
			// set; high-priority ones never beep from this method, whatever the flag.
			new BeepManager(ctx).beep(BeepManager.BeepType.NOTIFICATION);
		}

		// Store in DB
		if (notification.getBuilder().isStore()) {
			// Only the content text is recorded, not the title; the notification has already been
			// posted at this point, and a failed write is caught inside writeNotification.
			writeNotification(notification.getBuilder().getContentText());
		}

		Logger.d("MdcNotification.showNotification: " + notification);

		// Returns the same object, so callers can keep it and later cancel by its builder's id.
		return notification;
	}

	public void cancelNotification(Context context, int notificationId) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// The id must be the one passed to MdcNotificationBuilder.create for that notification to
		// be removed.
		notificationManager.cancel(notificationId);

		Logger.d("MdcNotification.cancelNotification: " + notificationId);
	}

	public void cancelAll(Context context) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// Removes every notification this app has posted, not only those built through this class.
		notificationManager.cancelAll();
	}
	private void writeNotification(String message) {
		try {
			Date date = new Date();
			// The timestamp is the date string followed directly by the time string, with no
			// separator added here, both taken from the same moment.
			String dateTime = AppDateTime.convertDateToString(date, 7) + AppDateTime.convertTimeToString(date, 22);
			// All fields except the timestamp and the message are left empty.
			NotificationHistory record = new NotificationHistory("", "", "", "", "", dateTime, message);
			AppDb.getInstance().getDAOFactory().getDAONotificationHistory().insertRecord(record, false);
		} catch (Exception e) {
			// Any failure while saving is logged and swallowed, so showNotification never fails
			// because of the history write.
			Logger.e(e);
		}
	}

	/********************************
	 * BUILDER
	 *******************************/
	public static class MdcNotificationBuilder {

		/**
		 * Used to build the launch intent and the PendingIntent, and read by showNotification to
		 * post the notification and play the beep.
		 */
		private Context  mContext = null;
		private int mNotificationId = 0;
		private NotificationType mNotificationType = null;
		private NotificationCompat.Builder mBuilder = null;
		/**
		 * Remembered only so build() can reuse it as the icon of the wearable action; stays 0 if
		 * setSmallIcon is never called.
		 */
		private int mSmallIconRedId = 0;
		private String mContentTitle = "";
		private String mContentText = "";
		private Intent mNotificationIntent = null;
		/**
		 * Read by showNotification rather than baked into the Notification, so calling setStore or
		 * setPlaySound after build() still changes what showNotification does.
		 */
		private boolean mStore = false;
		private boolean mPlaySound = false;
		/**
		 * App-level priority, PRIORITY_LOW or PRIORITY_HIGHT, fixed by the type in the
		 * constructor; no setter changes it.
		 */
		private int mPriority = MdcNotification.PRIORITY_LOW;


		/**
		 * Order matters: the priority must be known before the channel is created because it sets
		 * the channel importance, and the channel id must exist before the compat builder is made.
		 * Example: SERVER gives PRIORITY_HIGHT (1), channel "mdc_channel_server" with
		 * IMPORTANCE_HIGH, and compat priority PRIORITY_HIGH.
		 */
		private MdcNotificationBuilder(Context context, int notificationId, NotificationType notificationType) {

			mContext = context;
			mNotificationId = notificationId;
			mNotificationType = notificationType;

			mPriority = MdcNotification.PRIORITY_LOW;

			// Set priority
			if (notificationType == NotificationType.ALARM_BUTTON || notificationType == NotificationType.SERVER) {
				mPriority = MdcNotification.PRIORITY_HIGHT;
			}

			// Setup channel
			String channelId = "";
			// Below Android O channelId stays empty; NotificationCompat ignores the channel id
			// there, and the setPriority call below decides the priority instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				channelId = createNotificationChannel(context, notificationType, mPriority);
			}

			// Setup builder
			mBuilder = new NotificationCompat.Builder(context, channelId);
			// Notifications dismiss themselves when tapped unless setOngoing(true) later switches
			// this off.
			mBuilder.setAutoCancel(true);

			// Setup priority (pre-O counterpart of the channel importance)
			mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
			if (mPriority == MdcNotification.PRIORITY_HIGHT) mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

			// Setup intent
			mNotificationIntent = new Intent();
		}

		public static MdcNotificationBuilder create(Context context, int notificationId, NotificationType notificationType) {
			return new MdcNotificationBuilder(context, notificationId, notificationType);
		}

		public MdcNotificationBuilder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public MdcNotificationBuilder setContentTitle(String contentTitle) {
			// The title is also stored because build() uses it as the label of the wearable
			// action.
			mContentTitle = contentTitle;
			mBuilder.setContentTitle(contentTitle);
			return this;
		}

		public MdcNotificationBuilder setContentText(String contentText) {
			// The big-text style lets long text expand instead of being cut short; the stored copy
			// is what showNotification writes to the history.
			mContentText = contentText;
			mBuilder.setContentText(contentText);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
			return this;
		}

		public MdcNotificationBuilder setSmallIcon(int smallIconResId) {
			this.mSmallIconRedId = smallIconResId;
			mBuilder.setSmallIcon(smallIconResId);
			return this;
		}

		public MdcNotificationBuilder setOngoing(boolean ongoing) {
			// An ongoing notification is not swiped away, and auto-cancel is turned off with it so
			// a tap does not remove it either; passing false restores auto-cancel.
			mBuilder.setOngoing(ongoing);
			mBuilder.setAutoCancel(!ongoing);
			return this;
		}

		public MdcNotificationBuilder setSubText(String subText) {
			mBuilder.setSubText(subText);
			return this;
		}

		/**
		 * Only the last call counts, because build() wraps whatever intent is held at that moment;
		 * false resets it to an empty Intent with no target.
		 */
		public MdcNotificationBuilder setBringAppToFront(boolean bringAppToFront) {
			if (bringAppToFront) {

				mNotificationIntent = new Intent(mContext, FrmStartSplash.class);
				// Starts the splash activity the way the launcher would; FLAG_ACTIVITY_NEW_TASK is
				// needed because the PendingIntent starts it from outside any activity.
				mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mNotificationIntent.setAction(Intent.ACTION_MAIN);
				mNotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mNotificationIntent.putExtra("FROM_NOTIFICATION: ", true);

			} else {
				mNotificationIntent = new Intent();
			}
			return this;
		}

		public MdcNotificationBuilder setStore(boolean store) {
			mStore = store;
			return this;
		}

		public MdcNotificationBuilder setPlaySound(boolean playSound) {
			mPlaySound = playSound;
			return this;
		}

		public MdcNotificationBuilder setProgress(int mMax, int mProgress, boolean mIndeterminate) {
			mBuilder.setProgress(mMax, mProgress, mIndeterminate);
			return this;
		}

		public MdcNotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
			mBuilder.addAction(icon, title, intent);
			return this;
		}

		public MdcNotificationBuilder clearActions() {
			// Empties the compat builder's action list directly, dropping every action added
			// through addAction so far.
			mBuilder.mActions.clear();
			return this;
		}

		/**
		 * The returned MdcNotification keeps this builder, so showNotification reads the id,
		 * priority, sound and store flags from it rather than from the Notification.
		 */
		public MdcNotification build() {

			// Set Intent
			PendingIntent intent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, mNotificationIntent, 0);
			// The PendingIntent uses request code 0 and no flags and wraps the intent left by
			// setBringAppToFront; it is fired when the notification is tapped.
			mBuilder.setContentIntent(intent);

			// Add action for wearable
			try {
				// The wearable action reuses the small icon and title and fires the same
				// PendingIntent as a tap; if building it throws, the error is logged and the
				// notification is still built without it.
				NotificationCompat.Action.Builder wearableActionBuilder = new NotificationCompat.Action.Builder(mSmallIconRedId, mContentTitle, intent);
				NotificationCompat.Action actionWearable = wearableActionBuilder.build();
				NotificationCompat.WearableExtender wearableOptions = new NotificationCompat.WearableExtender().addAction(actionWearable);
				mBuilder.extend(wearableOptions);

			} catch (Exception e) {
				Logger.e(e);
			}

			Notification notification = mBuilder.build();
			return new MdcNotification(this, notification);
		}

		/**
		 * Private, yet readable by the enclosing manager, which takes the Context from here to
		 * post the notification and beep.
		 */
		private Context getContext() {
			return mContext;
		}

		public int getmPriority() {
			return mPriority;
		}

		public int getNotificationId() {
			return mNotificationId;
		}

		public String getContentTitle() {
			return mContentTitle;
		}

		public String getContentText() {
			return mContentText;
		}

		public boolean isPlaySound() {
			return mPlaySound;
		}

		public boolean isStore() {
			return mStore;
		}

		@Override
		public String toString() {
			return "MdcNotificationBuilder{" +
					"mContext=" + mContext +
					", mNotificationId=" + mNotificationId +
					", mNotificationType=" + mNotificationType +
					", mBuilder=" + mBuilder +
					", mSmallIconRedId=" + mSmallIconRedId +
					", mContentTitle='" + mContentTitle + '\'' +
					", mContentText='" + mContentText + '\'' +
					", mNotificationIntent=" + mNotificationIntent +
					", mStore=" + mStore +
					", mPlaySound=" + mPlaySound +
					", mPriority=" + mPriority +
					'}';
		}

		@RequiresApi(api = Build.VERSION_CODES.O)
		private String createNotificationChannel(Context context, NotificationType notificationType, int priority) {

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			String channelId = "";
			String title = "";
			NotificationChannel channel = null;

			// Maps the app priority to channel importance: PRIORITY_HIGHT gives IMPORTANCE_HIGH,
			// anything else IMPORTANCE_LOW.
			int importance = priority == MdcNotification.PRIORITY_HIGHT ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;

			// Each type has a fixed channel id; the three monitoring types get no badge and no
			// lights, while ALARM_BUTTON and SERVER show a badge and lights. Because the ids are
			// fixed and the system keeps a channel once created, changing importance or lights
			// here does not alter a channel that already exists on a device.
			switch (notificationType) {
			case LOCATION_SERVICE:
				channelId = "mdc_channel_foreground_location_service";
				title = context.getResources().getString(R.string.notificationChannelLocationDescription);

				// Configure the notification channel.
				channel = new NotificationChannel(channelId, title, importance);
				channel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(false);
				channel.enableLights(false);
				break;

			case BEACON_MONITOR:
				channelId = "mdc_channel_foreground_beacon_service";
				title = context.getResources().getString(R.string.notificationChannelBeaconMonitorDescription);

				// Configure the notification channel.
				channel = new NotificationChannel(channelId, title, importance);
				channel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(false);
				channel.enableLights(false);
				break;

			case BEACON_ALARM_MONITOR:
				channelId = "mdc_channel_foreground_alarm_button_monitor_service";
				title = context.getResources().getString(R.string.notificationChannelAlarmButtonMonitorDescription);

				// Configure the notification channel.
				channel = new NotificationChannel(channelId, title, importance);
				channel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(false);
				channel.enableLights(false);
				break;

			case ALARM_BUTTON:
				channelId = "mdc_channel_foreground_alarm_button_service";
				title = context.getResources().getString(R.string.notificationChannelAlarmButtonDescription);

				// Configure the notification channel.
				channel = new NotificationChannel(channelId, title, importance);
				channel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(true);
				channel.enableLights(true);
				break;

			case SERVER:
				channelId = "mdc_channel_server";
				title = context.getResources().getString(R.string.notificationChannelServerDescription);

				// Configure the notification channel.
				channel = new NotificationChannel(channelId, title, importance);
				channel.setLightColor(AppGuiCustomization.getInstance().getPrimaryColor());
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(true);
				channel.enableLights(true);
				break;
			}

			// If the system service is unavailable the channel is not registered, but its id is
			// still returned and used by the compat builder.
			if (mNotificationManager != null) {
				mNotificationManager.createNotificationChannel(channel);
			}

			return channelId;
		}
	}


	/********************************
	 * NOTIFICATION
	 *******************************/
	public static class MdcNotification {

		/**
		 * App-level priority values kept apart from NotificationCompat's constants; the builder
		 * maps them to both a compat priority and a channel importance.
		 */
		public static final int PRIORITY_LOW  = -1;
		public static final int PRIORITY_HIGHT = 1;

		private MdcNotificationBuilder mMdcBuilder = null;
		private Notification mNotification = null;

		/**
		 * Only build() creates instances, pairing the built Notification with the builder that
		 * made it.
		 */
		private MdcNotification(MdcNotificationBuilder mdcBuilder, Notification notification) {
			mMdcBuilder = mdcBuilder;
			mNotification = notification;
		}

		public MdcNotificationBuilder getBuilder() {
			return mMdcBuilder;
		}

		public Notification getNotification() {
			return mNotification;
		}

		@Override
		public String toString() {
			return "MdcNotification{" +
					"mMdcBuilder=" + mMdcBuilder +
					", mNotification=" + mNotification +
					'}';
		}
	}
}
