package com.belsaro.mdc.android.app;

public interface AppDataCollectionListener {

	/**
	 * Called once when the interview timeout expires. It runs on the timer's thread, not on the
	 * UI thread.
	 */
	abstract public void onDataCollectionTimeout();

	/**
	 * A message from the data collection script, to be shown to the user.
	 */
	abstract public void onDataCollectionScriptMessage(String message);

}
