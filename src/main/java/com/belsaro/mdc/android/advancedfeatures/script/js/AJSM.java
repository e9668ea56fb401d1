/*
 * Base for the script modules: it holds the hosting activity and an event listener, both possibly
 * null. getResources and getApplicationContext forward to the activity and return null when none
 * is set. fireJSMEvent passes events to the listener, and the print helpers format a message and
 * append it to the script log through the AppDataCollectionScript singleton.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.content.Context;
import android.content.res.Resources;

import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventCallback;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class AJSM {

	private FrmMdcApp mFrmMdcApp = null;
	private JSMEventListener		mListener = null;

	public AJSM(FrmMdcApp activity, JSMEventListener listener) {
		mFrmMdcApp = activity;
		mListener	= listener;
	}
	
	FrmMdcApp getFrmMdcApp() {
		return mFrmMdcApp;
	}
	
	Resources getResources() {
		if(mFrmMdcApp != null) {
			return mFrmMdcApp.getResources();
		} else {
			return null;
		}
	}
	
	Context getApplicationContext() {
		if(mFrmMdcApp != null) {
			return mFrmMdcApp.getApplicationContext();
		} else {
			return null;
		}
	}
	
	/**
	 * With no listener the event is dropped without any notice, as happens for a module built with
	 * null arguments. The varargs array is passed on unchanged.
	 */
	void fireJSMEvent(int evId, JSMEventCallback callback, Object...args) {
		if(mListener != null)
			mListener.onJSMEvent(evId, callback, args);
	}
	
	/**
	 * Writes the full stack trace into a string buffer before logging. For caller "JSMCache" and
	 * method "getValue", the message starts "EXCEPTION - JSMCache.getValue", followed by a newline
	 * and the trace.
	 */
	void printJsExceprion(String pCallerClass, String pCallerMethod, Throwable pThrowable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		pThrowable.printStackTrace(pw);
		String stack = sw.getBuffer().toString();
		String msg = "EXCEPTION - " + pCallerClass + "." + pCallerMethod + "\n" + stack;
		AppDataCollectionScript.getInstance().addJsLogMessage(msg);
	}

	void printJsError(String pCallerClass, String pCallerMethod, String pErrorMsg) {
		String msg =  "ERROR - " + pCallerClass + "." + pCallerMethod + "\n" + pErrorMsg;
		AppDataCollectionScript.getInstance().addJsLogMessage(msg);
	}

	void printJsWarning(String pCallerClass, String pCallerMethod, String pWarningMsg) {
		String msg =  "WARNING - " + pCallerClass + "." + pCallerMethod + "\n" + pWarningMsg;
		AppDataCollectionScript.getInstance().addJsLogMessage(msg);
	}
	
	/**
	 * Uses the same WARNING prefix as printJsWarning but puts everything on one line, with no
	 * detail text.
	 */
	void printJsDeprecated(String pCallerClass, String pCallerMethod) {
		String msg =  "WARNING - Deprecated method: " + pCallerClass + "." + pCallerMethod;
		AppDataCollectionScript.getInstance().addJsLogMessage(msg);
	}
}
