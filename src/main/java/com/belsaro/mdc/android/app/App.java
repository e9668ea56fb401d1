/*
 * Application subclass that stores itself in a static field so the other singletons in this
 * package can reach a Context through getInstance. The splash screen calls startup, which
 * initialises AppStatus, opens the database and then runs init. init resets parameters, topics,
 * login, sync and services, and sends a usage report. shutDown stops those services again. The
 * class also holds shared state that any screen can read or change: a running flag, an external
 * questionnaire id and a list of questionnaire ids to force reopen.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.belsaro.android.lib.GulliverLib;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.appupdater.AppUpdater;
import com.belsaro.appupdater.AppUpdaterListener;
import com.belsaro.appupdater.enums.Display;
import com.belsaro.appupdater.enums.UpdateFrom;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.activation.ActivationCodeRecoverModel;
import com.belsaro.mdc.android.advancedfeatures.analyticsfacebook.FacebookAnalyticsManager;
import com.belsaro.mdc.android.advancedfeatures.analyticsgoogle.GoogleAnalyticsManager;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.firebase.FrBaseRegistration;
import com.belsaro.mdc.android.firebase.FrBaseTopics;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.util.Vector;

public class App extends MultiDexApplication implements AppParams.ParamsKeys {
	private final static String TAG = "APP";
	/**
	 * Assigned in onCreate, so getInstance returns null until the platform has created the
	 * application object.
	 */
	private static App me;  
	
	/**
	 * Ordered ids that may repeat. set replaces the whole list with one id, add appends, remove
	 * drops the first equal entry, and get reads the first entry or -1 when the list is empty.
	 */
	private Vector<Integer> mForceReopenQuestionnaireIdq;  
	/**
	 * -1 means no external id; resetExternalIdq restores it.
	 */
	private int mExternalIdq = -1;
	private double mScreenInches = 0;

	/**
	 * True only from the end of startup until shutDown, and reset to false in onCreate.
	 */
	private boolean mImRunning = false;

	
	public static App getInstance() {
		return me;
	}
	
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG+" - onCreate");
		me = this;  
		mImRunning = false;
		// Created here rather than at the declaration, so the force-reopen methods need onCreate
		// to have run first.
		mForceReopenQuestionnaireIdq = new Vector<Integer>();
		Logger.init(me);
	}

	public void onTerminate() {
		super.onTerminate();
		Logger.d(TAG+" - onTerminate");
	}
	
	/**
	 * Builds an activation key from the login state and, only when the key is not empty, reports
	 * the device and app details through AppActivation with no listener. Any exception is logged
	 * and swallowed, so init always continues past this step.
	 */
	private void sendUsageDataIfNecessary() {
		try {
			String activationCode = "";
			String user = "";
			String password = "";
			String serverUrl = "";
			String serverArea = "";
			AppParams params = AppParams.getInstance();
			AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
			user = userParams.getUser();
			password = userParams.getPassword();
			serverUrl = userParams.getServerUrl();
			serverArea = userParams.getServerArea();		
			String syncUsageData = params.getStringValue("syncusagedata");

			ActivationCodeRecoverModel activationCodeRecoverModel = new ActivationCodeRecoverModel(user, password, serverUrl);
			new Gson().toJson(activationCodeRecoverModel);
			

			AppLogin appLogin = AppLogin.getInstance();
			String code = appLogin.getActivationCode();
			activationCode = "";
			// CODE uses the stored code, or else user and password joined by "|". SIGNUP uses the
			// stored code, or else user and server area, so user "u1" with area "eu" gives
			// "u1|eu". Any other activation type leaves the key empty, and nothing is sent.
			if (appLogin.getActivationType() == AppLogin.ActivationType.CODE) {
				if (code.isEmpty()) activationCode = user + "|" + password;
				else activationCode = code;
			} else if (appLogin.getActivationType() == AppLogin.ActivationType.SIGNUP) {
				if (code.isEmpty()) activationCode = user + "|" + serverArea;
				else activationCode = code;
			} 
			if (!activationCode.isEmpty()) {
				AppActivation.getInstance().sendUsageData(activationCode, getDeviceId_2(), 
						"Android", 
						android.os.Build.VERSION.RELEASE, 
						StringUtils.trim(android.os.Build.MODEL), 
						"com.belsaro.mdc.android.gui.smmob", 
						getVersionStr(), 
						syncUsageData, 
						null);
			}			
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/**
	 * Order matters here. Defaults are filled in before any parameter is read. Login is
	 * initialised before its user params are passed to the logger and the usage report.
	 */
	private void init() {
		
		AppParams params = AppParams.getInstance();
		
		params.setDefaultValuesIfAreBlanck();

		FacebookAnalyticsManager.getInstance();
		GoogleAnalyticsManager.getInstance();
		
		Logger.setRemoteLogEnabled(params.getBooleanValue("remotelogenabled"));
		
		// Reset all topics
		FrBaseTopics.getInstance().unsuscribeFromAll();
		
		AppLogin appLogin = AppLogin.getInstance();
		appLogin.init();
		Logger.addString("SERVER_URL", appLogin.getUserParams().getServerUrl());
		Logger.addString("SERVER_USER", appLogin.getUserParams().getUser());
		
				
		sendUsageDataIfNecessary();
		
		AppDateTime.getInstance();
		AppSyncLog.getInstance().clear(); // <- This clears the sync logs from beginning (restart) 
		AppTtsProcess.getInstance();
		// Cancels any alarm left from an earlier run. Only startSyncProcess schedules auto sync
		// again.
		AppAutoSyncProcess.getInstance().stopSyncProcess();

		File download_folder = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME+"/");
		// mkdirs also creates missing parent folders; its result is not checked.
		if(!download_folder.exists()) download_folder.mkdirs();
		

		// The debug database server starts only for a positive port. The default of 0 leaves it
		// off.
		int landb_db_port = params.getIntValue("landbdebugport", 0);
		if(landb_db_port > 0) {
			DebugDB.start(this, landb_db_port);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// widthPixels/xdpi is float division. Example: 1080 px at 432 dpi gives 2.5 in and 1920 px
		// gives about 4.44 in, a 5.1 in diagonal, which is stored as it is.
		double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
		double screenInches = Math.sqrt(x+y);
		// getScreenInches returns 0 until init has run.
		mScreenInches = screenInches;

		FrBaseRegistration.getInstance(this).startRegistration();
    	
	}
	
	/**
	 * The activity parameter is not used. startup may run again after shutDown, and each call
	 * repeats init in full, which clears the sync log and unsubscribes from all topics again.
	 */
	public void startup(final FrmStartSplash activity) {
		Logger.d("App.startup, already running: "+mImRunning);
		
		// Disable HTTP keep-alive
		System.setProperty("http.keepAlive", "false");	
		// Disable analysis log 
		GulliverLib.enableLog(false);
		
		AppStatus.init();			
		AppDb.getInstance(); // Get instance of database
		init();
		
		mImRunning = true;
	}

	private void encryptDbAndInit() {
        // Encryption comes first so that init works on the encrypted database.
        AppDb.getInstance().encrypt();
        ProgressDialog.dismissWaitingDialog();
        // Continue after dialog is dismissed
        this.init();				
	}
	
	/**
	 * Each service is stopped in its own try block, so one failure does not keep the rest from
	 * stopping. The location tracker keeps running when background tracking is set.
	 */
	public void shutDown()   {
		Logger.d("App.shutDown");
		
		try { AppAutoSyncProcess.getInstance().stopSyncProcess(); } catch (Exception e) {}
		try { AppTtsProcess.getInstance().shutdown(); } catch (Exception e) {}
		try { AppDb.getInstance().close(); } catch (Exception e) {}
		try { if(!LocationParams.getInstance().getBackground()) AppLocation.getInstance().stopLocationTracker(); } catch (Exception e) {}
		try { FrBaseRegistration.getInstance(this).stopRegistration(); } catch (Exception e) {}
		try { AppBeacon.getInstance().stopDiscovering(); } catch (Exception e) {}
		try { DebugDB.shutDown(); } catch (Exception e) {}
		
		mImRunning = false;
	}
	
	@Override 
	public void onLowMemory() {
		super.onLowMemory();
		Logger.re("App.onLowMemory");
	}
			
	/**
	 * The check runs only when the forceupdatefromstore parameter is true, and it asks Google Play
	 * and shows a dialog. Any exception is swallowed, and in that case the listener is not called.
	 */
	public void checkUpdates(final Context context, final AppUpdaterListener appUpdaterListener) {
		try {
			boolean forceTryUpdateFromPlayStore = AppParams.getInstance().getBooleanValue("forceupdatefromstore");
			if(forceTryUpdateFromPlayStore) {
				AppUpdater appUpdater = new AppUpdater(context);
				appUpdater.setSimulateUpdateAvailable(false);
				appUpdater.setDialogButtonDoNotShowAgain("");
				appUpdater.setDialogButtonDismiss("");
				appUpdater.setUpdateFrom(UpdateFrom.GOOGLE_PLAY);
				appUpdater.setDisplay(Display.DIALOG);  
				appUpdater.start(appUpdaterListener);
			}
		} catch(Exception e) {}
	}
	
	public boolean imRunning() {
		return mImRunning;
	}

	public int getExternalIdq() {
		return mExternalIdq;
	}
	
	public void setExternalIdq(int externalIdq) {
		this.mExternalIdq = externalIdq; 
	}
	
	public void resetExternalIdq() {
		mExternalIdq = -1;
	}
	
	public double getScreenInches() {
		return mScreenInches;
	}
	
	public void setForceReopenQuestionnaireIdq(int forceReopenQuestionnaireIdq) {
		mForceReopenQuestionnaireIdq.clear();
		mForceReopenQuestionnaireIdq.add(forceReopenQuestionnaireIdq);
	}
	
	public int getForceReopenQuestionnaireIdq() {
		return mForceReopenQuestionnaireIdq.size()>0? mForceReopenQuestionnaireIdq.get(0).intValue() : -1;
	}
	
	public void addForceReopenQuestionnaireIdq(int forceReopenQuestionnaireIdq) {
		mForceReopenQuestionnaireIdq.add(forceReopenQuestionnaireIdq);
	}
	
	public void removeForceReopenQuestionnaireIdq(int forceReopenQuestionnaireIdq) {
		// Boxing to Integer selects Vector.remove(Object), which removes the value. Passing a
		// plain int would select remove(int) and remove by index.
		mForceReopenQuestionnaireIdq.remove(new Integer(forceReopenQuestionnaireIdq));
	}
	
	public boolean isForceReopenQuestionnaireIdq(int forceReopenQuestionnaireIdq) {
		return mForceReopenQuestionnaireIdq.contains(new Integer(forceReopenQuestionnaireIdq));
	}
	
	
	/**
	 * Looks up versionName for the fixed package name and returns an empty string if the lookup
	 * throws.
	 */
	public String getVersionStr() {
		String res = "";
		try {
			res = getPackageManager().getPackageInfo("com.belsaro.mdc.android.gui.smmob", 0).versionName;
		} catch (Exception e) {
			Logger.e(e);
		}
		return res;
	}
	
	/**
	 * False when there is no active network, when it is not connected, or when the lookup throws.
	 */
	public boolean isNetworkAvailable() {
		boolean ok = false;
		
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			ok = (networkInfo != null && networkInfo.isConnected());
		} catch (Exception e) {}
		
		return ok; 
	}
	
	public boolean fileExists(String file) {
		boolean ok = false;
		// getFileStreamPath resolves the name inside the app's private files directory, not as an
		// arbitrary path.
		File f = getFileStreamPath(file);
		if(f!=null) ok = f.exists();
		return ok;
	}
	
	/**
	 * PERMISSION_GRANTED only if every listed permission is granted. The loop stops at the first
	 * denied one, and an empty array counts as granted.
	 */
	public static int checkSelfPermission(@NonNull Context context, @NonNull String[] permission) {
        int result = PackageManager.PERMISSION_GRANTED;
		for (String perm : permission) {
			if(ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
				result = PackageManager.PERMISSION_DENIED;
				break;
			}
		}
		return result;
	}
				
	public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
		return ActivityCompat.checkSelfPermission(context, permission);
	}
	
	public String getDeviceId_2() {
		// The Settings.Secure ANDROID_ID, which sendUsageDataIfNecessary reports as the device id.
		String imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return imei;
	}
	
}
