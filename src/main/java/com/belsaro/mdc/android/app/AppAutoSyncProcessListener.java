/*
 * Callback that AppAutoSyncProcess runs each time its alarm fires.
 */
package com.belsaro.mdc.android.app;

public interface AppAutoSyncProcessListener {
	
	abstract public void onAutoSyncProcess();
	
}
