/*
 * Lets page scripts write log lines tagged with the current questionnaire's id, filtered by levels
 * set for that questionnaire. The constructor reads the questionnaire id and its JS debug flag,
 * then looks up a local and a remote level in two JSON specs from the app params. Each level keeps
 * its default of 0 when no entry matches or reading fails. println(message) always logs and, with
 * debug on, adds the text to the script log list; println(level, message) checks the level against
 * both thresholds first.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.AppLogLevel;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;

public class JSMLog extends AJSM {

	//
	// Variables
	//
	private int mIdq = 0;
	/**
	 * Turned on by the questionnaire's JS debug flag; without it, no message reaches the script
	 * log list in AppDataCollectionScript.
	 */
	private boolean mLocalDebugViewEnabled = false;
	private int mAppLocalLogLevel = 0;
	private int mAppRemoteLogLevel = 0;
	
	//
	// Constructors
	//
	public JSMLog(FrmMdcApp activity, JSMEventListener listener) {
		super(activity, listener);

		try {
			
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			// With no current questionnaire this throws, the outer catch swallows it, and every
			// field keeps its default.
			mIdq = appDataCollection.getCurrentQuestionnaire().getIdq();
			mLocalDebugViewEnabled = appDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isJsDebug();

			//Get app params
			AppParams appParams = AppParams.getInstance();
			String appLocalLogSpecs = appParams.getStringValue("applocallogspecs");
			String appRemoteLogSpecs = appParams.getStringValue("appremotelogspecs");

			// Parse into objects
			Gson gson = new Gson();
			try {
				// The first entry whose idq equals mIdq wins, and later duplicates are skipped. A
				// null or malformed spec makes the parse or the loop throw, so the level stays 0.
				AppLogLevel[] appLocalLogLevel = gson.fromJson(appLocalLogSpecs, AppLogLevel[].class);
				for (AppLogLevel appLog : appLocalLogLevel) {
					if (appLog.getIdq() == mIdq){
						mAppLocalLogLevel = appLog.getLogLevel();
						break;
					}
				}
			} catch (Exception e) {
				Logger.d("Inexistent or unable to read JS local log specs");
			}
			
			try {
				// Parsed in its own try, so a bad remote spec leaves an already found local level
				// in place.
				AppLogLevel[] appRemoteLogLevel = gson.fromJson(appRemoteLogSpecs, AppLogLevel[].class);
				for (AppLogLevel appLog : appRemoteLogLevel) {
					if (appLog.getIdq() == mIdq){
						mAppRemoteLogLevel = appLog.getLogLevel();
						break;
					}
				}
			} catch (Exception e) {
				Logger.d("Inexistent or unable to read JS remote log specs");
			}

		} catch (Exception e) {
		}

		Logger.d("JSMLog.init localLogLevel: " + mAppLocalLogLevel + " remoteLogLevel: " + mAppRemoteLogLevel);
	}

	public boolean isLocalDebugViewEnabled() {
		return mLocalDebugViewEnabled;
	}

	public int getAppLocalLogLevel() {
		return mAppLocalLogLevel;
	}

	public int getAppRemoteLogLevel() {
		return mAppRemoteLogLevel;
	}

	@JavascriptInterface
	public void println(String message) {
		
		// This overload has no level check, so with debug on every message reaches the list.
		if (mLocalDebugViewEnabled) {
			AppDataCollectionScript appDataCollection = AppDataCollectionScript.getInstance();
			appDataCollection.addJsLogMessage(message);
		}

		Logger.d("JSMLog(" + mIdq + "): " + message);
	}
	
	@JavascriptInterface
	public void println(int logLevel, String message) {
		
		// Levels at or below the threshold pass: with a local level of 3, levels 1 to 3 are shown
		// and level 4 is dropped.
		if (mLocalDebugViewEnabled && logLevel <= mAppLocalLogLevel) {
			AppDataCollectionScript appDataCollection = AppDataCollectionScript.getInstance();
			appDataCollection.addJsLogMessage(message);
		}
		
		String msg = "JSMLog(" + mIdq + "): " + message;

		Logger.d(msg);

		// Messages within the remote threshold also go to Logger.rd, but only while
		// Logger.isRemoteLogEnabled() returns false.
		if (logLevel <= mAppRemoteLogLevel && !Logger.isRemoteLogEnabled()) {
			Logger.rd(msg);
		}
		
	}
	

	public static final String getName() {
		return "JSMLog";
	}
}
