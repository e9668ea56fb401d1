/*
 * Receives the repeating alarm set by AppAutoSyncProcess, writes a sync-log entry, then calls
 * syncNowHelper to notify the listener.
 */
package com.belsaro.mdc.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppAutoSyncProcessAlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppSyncLog asl = AppSyncLog.getInstance();
		asl.addSyncLog(asl.new LogSync(true, "Received alarm.", ""));
		AppAutoSyncProcess.getInstance().syncNowHelper();
	}

}
