/*
 * Turns the callbacks of a `Sync` client into several outputs: UI messages, notifications to
 * registered `SyncProcessListener`s, `SyncEvent` posts on the default EventBus, and local database
 * and parameter updates. Each public request method builds a fresh `Sync` and passes this object
 * as its listener. Data syncs are limited to one at a time by a static running flag. A data sync
 * opens a SQLite transaction in `onSCLStartSync`. When `onSCLEndSync` arrives, `endSyncOk` commits
 * that transaction, or `endSyncKo` ends it without marking it successful. When the server lists
 * script libraries, this happens only after those libraries have been downloaded one by one. Error
 * callbacks store a text in `mLastErrorMsg` that the failure path later shows and logs.
 */
package com.belsaro.mdc.android.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMCache;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSyncLog;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.gui.FrmAppUpdate;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.eventbus.SyncEvent;
import com.belsaro.mdc.android.model.util.FinishCallback;
import com.belsaro.mdc.android.sound.BeepManager;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SignupExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * One instance implements all six client listener interfaces, so the same object can be passed as
 * the callback for data sync, login, registration, signup, profile update and remote function
 * calls.
 */
public abstract class SyncProcess implements AppParams.ParamsKeys, SyncClientSyncDataListener, SyncClientLoginListener, SyncClientCmRegisterListener, SyncClientSignupListener, SyncClientUpdateUserProfileListener, SyncClientCallFunctionListener {

	// Context
	private Context mContext = null;

	// Variables
	private static final AtomicBoolean mSyncDataRunning = new AtomicBoolean(false);
	private static final boolean DETAILED_SYNC_MESSAGE = false;
	/**
	 * Holds the text of the latest data-sync error callback, and `endSyncKo` appends it to the
	 * failure message. Shown code only assigns error texts here and never resets it, so after a
	 * successful run `getLastErrorMessage` still returns the last error seen.
	 */
	private String mLastErrorMsg = "";

	// List of sync process listener (update UI)
	private final Vector<SyncProcessListener> mListOfSyncProcessListener = new Vector<SyncProcessListener>();

	// Save status config
	private boolean mConfigEnableAppBarBeforeSync = false;

	
	// ###################################################################################
	// Public methods
	// ###################################################################################

	public SyncProcess(Context context) {
		// The context is used for resources, for starting the update activity, and as the
		// `FrmModel` cast target when location or beacon tracking restarts. A context of another
		// type makes that restart throw inside a swallowed try, so tracking simply stays stopped.
		mContext = context;
	}

	/**
	 * Reads the shared static flag, so it is true while any instance has a data sync in progress.
	 * That includes the library download phase that can follow the server exchange.
	 */
	public boolean isSyncDataRunning() {
		return mSyncDataRunning.get();
	}

	public void asyncSyncData() {
		// The running flag is static, so only one data sync can run at a time across all
		// SyncProcess instances. It is cleared only when the sync has ended; a second request made
		// meanwhile is logged and dropped.
		if (mSyncDataRunning.compareAndSet(false, true) == true) {
			Sync sync = new Sync(mContext);
			sync.asyncSyncData(this);
		} else {
			Logger.d("SyncProcess.asyncSyncData sync already running");
		}
	}

	/**
	 * Uses the same flag as `asyncSyncData`, so a full sync and a normal sync exclude each other.
	 */
	public void asyncSyncAllData() {
		if (mSyncDataRunning.compareAndSet(false, true) == true) {
			Sync sync = new Sync(mContext);
			sync.asyncSyncAllData(this);
		} else {
			Logger.d("SyncProcess.asyncSyncAllData sync already running");
		}
	}

	/**
	 * Login, registration, signup, profile update and function calls are not gated by the running
	 * flag, so they can run alongside a data sync or each other.
	 */
	public void asyncLogin() {
		Sync sync = new Sync(mContext);
		sync.asyncLogin(this);
	}

	public void asyncCmRegister() {
		Sync sync = new Sync(mContext);
		sync.asyncRegisterCmId(this);
	}

	public void asyncSignup() {
		Sync sync = new Sync(mContext);
		sync.asyncSignup(this);
	}

	public void asyncUpdateUserProfile() {
		Sync sync = new Sync(mContext);
		sync.asyncUpdateUserProfile(this);
	}

	/**
	 * The name and parameters are passed through unchanged; the outcome arrives later through
	 * `onSCFLEndSync`.
	 */
	public void callFunction(String nomeFunction, String parametri) {
		Sync sync = new Sync(mContext);
		sync.callFunction(nomeFunction, parametri, this);
	}

	/**
	 * Removing before adding keeps the list free of duplicates (matched by `equals`) and moves a
	 * re-added listener to the end, so it is notified last.
	 */
	public void addSyncProcessListener(SyncProcessListener listener) {
		synchronized (mListOfSyncProcessListener) {
			if (mListOfSyncProcessListener.contains(listener)) {
				mListOfSyncProcessListener.remove(listener);
			}
			mListOfSyncProcessListener.add(listener);
		}
	}

	/**
	 * Removing a listener that was never added is a no-op.
	 */
	public void removeSyncProcessListener(SyncProcessListener listener) {
		synchronized (mListOfSyncProcessListener) {
			if (mListOfSyncProcessListener.contains(listener)) {
				mListOfSyncProcessListener.remove(listener);
			}
		}
	}

	public String getLastErrorMessage() {
		return mLastErrorMsg;
	}


	// ###################################################################################
	// Private methods
	// ###################################################################################

	private void showMessage(String msg) {
		// Listeners run while the list lock is held on the calling thread. A callback should
		// therefore not add or remove listeners, because that would change the Vector during the
		// for-each iteration.
		synchronized (mListOfSyncProcessListener) {
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessShowMessage(msg);
		}
	}

	/**
	 * Passes 2000 as the second argument to `beep` when `forceForegroundOnly` is true and 0
	 * otherwise; `endSyncOk` is the only caller and passes true.
	 */
	private void playNotificationSound(boolean forceForegroundOnly) {
		BeepManager beepManager = new BeepManager(mContext);
		beepManager.beep(BeepManager.BeepType.NOTIFICATION, forceForegroundOnly ? 2000 : 0);
	}

	/**
	 * Reloads location parameters and always stops the tracker first, so a configuration that
	 * disables tracking takes effect. It restarts only if tracking is still enabled, and only
	 * after fine location permission is granted. A denied permission or a failed cast leaves
	 * tracking stopped.
	 */
	private void reconfigureLocation() {
		
		// Reload configuration
		LocationParams.getInstance().reload();
		
		// Init local variables 
		final AppLocation appLocation = AppLocation.getInstance();
		
		// Stop location (if already started)
		appLocation.stopLocationTracker();

		// Restart location (if configured)
		if (appLocation.isLocationTrackerEnabled()) {
				try {
					final FrmModel frmModel = (FrmModel) mContext;
					frmModel.getPermission("android.permission.ACCESS_FINE_LOCATION", 0, new FrmModel.RequestPermessionCallback() {
						
						@Override
						public void onPermissionGranted(int requestId) {
							// With permission granted but device location switched off, the user
							// is sent to the settings prompt instead of starting the tracker.
							if (! appLocation.isDeviceLocationEnabled("")) {
								appLocation.showMessageDeviceLocationSettings(frmModel, null);
							} else {
								appLocation.startLocationTracker();
							}
						}
						
						public void onPermissionDenied(int requestId) {
						}
					});
				} catch (Exception e) {
				}
		}

	}

	/**
	 * Called after a received configuration table so date and time handling picks up new settings.
	 */
	private void reconfigureDateTime() {
		AppDateTime.getInstance().refresh();
	}

	/**
	 * Same stop-then-restart pattern as location: beacon discovery is stopped unconditionally and
	 * restarted only when enabled and the requested permission is granted.
	 */
	private void reconfigureBeacon() {
		
		// Reload configuration
		BeaconParams.getInstance().reload();

		// Init local variables
		final AppBeacon appBeacon = AppBeacon.getInstance();
		
		// Stop discovering (if already started)
		appBeacon.stopDiscovering();

		// Restart discovering (if configured)
		if (appBeacon.isBeaconEnabled()) {
				try {
					final FrmModel frmModel = (FrmModel) mContext;
					// Alarm beacons need fine location, while plain discovery asks only for coarse
					// location.
					frmModel.getPermission(appBeacon.isAlarmBeaconEnable() ? "android.permission.ACCESS_FINE_LOCATION" : "android.permission.ACCESS_COARSE_LOCATION", 0, new FrmModel.RequestPermessionCallback() {
						
						@Override
						public void onPermissionGranted(int requestId) {
							appBeacon.startDiscovering();							
						}
						
						public void onPermissionDenied(int requestId) {}
					});
				} catch (Exception e) {
				}
		}
	}

	/**
	 * The debug database server is always shut down first and restarted only for a positive port.
	 * A missing `landbdebugport` value reads as 0 and keeps it off. Any failure is logged and does
	 * not reach the sync end path.
	 */
	private void reconfigureDebugDb() {
		try {
			DebugDB.shutDown();
			int iLanDbPort = AppParams.getInstance().getIntValue("landbdebugport", 0);
			if (iLanDbPort > 0) {
				DebugDB.start(mContext, iLanDbPort);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}


	// ###################################################################################
	// Implements SyncClientSyncDataListener
	// ###################################################################################

	@Override
	public void onSCLStartSync() {

		// Notify sync start
		EventBus.getDefault().post(new SyncEvent(1));

		// Save status config
		mConfigEnableAppBarBeforeSync = AppParams.getInstance().getBooleanValue("guicustomenableappbar");

		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// `onSCLStartSync` posts `SyncEvent(1)` and records the app bar setting for
			// `endSyncOk` to compare against. It notifies listeners, then begins a SQLite
			// transaction. That transaction stays open across all load callbacks until
			// `onSCLEndSync` leads to `endSyncOk` (commit) or `endSyncKo` (end without success).
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}

		// Start sync msg
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
		
		// Inizio della transazione
		AppDb.getInstance().getSqliteDb().beginTransaction();

	}

	@Override
	public void onSCLStartConnect() {
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
	}


	/**
	 * Each data-sync error callback both shows its text and stores it in `mLastErrorMsg`, so the
	 * final failure message names the last error that occurred.
	 */
	@Override
	public void onSCLConnectError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncConnectError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncConnectError);		
	}

	@Override
	public void onSCLLoginError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncLoginError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncLoginError);
	}

	@Override
	public void onSCLStartUpload() {
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
	}

	@Override
	public void onSCLUploadFile(String fileName) {
		// The label and file name are joined with one space, for example the upload label followed
		// by " IMG_01.jpg".
		String updateMessage = mContext.getResources().getString(R.string.msgSyncUploadPhoto) + " " + fileName;
		showMessage(updateMessage);
	}

	@Override
	public void onSCLUploadError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncUploadError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncUploadError);
	}

	@Override
	public void onSCLServerLoadDataError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncServerLoadDataError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncServerLoadDataError);
	}

	@Override
	public void onSCLServerUnloadDataError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncServerUnloadDataError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncServerUnloadDataError);
	}

	@Override
	public void onSCLStartDownload() {
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
	}

	@Override
	public void onSCLDownloadError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncDownloadError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncDownloadError);
	}

	@Override
	public void onSCLStartLoadData() {
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));

	}

	/**
	 * Per-table load progress is ignored here, so no message is shown for each loaded table.
	 */
	@Override
	public void onSCLLoadData(String tableName, int unused) {
	}

	@Override
	public void onSCLLoadDataError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncLoadDataError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncLoadDataError);
	}

	@Override
	public void onSCLStartUnloadData() {
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
	}

	@Override
	public void onSCLUnloadData(String tableName, int unusued) {
		// The table name is not used; only the generic update message is repeated.
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));
	}

	@Override
	public void onSCLUnloadDataError() {
		showMessage(mContext.getResources().getString(R.string.msgSyncClientUnloadDataError));
		mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncClientUnloadDataError);
	}

	@Override
	public void onSCLExceptionMessage(Throwable e, String moreInfo) {
		Logger.e(e);
		
		// Log
		AppSyncLog appSyncLog = AppSyncLog.getInstance();
		// Exceptions are logged and added to the sync log as a failed entry whose detail reads
		// like "timeout [upload]". They do not set `mLastErrorMsg`, so they do not change the
		// failure text of `endSyncKo`.
		AppSyncLog.LogSync logSync = appSyncLog.new LogSync(false, "Exception", e.getMessage() + " [" + moreInfo + "]");
		appSyncLog.addSyncLog(logSync);
	}
	
	@Override
	public void onSCLEndSync(boolean result, boolean playAlarm, boolean updateApp, String appDownloadUrl, boolean isSentAllData, Vector<String> listOfTableReceived, Vector<Integer> listOfIdqSended, Vector<Integer> listOfIdgrSended, int sentFiles, IncludedLibFile[] scriptToInclude) {
		// Library downloads are pending only on success with a non-empty list. In that case the
		// running flag and `SyncEvent(2)` are deferred to the download callback, and the
		// transaction stays open until `endSyncOk` or `endSyncKo` runs there.
		final boolean downloadLibsPending = result && scriptToInclude != null && scriptToInclude.length > 0;
		if (result) {
			// Gestione download librerie
			if (downloadLibsPending) {
				// A failed library download turns an otherwise successful sync into a failure: the
				// changes are rolled back and the download error becomes the reported message.
				downloadMdcGlobalScriptAndResources(scriptToInclude, new FinishCallback() {
					
					@Override
					public void onFinish(boolean allOk) {
						if (allOk) {
							endSyncOk(playAlarm, updateApp, appDownloadUrl, isSentAllData, listOfTableReceived, listOfIdqSended, listOfIdgrSended, sentFiles);
						} else {
							mLastErrorMsg = mContext.getResources().getString(R.string.msgSyncDownloadError);
							endSyncKo(isSentAllData, listOfIdgrSended, sentFiles);
						}
						// The flag is cleared only after the transaction has been closed, so a new
						// sync cannot begin a transaction while this one is still open.
						mSyncDataRunning.set(false);
						EventBus.getDefault().post(new SyncEvent(2));
					}
				});
			} else {
				endSyncOk(playAlarm, updateApp, appDownloadUrl, isSentAllData, listOfTableReceived, listOfIdqSended, listOfIdgrSended, sentFiles);
			}
		} else {
			// The failure path does not consult `scriptToInclude`; no library is fetched when the
			// server exchange failed.
			endSyncKo(isSentAllData, listOfIdgrSended, sentFiles);	
		}

		
		// Registro data e ora
		try {
			// Records the time of every data sync, successful or not, as a JSON array of timestamp
			// strings with the newest first.
			AppParams appParams = AppParams.getInstance();
			String syncUsageData = appParams.getStringValue("syncusagedata");
			Gson gson = new Gson();
			Vector<String> vectSyncUsageData = null;
			try {
				// If the stored value fails to parse or yields null, the history starts again from
				// an empty list below.
				vectSyncUsageData = gson.fromJson(syncUsageData, Vector.class);
			} catch (Exception e) {
			}

			if (vectSyncUsageData == null) vectSyncUsageData = new Vector<String>();

			vectSyncUsageData.insertElementAt(String.valueOf(AppDateTime.getTimeStampFromDate(new Date())), 0);

			// With a stored list of 20, the insert makes 21. The loop then runs once with i=20,
			// removes the oldest entry at index 20 and leaves 20.
			if (vectSyncUsageData.size() > 20) {
				for (int i = 20; i <= vectSyncUsageData.size(); i++) {
					vectSyncUsageData.removeElementAt(20);					
				}
			}

			syncUsageData = gson.toJson(vectSyncUsageData);

			// Any failure while recording usage is swallowed so it cannot block the end-of-sync
			// notifications below.
			appParams.setValue("syncusagedata", syncUsageData);
		} catch (Exception ignore) {
			
		}

		// Without pending downloads the sync is finished here, after `endSyncOk` or `endSyncKo`
		// has already closed the transaction.
		if (! downloadLibsPending) {
			// Reimposto la variabile
			mSyncDataRunning.set(false);

			// Send event
			EventBus.getDefault().post(new SyncEvent(2));
		}
	}


	private void endSyncOk(boolean playAlarm, boolean updateApp, String appDownloadUrl, boolean isSentAllData, Vector<String> listOfTableReceived, Vector<Integer> listOfIdqSended, Vector<Integer> listOfIdgrSended, int sentFiles) {
		AppSyncLog appSyncLog = AppSyncLog.getInstance();

		// Commit della transazione
		AppDb.getInstance().getSqliteDb().setTransactionSuccessful();
		// Marking the transaction successful before ending it commits every change written by the
		// load callbacks since `onSCLStartSync`.
		AppDb.getInstance().getSqliteDb().endTransaction();

		// Override status bar (se configurato)
		boolean needReloadGUI = false;
		boolean needRefreshActivity = false;
		// Copies the app bar setting captured at sync start before the parameters are reloaded
		// with the received values.
		boolean currConfigEnableAppBarBeforeSync = mConfigEnableAppBarBeforeSync;

		// Aggiornamento parametri
		AppParams appParams = AppParams.getInstance();
		// Reloads the parameters after the commit so values received in the sync are read,
		// including the remote log and app bar settings used below.
		appParams.reload();
		appParams.setValue("lastsyncdone", true);
		// The count grows on both success and failure. `lastsyncdatedone` is written only here, so
		// it marks the latest successful sync, while `lastsyncdatetime` marks any attempt.
		appParams.setValue("synccount", appParams.getIntValue("synccount")+1);
		appParams.setValue("lastsyncdatetime", AppDateTime.getTimeStampFromDate(new Date()));
		appParams.setValue("lastsyncdatedone", AppDateTime.getTimeStampFromDate(new Date()));

		// Config remote log
		Logger.setRemoteLogEnabled(appParams.getBooleanValue("remotelogenabled"));	

		// End msg
		showMessage(mContext.getResources().getString(R.string.msgSyncGenericUpdate));

		// Rigeneriamo Answers, AnswersExt, AnswersExtra
		try { AppDb.getInstance().getDAOFactory().getDAOAnswers().deleteAll(); } catch (Exception e) { Logger.e(e); }
		// Local answer tables are emptied after the commit, outside the transaction. Each delete
		// has its own try so one failure does not stop the others.
		try { AppDb.getInstance().getDAOFactory().getDAOAnswersExt().deleteAll(); } catch (Exception e) { Logger.e(e); }
		try { AppDb.getInstance().getDAOFactory().getDAOAnswersExtra().deleteAll(); } catch (Exception e) { Logger.e(e); }
		try { AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().deleteAll(); } catch (Exception e) { Logger.e(e); }

		// Rigeneriamo return to sync action log table
		try { AppDb.getInstance().getDAOFactory().getDAOActionLog().deleteAll(); } catch (Exception e) { Logger.e(e); }
		
		// Set "modified = 0" for CalendarEvents table
		try { AppDb.getInstance().getDAOFactory().getDAOCalendarEvents().setAllModified(0); } catch (Exception e) { Logger.e(e); }
		
		// Controllo configTable
		if (listOfTableReceived.contains(AppDb.TABLE_CONFIGTABLE.getName())) {
			// Location, date/time, beacon and debug database are reconfigured only when the
			// configuration table was among the received tables.
			reconfigureLocation();
			reconfigureDateTime();
			reconfigureBeacon();
			reconfigureDebugDb();
		}

		// Aggiorno campo per lastsend nei questionari inviati
		try {
			// Stamps each sent questionnaire with the current time. Identifiers with no local
			// record are skipped, but an exception stops the remaining updates.
			AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
			final int listOfIdqSendedSize = listOfIdqSended.size();
			for (int k = 0; k < listOfIdqSendedSize; k++) {
				int idQuestionnaire = listOfIdqSended.get(k);
				AExtQuestionnaire questionnaire = daoQuestionnaires.getRecord(idQuestionnaire);
				if (questionnaire != null) {
					questionnaire.setmLastSyncTime(new Date());
					daoQuestionnaires.updateRecord(questionnaire, true);
				}
			}
		} catch (Exception e) {
			Logger.d("Unable to update questionnaire 'lastsend', questionnaire is not available");
		}

		// Pulizia cache
		if (isSentAllData) {
			// The global script cache is cleared only when all pending data was sent.
			JSMCache.clearGlobalCache();
		}

		// Sync ok
		showMessage(mContext.getResources().getString(R.string.msgSyncEndOk));
		AppSyncLog.LogSync logSync = appSyncLog.new LogSync(true, mContext.getResources().getString(R.string.msgSyncEndOk), "");
		appSyncLog.addSyncLog(logSync);

		// Suono notifica
		if (playAlarm)
			playNotificationSound(true);

		// Aggiornamento app richiesto dal server (CMD=UPDATE_APP)
		if (updateApp)
			try { mContext.startActivity(new Intent(mContext, FrmAppUpdate.class).putExtra(FrmAppUpdate.KEY_EXTRA_APP_DOWNOAD_URL, appDownloadUrl).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e) { Logger.e(e); }

		// Verifica tabelle modificate
		boolean hasChangeTabGen = listOfTableReceived.contains(AppDb.TABLE_TABGEN.getName());
		// The activity needs a refresh when any of the general table, questionnaires or
		// questionnaire groups was received.
		boolean hasChangeQuestionnaires = listOfTableReceived.contains(AppDb.TABLE_QUESTIONNAIRES.getName());
		boolean hasChangeQuestionnairesGroups = listOfTableReceived.contains(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName());
		needRefreshActivity = hasChangeTabGen || hasChangeQuestionnaires || hasChangeQuestionnairesGroups; 

		// Ricarico le impostazioni per verificare cambiamenti
		// di configurazione della app bar
		boolean newConfigEnableAppBarBeforeSync = AppParams.getInstance().getBooleanValue("guicustomenableappbar");
		// A GUI reload is requested only when the app bar setting differs from the one captured at
		// sync start; for example, false before and true after gives true.
		needReloadGUI = (currConfigEnableAppBarBeforeSync != newConfigEnableAppBarBeforeSync);

		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Only listeners that also implement `SyncProcessSyncDataListener` receive the end
			// result; plain listeners got only the start and message callbacks.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessSyncDataListener)
					((SyncProcessSyncDataListener)l).onSyncProcessEndSyncData(true, isSentAllData, needReloadGUI, listOfIdgrSended.size(), sentFiles, needRefreshActivity);
		}
	}

	private void endSyncKo(boolean isSentAllData, Vector<Integer> listOfIdgrSended, int sentFiles) {
		AppSyncLog appSyncLog = AppSyncLog.getInstance();

		// Chiudo il db in caso di transazione attiva
		try {
			// Ending without `setTransactionSuccessful` rolls back everything written since
			// `onSCLStartSync`. The try covers the case where no transaction is open.
			AppDb.getInstance().getSqliteDb().endTransaction();
		} catch (Exception e) {
			Logger.e(e);
		}

		// Aggiornamento parametri
		AppParams appParams = AppParams.getInstance();
		// Unlike success, there is no parameter reload and `lastsyncdatedone` keeps the time of
		// the latest successful sync.
		appParams.setValue("lastsyncdone", false);
		appParams.setValue("synccount", appParams.getIntValue("synccount")+1);
		appParams.setValue("lastsyncdatetime", AppDateTime.getTimeStampFromDate(new Date()));

		// Sync KO
		showMessage(mContext.getResources().getString(R.string.msgSyncEndNoOk) + "\n\n- " + mLastErrorMsg);
		AppSyncLog.LogSync logSync = appSyncLog.new LogSync(false, mContext.getResources().getString(R.string.msgSyncEndNoOk), mLastErrorMsg);
		appSyncLog.addSyncLog(logSync);

		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// On failure, listeners always receive false for both reload GUI and refresh activity.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessSyncDataListener)
					((SyncProcessSyncDataListener)l).onSyncProcessEndSyncData(false, isSentAllData, false, listOfIdgrSended.size(), sentFiles, false);
		}
	}


	// ###################################################################################
	// Download MDCGlobal script (libraries)
	// ###################################################################################

	private Vector<Integer> mResourceIdx = null;
	/**
	 * Chooses which script libraries need downloading, then fetches them one at a time, with each
	 * completion starting the next. The first failure ends the chain with `onFinish(false)`, and
	 * success after the last one gives `onFinish(true)`. An empty selection calls `onFinish(true)`
	 * at once without any request.
	 */
	private void downloadMdcGlobalScriptAndResources(IncludedLibFile[] libFileArray, final FinishCallback finishCallback) {
		try {
			if (libFileArray != null && libFileArray.length > 0) {

				// Get list of library to download
				final Vector<IncludedLibFile> downloadLibsFileList = new Vector<IncludedLibFile>();
				for (IncludedLibFile libFile : libFileArray) {

					// Get local timestamp
					long currSavedLibTimestamp = getTsFromDateFile(getMdcGlobalScriptFolder().getAbsolutePath() + "/" + libFile.getFilename() + ".ts"); 

					// Include libs in list only if local file is not present or server file is more recent
					if (currSavedLibTimestamp <= 0 || libFile.getDate_ts() > currSavedLibTimestamp) {					
						// download lib
						downloadLibsFileList.add(libFile);
					}
				}

				// Download
				final int libFilesToDownloadCount = downloadLibsFileList.size();
				if (libFilesToDownloadCount > 0) {
					// A single-element Vector holds the position so the anonymous callback can
					// update it between calls.
					mResourceIdx = new Vector<Integer>();
					mResourceIdx.add(0, 0);
					AppResources.Callback responseCallback = new AppResources.Callback() {
						@Override
						public void onFinish(boolean succes, Uri path, Object tag) {
							// Update index
							int downloadLibsFileIndex = mResourceIdx.get(0) + 1;
							mResourceIdx.set(0, downloadLibsFileIndex);
							if (succes) {
								// Save download date
								try {
									final IncludedLibFile includedLibFile = (IncludedLibFile) tag;
									final String tsFile = getMdcGlobalScriptFolder().getAbsolutePath() + "/" + includedLibFile.getFilename() + ".ts";
									// The sidecar timestamp is written only after a successful
									// download, so a library that failed keeps its old time and is
									// selected again next sync.
									setTsToDateFile(tsFile, includedLibFile.getDate_ts());
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Get next resource
								if (downloadLibsFileIndex < libFilesToDownloadCount) {
									final IncludedLibFile libFileToDownload = downloadLibsFileList.get(downloadLibsFileIndex);
									// Passing `this` reuses the same callback, so the chain
									// continues until the list is exhausted.
									AppResources.with(mContext).loadDefault(libFileToDownload.getSource()).forceDownload(true).tag(libFileToDownload).listener(this).getResource();
								} else {
									ProgressDialog.dismissWaitingDialog();
									finishCallback.onFinish(true);
								}
							} else {
								// Remaining libraries are not attempted after a failed download.
								ProgressDialog.dismissWaitingDialog();
								finishCallback.onFinish(false);
							}
						}
					};
					
					// Get first resource to download
					final IncludedLibFile libFileToDownload = downloadLibsFileList.get(0);
					// Only the first request is issued here; the rest follow from the callback.
					AppResources.with(mContext).loadDefault(libFileToDownload.getSource()).forceDownload(true).tag(libFileToDownload).listener(responseCallback).getResource();
					
				} else {
					// No library to download!
					finishCallback.onFinish(true);
				}

			} else {
				// No library to download!
				finishCallback.onFinish(true);
			}
		} catch (Exception e) {
			// An exception here is only logged, and `finishCallback` is not called on this path.
			Logger.e(e);
		}
	}

	/**
	 * The folder is created on demand, so both reading and writing sidecar files can assume it
	 * exists.
	 */
	private File getMdcGlobalScriptFolder() {
		// Get directory
		File scriptFolder = new File(AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME + "/appsdata");
		if (! scriptFolder.exists())
			scriptFolder.mkdirs();
		return scriptFolder;
	}

	/**
	 * Returns 0 when the sidecar file is absent or reading it throws; callers treat any value of 0
	 * or less as "not downloaded yet".
	 */
	private long getTsFromDateFile(String filename) {
		File tsFile = new File(filename);
		long timeStamp = 0;

		if (tsFile.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(tsFile));
				timeStamp = NumberUtils.convertStringToLong(br.readLine(), 0);
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return timeStamp;
	}

	private void setTsToDateFile(String filename, long timeStamp) {
		File dirDownloadedFile = new File(filename);
		try {
			// The file is overwritten, so it always holds just the latest timestamp followed by a
			// newline.
			BufferedWriter bw = new BufferedWriter(new FileWriter(dirDownloadedFile, false)); // sovrascrivo (append a false)
			bw.write(String.valueOf(timeStamp) + "\n");
			bw.close();				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// ###################################################################################
	// Implements SyncClientLoginListener
	// ###################################################################################

	@Override
	public void onSCLLStartConnect() {
		// Start Login MSG
		synchronized (mListOfSyncProcessListener) {
			// Login reuses the generic start notification but does not touch the running flag, the
			// transaction or `SyncEvent(1)`.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}
		showMessage(mContext.getResources().getString(R.string.msgSyncConnecting));
	}

	@Override
	public void onSCLLStartUpload() {}

	@Override
	public void onSCLLStartDownload() {}

	@Override
	public void onSCLLDownloadError() {}

	@Override
	public void onSCLLUploadError() {}

	@Override
	public void onSCLLLoginError() {
		// Nulla da fare
	}

	@Override
	public void onSCLLConnectError() {
		// Unlike data sync, a login connect error is shown but not stored in `mLastErrorMsg`.
		showMessage(mContext.getResources().getString(R.string.msgSyncConnectError));
	}

	@Override
	public void onSCLLExceptionMessage(Exception e, String details) {
		Logger.e(e);
	}

	@Override
	public void onSCLLStartSync() {
		showMessage(mContext.getResources().getString(R.string.msgSyncStart));
	}

	@Override
	public void onSCLLEndSync(boolean result, SyncUser user, LoginExtraData loginExtraData) {
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Only listeners implementing `SyncProcessLoginListener` receive the login result,
			// user and extra data.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessLoginListener)
					((SyncProcessLoginListener)l).onSyncProcessEndLogin(result, user, loginExtraData);
		}
		// `SyncEvent(2)` is posted after every login end, whether it succeeded or failed.
		EventBus.getDefault().post(new SyncEvent(2));
	}


	// ###################################################################################
	// Implements SyncClientCmRegisterListener
	// ###################################################################################

	@Override
	public void onSCLRStartConnect() {
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Registration start notifies every listener, while its end below reaches only
			// registration listeners.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}
	}

	@Override
	public void onSCLRConnectError() {
		//DO NOTHING
	}

	@Override
	public void onSCLRStartDownload() {
		//DO NOTHING
	}

	@Override
	public void onSCLRStartUpload() {
		//DO NOTHING
	}

	@Override
	public void onSCLRDownloadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLRUploadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLRRegisterError() {
		//DO NOTHING
	}

	@Override
	public void onSCLRExceptionMessage(Exception e, String details) {
		Logger.e(e);
	}

	@Override
	public void onSCLRStartSync() {
		Logger.d("SyncProcess.onSCLRStartSync()");
	}

	@Override
	public void onSCLREndSync(boolean result) {
		Logger.d("SyncProcess.onSCLREndSync(): " + result);		
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Only `SyncProcessCmRegisterListener` implementations receive the registration
			// result.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessCmRegisterListener)
					((SyncProcessCmRegisterListener)l).onSyncProcessEndRegister(result);
		}
		EventBus.getDefault().post(new SyncEvent(2));
	}

	
	// ###################################################################################
	// Implements SyncClientSignupListener
	// ###################################################################################

	@Override
	public void onSCLSStartConnect() {
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}
	}

	@Override
	public void onSCLSConnectError() {
		//DO NOTHING
	}

	@Override
	public void onSCLSStartDownload() {
		//DO NOTHING
	}

	@Override
	public void onSCLSStartUpload() {
		//DO NOTHING
	}

	@Override
	public void onSCLSDownloadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLSUploadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLSSignupError() {
		//DO NOTHING
	}

	@Override
	public void onSCLSExceptionMessage(Exception e, String details) {
		Logger.e(e);
	}

	@Override
	public void onSCLSStartSync() {
		Logger.d("SyncProcess.onSCLSStartSync()");
	}

	@Override
	public void onSCLSEndSync(boolean result, SignupExtraData signupExtraData) {
		Logger.d("SyncProcess.onSCLSEndSync(): " + result);		
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Only `SyncProcessSignupListener` implementations receive the signup result and extra
			// data, followed by `SyncEvent(2)`.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessSignupListener)
					((SyncProcessSignupListener)l).onSyncProcessEndSignup(result, signupExtraData);
		}
		EventBus.getDefault().post(new SyncEvent(2));
	}


	// ###################################################################################
	// Implements SyncClientUpdateUserProfileListener
	// ###################################################################################

	@Override
	public void onSCLUUPStartConnect() {
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}
	}

	@Override
	public void onSCLUUPConnectError() {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPStartDownload() {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPStartUpload() {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPDownloadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPUploadError() {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPUpdateUserProfileError(boolean result, boolean passwordOk) {
		//DO NOTHING
	}

	@Override
	public void onSCLUUPExceptionMessage(Exception e, String details) {
		Logger.e(e);
	}

	@Override
	public void onSCLUUPStartSync() {
		Logger.d("SyncProcess.onSCLUUPStartSync()");
	}

	@Override
	public void onSCLUUPEndSync(boolean result, boolean passwordOk, SyncUser syncUser) {
		// The log line and the listener receive `passwordOk` only; `result` and `syncUser` are not
		// forwarded.
		Logger.d("SyncProcess.onSCLUUPEndSync(): " + passwordOk);		
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessUpdateUserProfileListener)
					((SyncProcessUpdateUserProfileListener)l).onSyncProcessEndUpdateUserProfile(passwordOk);
		}
		EventBus.getDefault().post(new SyncEvent(2));
	}


	// ###################################################################################
	// Implements SyncClientCallFunctionListener
	// ###################################################################################

	@Override
	public void onSCFLStartConnect() {
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Function calls notify every listener at start, as the other request kinds do.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null) l.onSyncProcessStartSync();
		}
	}

	@Override
	public void onSCFLConnectError() {
		//DO NOTHING
	}

	@Override
	public void onSCFLStartDownload() {
		//DO NOTHING
	}

	@Override
	public void onSCFLStartUpload() {
		//DO NOTHING
	}

	@Override
	public void onSCFLDownloadError() {
		//DO NOTHING
	}

	@Override
	public void onSCFLUploadError() {
		//DO NOTHING
	}

	@Override
	public void onSCFLLoginError() {
		//DO NOTHING
	}

	@Override
	public void onSCFLStartSync() {
		//DO NOTHING
	}

	/**
	 * Exceptions from a remote function call are not logged, unlike those of the other request
	 * kinds.
	 */
	@Override
	public void onSCFLExceptionMessage(Exception e, String details) {
		//DO NOTHING
	}

	@Override
	public void onSCFLEndSync(int executionWorks, String commandResult) {
		Logger.d("SyncProcess.onSCFLEndSync(): " + executionWorks + ", " + commandResult);		
		// Inform client
		synchronized (mListOfSyncProcessListener) {
			// Only `SyncProcessCallFunctionListener` implementations receive the execution code
			// and command result text.
			for (SyncProcessListener l : mListOfSyncProcessListener)
				if (l != null && l instanceof SyncProcessCallFunctionListener)
					((SyncProcessCallFunctionListener)l).onSyncProcessEndCallFunction(executionWorks, commandResult);
		}
		EventBus.getDefault().post(new SyncEvent(2));
	}



}
