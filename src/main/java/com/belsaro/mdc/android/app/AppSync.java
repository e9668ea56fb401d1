/*
 * Starts server-side work through SyncProcess: each public method builds a fresh SyncProcessImpl
 * for the given context, attaches listeners, and calls the matching async start method, turning
 * any exception thrown at start into a false result. Only the data-sync path keeps its process in
 * mSpSyncData, so isSyncDataRunning reports on the most recently started data sync. Results reach
 * callers through their listeners; the boolean return only says whether starting threw.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.sync.SyncProcess;
import com.belsaro.mdc.android.sync.SyncProcessCallFunctionListener;
import com.belsaro.mdc.android.sync.SyncProcessCmRegisterListener;
import com.belsaro.mdc.android.sync.SyncProcessLoginListener;
import com.belsaro.mdc.android.sync.SyncProcessSignupListener;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;
import com.belsaro.mdc.android.sync.SyncProcessUpdateUserProfileListener;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

public class AppSync {

	/*******************************************
	 * Static
	 *******************************************/
	private static AppSync me = null;
	
	/*******************************************
	 * Components
	 *******************************************/
	private SyncProcessImpl mSpSyncData = null;
	
	/*******************************************
	 * Constructor & Initialization
	 *******************************************/
	private AppSync() {}
	
	/**
	 * The single instance is created lazily on the first call and reused afterwards; its
	 * constructor does nothing, so creating it has no side effects.
	 */
	public static AppSync getInstance() {
		if (me == null) {
			me = new AppSync();
		}
		return me;
	}

	
	public boolean asyncSyncData(Context context, SyncProcessSyncDataListener syncProcessSyncDataListener) {
		return asyncSyncData(context, false, syncProcessSyncDataListener);
	}
	
	public boolean asyncSyncAllData(Context context, SyncProcessSyncDataListener syncProcessSyncDataListener) {
		return asyncSyncData(context, true, syncProcessSyncDataListener);
	}
	
	private boolean asyncSyncData(Context context, boolean isSyncAllData, SyncProcessSyncDataListener syncProcessSyncDataListener) {

		boolean ok = true;
		// A new process replaces the previous one on every call, so isSyncDataRunning only ever
		// sees the latest data-sync process, not any earlier one.
		mSpSyncData = new SyncProcessImpl(context);
		
		// Register a default no-op listener
		SyncProcessSyncDataListener mySyncProcessListener = new SyncProcessSyncDataListener() {
			
			@Override
			public void onSyncProcessStartSync() { }
		
			@Override
			public void onSyncProcessShowMessage(String message) { }
			
			@Override
			public void onSyncProcessEndSyncData(boolean isOnLine, boolean isMobileConnection, boolean isSyncDone, int operationDone, int operationTotal, boolean syncSuccessful) { }
		};
		
		// The no-op listener is added first, so the process always has at least one data listener
		// even when the caller passes null.
		mSpSyncData.addSyncProcessListener(mySyncProcessListener);
		
		// Add the listener passed as argument
		if (syncProcessSyncDataListener != null) {
			mSpSyncData.addSyncProcessListener(syncProcessSyncDataListener);				
		}
		
		// Start the process
		try {
			// true selects the full sync (asyncSyncAllData); false selects asyncSyncData, which
			// SyncProcessImpl below follows with a remote log flush.
			if (isSyncAllData) {
				mSpSyncData.asyncSyncAllData();		
				
			} else {
				mSpSyncData.asyncSyncData();			
			}
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		// true only means the start call did not throw; the outcome of the sync itself is left to
		// the listeners.
		return ok;
	}
	
	public boolean asyncLogin(Context context, SyncProcessLoginListener syncProcessCmRegisterListener) {

		boolean ok = true;
		SyncProcessImpl spLogin = new SyncProcessImpl(context);
		
		// Register a default no-op listener
		SyncProcessLoginListener mySyncProcessLoginListener = new SyncProcessLoginListener() {
			
			@Override
			public void onSyncProcessStartSync() { }
		
			@Override
			public void onSyncProcessShowMessage(String message) { }
			
			@Override
			public void onSyncProcessEndLogin(boolean isLoginOk, SyncUser syncUser, LoginExtraData loginExtraData) { }
		};
		
		// As with data sync, a no-op login listener is registered before the caller's, so a null
		// argument still leaves one listener attached.
		spLogin.addSyncProcessListener(mySyncProcessLoginListener);
		
		// Add the listener passed as argument
		if (syncProcessCmRegisterListener != null) {
			spLogin.addSyncProcessListener(syncProcessCmRegisterListener);				
		}
		
		// Start the process
		try {
			spLogin.asyncLogin();		
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Unlike the sync and login paths, this and the following methods register no default
	 * listener; with a null argument the process is started with no listener attached here.
	 */
	public boolean asyncCmRegister(Context context, SyncProcessCmRegisterListener syncProcessCmRegisterListener) {

		boolean ok = true;
		SyncProcessImpl spLogin = new SyncProcessImpl(context);
		
		// Add the listener passed as argument
		if (syncProcessCmRegisterListener != null) {
			spLogin.addSyncProcessListener(syncProcessCmRegisterListener);				
		}
		
		// Start the process
		try {
			spLogin.asyncCmRegister();		
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		return ok;
	}

	public boolean asyncSignup(Context context, SyncProcessSignupListener syncProcessSignupListener) {

		boolean ok = true;
		SyncProcessImpl spLogin = new SyncProcessImpl(context);
		
		// Add the listener passed as argument
		if (syncProcessSignupListener != null) {
			spLogin.addSyncProcessListener(syncProcessSignupListener);				
		}
		
		// Start the process
		try {
			spLogin.asyncSignup();		
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		return ok;
	}
	
	public boolean asyncUpdateUserProfile(Context context, SyncProcessUpdateUserProfileListener syncProcessUpdateUserProfileListener) {

		boolean ok = true;
		SyncProcessImpl spLogin = new SyncProcessImpl(context);
		
		// Add the listener passed as argument
		if (syncProcessUpdateUserProfileListener != null) {
			spLogin.addSyncProcessListener(syncProcessUpdateUserProfileListener);				
		}
		
		// Start the process
		try {
			spLogin.asyncUpdateUserProfile();		
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		return ok;
	}

	public boolean callFunction(Context context, String functionName, String argument, SyncProcessCallFunctionListener syncProcessCallFunctionListener) {

		boolean ok = true;
		// The process is local to this call, so nothing can query it afterwards, unlike the
		// data-sync process kept in mSpSyncData.
		SyncProcessImpl spLogin = new SyncProcessImpl(context);
		
		// Add the listener passed as argument
		if (syncProcessCallFunctionListener != null) {
			spLogin.addSyncProcessListener(syncProcessCallFunctionListener);				
		}
		
		// Start the process
		try {
			spLogin.callFunction(functionName, argument);		
		} catch (Exception e) {
			Logger.e(e);
			ok = false;
		}
		
		return ok;
	}
	
	public boolean isSyncDataRunning() {
		boolean running = false;
		try {
			// Before any data sync has started, mSpSyncData is null; the resulting
			// NullPointerException is caught and the method returns false.
			running = mSpSyncData.isSyncDataRunning();
		} catch (Exception e) { }
		return running;
	}
	
	/*******************************************
	 * Sync Process implementation
	 *******************************************/
	private class SyncProcessImpl extends SyncProcess {
		
		/**
		 * CONSTRUCTOR
		 * 
		 * @param context
		 */
		SyncProcessImpl(Context context) {
			super(context);
		}

		/**
		 * Only the plain data sync is overridden: after super.asyncSyncData() returns, the remote
		 * log is flushed; the full-sync entry point is not overridden here.
		 */
		@Override
		public void asyncSyncData() {
			super.asyncSyncData();
			
			// Flush logs
			Logger.flushRemote();
		}
		
	}
	
}
