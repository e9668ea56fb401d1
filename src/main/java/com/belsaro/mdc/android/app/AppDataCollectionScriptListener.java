package com.belsaro.mdc.android.app;

public interface AppDataCollectionScriptListener {

	/**
	 * Called once the data collection script page has loaded, on the thread that called
	 * AppDataCollectionScript.initScript.
	 */
	abstract public void onScriptLoaded();

}
