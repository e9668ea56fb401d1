/*
 * Schedules periodic auto sync with AlarmManager. startSyncProcess reads synctype and
 * syncinterval, cancels any earlier alarm, stores the listener and, for a positive interval, sets
 * a repeating alarm aimed at AppAutoSyncProcessAlarmBroadcastReceiver. That receiver calls
 * syncNowHelper, which logs the event and notifies the listener. stopSyncProcess clears the
 * listener and cancels the alarm by rebuilding an equal PendingIntent.
 */
package com.belsaro.mdc.android.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belsaro.mdc.android.log.Logger;

public class AppAutoSyncProcess implements AppParams.ParamsKeys {
	
	private static AppAutoSyncProcess me = null;
	private AppAutoSyncProcessListener mAspl = null;
	
	private AppAutoSyncProcess() {
		_init(true);
	}
	
	private void _init(boolean created) {
		Logger.d("AutoSyncProcess - "+(created?"Created":"Initialized")+" succesfuly.");
	}
	
	public static AppAutoSyncProcess getInstance() {
		if(me==null) me = new AppAutoSyncProcess();
		return me;
	}


	public void stopSyncProcess() {
		mAspl = null;
		Context context = App.getInstance();
		Logger.d("AutoSyncProcess - Stopping.");
		Intent intent = new Intent(context, AppAutoSyncProcessAlarmBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public void startSyncProcess(AppAutoSyncProcessListener aspl) {
		// Periodically sync data if we are in auto sync mode.
		int syncType = AppParams.getInstance().getIntValue("synctype");
		int syncInterval = AppParams.getInstance().getIntValue("syncinterval");
		int syncInvervalSeconds = 0;
		// Only sync types 1 and 2 schedule anything. Any other type gives 0 seconds, which stops
		// sync without restarting it.
		if(syncType==1 || syncType==2) {
			syncInvervalSeconds = syncInterval;
		}		
		startSyncProcess(aspl, syncInvervalSeconds);
	}	
	
	private void startSyncProcess(AppAutoSyncProcessListener aspl, int syncInvervalSeconds) {
		// Cancelling first means a restart never leaves two alarms. mAspl is assigned afterwards
		// because stopSyncProcess clears it.
		stopSyncProcess();
		mAspl = aspl;
		if(syncInvervalSeconds>0) {
			Context context = App.getInstance();
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AppAutoSyncProcessAlarmBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			// The first run is one interval from now and then every interval after that. For
			// example, 300 seconds gives 300000 ms.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (syncInvervalSeconds*1000), syncInvervalSeconds*1000, pendingIntent);
			Logger.d("AutoSyncProcess - Scheduled: "+syncInvervalSeconds);
		} else {
			Logger.d("AutoSyncProcess - not started (Sync interval is 0).");
		}
	}

	void syncNowHelper() {
		AppSyncLog asl = AppSyncLog.getInstance();
		asl.addSyncLog(asl.new LogSync(true, "Auto syncnow.", ""));
		try {
			// The log entry is written even when no listener is registered. Exceptions thrown by
			// the listener are ignored.
			if(mAspl==null) return;
		} catch (Exception e) {
			Logger.e(e);
			return;
		}
		try { mAspl.onAutoSyncProcess(); } catch (Exception e) {}
	}
	
}
