/*
 * Launcher splash screen that reads launch parameters from the starting intent, starts the app
 * singleton and, once permissions and Google Play services check out, opens the first form.
 * onCreate first parses either a deep link URL (an open or login command with query parameters) or
 * plain intent extras. It stores the external idq through App, credentials through AppLogin and
 * other values as JSMCache global values. If the app is not running yet, it shows the splash
 * layout and after STARTUP_DELAY runs initApp and then checkAndStartApp; otherwise the activity
 * just finishes. mAppIsInit carries the startup result into startFirstActivity.
 */
package com.belsaro.mdc.android.gui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMCache;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FrmStartSplash extends FrmModel implements View.OnClickListener{

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int STARTUP_DELAY = 500;
	
	private LinearLayout llSplashImage = null;
	private LinearLayout llSplashProgress = null;
	private ImageView imgSplash = null;
	private ImageView imgSplash1 = null;
	private TextView txtSplash = null;

	/**
	 * True when the App singleton was already running at creation or startup() returned without
	 * throwing; startFirstActivity opens a form only when it is true.
	 */
	private boolean mAppIsInit = false;

	/////////////////////////
	// OVERRIDE MANAGEMENT //
	/////////////////////////
	
	@Override
	protected boolean isAutoSyncForm() {
		// Returning false keeps the automatic sync of FrmModel from running on this screen.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content view is set, so this and the
		// fullscreen flag come before super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		// Get from intent the external parameters
		if(readExternalParams() == false){

			showDialog("Input params error", getResources().getString(R.string.ok), new DialogCallback() {
				@Override
				public void onPositiveButton(String textInputDialog) {
					finish();
				}
				@Override
				public void onNeutralButton() {}
				@Override
				public void onNegativeButton() {}
			});
			return;
		}

		// Check whether App is already running
		mAppIsInit = App.getInstance().imRunning();

		// When the app is already running, no splash is shown and the activity finishes straight
		// away, leaving the existing task as it is.
		if(mAppIsInit == false){ 

			// Start app
			setContentView(R.layout.frm_start_splash);

			try {
				// getSupportActionBar can return null when the theme has no action bar, so any
				// failure here is ignored.
				getSupportActionBar().hide();
			}catch (Exception e){}

			AppGuiCustomization mGuiCustomization = AppGuiCustomization.getInstance();

			llSplashImage = (LinearLayout) findViewById(R.id.llSplashImage);
			llSplashProgress = (LinearLayout) findViewById(R.id.llSplashProgress);

			llSplashImage.setVisibility(View.VISIBLE);
			llSplashProgress.setVisibility(View.GONE);

			imgSplash = (ImageView) findViewById(R.id.imgSplash);
			imgSplash1 = (ImageView) findViewById(R.id.imgSplash1);

			imgSplash.setScaleType(ScaleType.FIT_CENTER);
			imgSplash1.setVisibility(View.GONE);

			imgSplash.setScaleType(ScaleType.FIT_END);
			imgSplash1.setVisibility(View.VISIBLE);

			if(mGuiCustomization.getSplashImage().isCustomizedValue() == true)
				imgSplash.setImageBitmap(mGuiCustomization.getSplashImage().getValue());

			txtSplash = (TextView) findViewById(R.id.txtSplashMessage);
			txtSplash.setText(this.getString(R.string.msgInit));

			// Run the startup after a short delay
			new MdcHandler(){
				@Override
				public void handleMessage(Message msg) {

					// Start
					initApp();
					// checkAndStartApp runs even when initApp failed; in that case
					// startFirstActivity sees mAppIsInit false and only shows a toast.
					checkAndStartApp();
				}
			}.sendEmptyMessageDelayed(0, STARTUP_DELAY);


		}else{

			finish(); //do not start actual activity
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//////////////////////////////////
	// START APP/CHECK/SYNC METHODS //
	//////////////////////////////////

	private void initApp(){

		try{
			App.getInstance().startup(this);
			mAppIsInit = true;
		}catch(Exception e){
			// A startup exception is logged and swallowed, leaving mAppIsInit false.
			Logger.e(e);
		}
	}

	private void checkAndStartApp(){

		MdcHandler checkCoarseLocationHandler = new MdcHandler(){
			@Override
			public void handleMessage(Message msg) {

				getPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 0, new FrmModel.RequestPermessionCallback() {
					@Override
					public void onPermissionGranted(int requestCode) {
						if(checkPlayServices())
							syncIfGuestAndStartFirstActivity();
					}
					@Override
					public void onPermissionDenied(int requestCode) {
						showPermissionRequiredMessage();
					}
				});
			}
		};

		// Storage permission is requested first; a grant goes on to the Play services check and
		// the first form, a denial shows a snackbar that closes the app when it is dismissed.
		getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,0,  new FrmModel.RequestPermessionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				if(false)
					checkCoarseLocationHandler.sendEmptyMessage(0);
				else{
					if(checkPlayServices())
						syncIfGuestAndStartFirstActivity();
				}
			}
			@Override
			public void onPermissionDenied(int requestCode) {
				showPermissionRequiredMessage();
			}
		});

	}

	private void showPermissionRequiredMessage() {

		// The snackbar is anchored to the splash image layout, so this relies on the splash layout
		// having been set in onCreate.
		Snackbar snackbar = Snackbar.make(llSplashImage, "Autorizzare l'app per procedere", Snackbar.LENGTH_SHORT);
		snackbar.setCallback(new Snackbar.Callback() {
			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				super.onDismissed(snackbar, event);
				closeApp();
			}
		});
		snackbar.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false; a user-resolvable error shows the Play
		// services dialog and closes the app when it is dismissed, any other error closes the app
		// at once.
		if (result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				Dialog d = googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);
				d.setOnDismissListener((di)->{
					FrmStartSplash.this.closeApp();
				});
				d.show();
			}else
				closeApp();
			return false;
		}
		return true;
	}

	private void syncIfGuestAndStartFirstActivity(){
		startFirstActivity();
	}

	private void closeApp(){
		// The App singleton is shut down before finishing, so a later launch sees imRunning as
		// false and starts up again.
		App.getInstance().shutDown();
		finish();
	}

	private void startFirstActivity(){

		if(mAppIsInit == true){

			// The app parameter guicustomenableappbar selects the first form: FrmMdcApp when true,
			// FrmDataCollectionChoice otherwise.
			if(AppParams.getInstance().getBooleanValue("guicustomenableappbar") == true)
				showForm(FrmMdcApp.class, false, true);
			else
				showForm(FrmDataCollectionChoice.class, false, true);

		}else{
			showToast("Unable to start application.");
		}
	}

	private void bringAppInForeground(){

		Class classActivity = AppParams.getInstance().getBooleanValue("guicustomenableappbar") == true ? FrmMdcApp.class : FrmDataCollectionChoice.class;

		Intent intent = new Intent(this, classActivity);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the chosen form to the front
		// and clears activities above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	////////////////////////////
	// EXTERNAL PARAMS METHOD //
	////////////////////////////

	private  Map<String,String> getUrlParams(String urlDataString){

		Map<String,String> params = new LinkedHashMap<String, String>();
		int idx;
		String[] elements;
		try{
			elements = urlDataString.substring(urlDataString.indexOf("?")+1).split("&");
			for (String element:elements){
				try{
					idx = element.indexOf("=");
					// A pair with no "=" makes substring(0, -1) throw; it is logged and skipped,
					// and the other pairs are still read.
					params.put(URLDecoder.decode(element.substring(0, idx),"UTF-8"), URLDecoder.decode(element.substring(idx+1),"UTF-8"));
				}catch(Exception e){
					Logger.e(e);
				}
			}
		}catch(Exception e){
			Logger.e(e);
		}

		return params;
	}

	private String getUrlCommand(String urlDataString){

		String command = "";
		try{
			int end = urlDataString.indexOf("?");
			if(end < 0)
				end = urlDataString.length();
			command = urlDataString.substring(urlDataString.lastIndexOf("/")+1,end);
		}catch(Exception e){
			Logger.e(e);
		}
		return command;
	}

	private boolean readExternalParams(){

		Intent intent = getIntent();

		boolean isURLCall = true;

		try{
			// A deep link is recognised by its scheme matching the intentFilterScheme resource,
			// ignoring case; a missing scheme or any error falls back to the extras branch.
			isURLCall = StringUtils.trim(intent.getScheme()).equalsIgnoreCase(getResources().getString(R.string.intentFilterScheme)); //if true, is a deep link call
		}catch(Exception e){
			Logger.e(e);
			isURLCall = false;
		}

		if(isURLCall == true){

			try{
				String urlData = StringUtils.trim(intent.getDataString());
				String command = getUrlCommand(urlData);
				Map<String,String> params = getUrlParams(urlData);

				Logger.d("FrmStartSplash.readExternalParams: commad=" + command);
				Logger.d("FrmStartSplash.readExternalParams: params=" + params.keySet());

				if(command.equalsIgnoreCase("open")){

					// Save the parameter idq
					String idq = StringUtils.trim(params.get("idq"));
					App app = App.getInstance();
					// The idq string goes through NumberUtils with -1 passed as the default value.
					app.setExternalIdq(NumberUtils.convertStringToInteger(idq, -1));

					// Save param
					for (String key:params.keySet()) {
						if(!key.equalsIgnoreCase("idq")) {
							JSMCache cache = new JSMCache();
							// Every other query key is stored upper-cased with an EXTAPP_ prefix,
							// so note=x becomes EXTAPP_NOTE = "x".
							cache.setGlobalValue("EXTAPP_" + key.toUpperCase(), params.get(key));
						}
					}

				}else if(command.equalsIgnoreCase("login")){

					// Save the app params
					String username = StringUtils.trim(params.get("username"));
					String pwd = StringUtils.trim(params.get("password"));

					if(username.isEmpty() || pwd.isEmpty())
						return false;

					AppLogin mAppLogin = AppLogin.getInstance();
					mAppLogin.setExternalLoginParams(username,pwd,0);

					// Save the parameter idq
					String idq = StringUtils.trim(params.get("idq"));
					App app = App.getInstance();
					app.setExternalIdq(NumberUtils.convertStringToInteger(idq, -1));

					// Save param
					for (String key:params.keySet()) {
						// idq and the credentials are left out of the cache; the credentials go
						// only to AppLogin, with a session timeout of 0.
						if(!key.equalsIgnoreCase("idq") && !key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("password")) {
							JSMCache cache = new JSMCache();
							cache.setGlobalValue("EXTAPP_" + key.toUpperCase(), params.get(key));
						}
					}
				}

			}catch(Exception e){
				Logger.e(e);
			}

		}else{

			try{
				String idq = StringUtils.trim(intent.getStringExtra("mdcintentidq"));
				// The idq extra is taken from mdcintentidq, falling back to EXT_IDQ when the first
				// is empty.
				if(idq.isEmpty()){
					idq = StringUtils.trim(intent.getStringExtra("EXT_IDQ"));
				}
				App app = App.getInstance();
				app.setExternalIdq(NumberUtils.convertStringToInteger(idq, -1));

				Logger.d("FrmStartSplash.readExternalParams Idq: " + idq);

			}catch(Exception e){
				Logger.e(e);
			}

			try{
				String user = StringUtils.trim(intent.getStringExtra("mdcintentextrauser"));
				String pwd = StringUtils.trim(intent.getStringExtra("mdcintentextrapwd"));
				// A missing timeout extra gives 0.
				int sessionTimeout = intent.getIntExtra("mdcintentextratimeout",0);

				AppLogin mAppLogin = AppLogin.getInstance();
				mAppLogin.setExternalLoginParams(user,pwd,sessionTimeout);

				// Only the password length is logged, as a run of asterisks.
				Logger.d("FrmStartSplash.readExternalParams user:" + user + ", pwd:" + StringUtils.getStringOf('*',pwd.length()) + ", sessionTimeout:" + sessionTimeout);

			}catch(Exception e){
				Logger.e(e);
			}

			// Each extra is read in its own try block, so one failing value does not stop the
			// others from being stored.
			try{
				JSMCache cache = new JSMCache();
				String param1 = StringUtils.trim(intent.getStringExtra("PARAM1"));
				cache.setGlobalValue("EXTAPP_PARAM1",  param1);
				Logger.d("Setting external PARAM1: " + param1);
			}catch(Exception e){
				Logger.e(e);
			}
			try{
				JSMCache cache = new JSMCache();
				String param2 = StringUtils.trim(intent.getStringExtra("PARAM2"));
				cache.setGlobalValue("EXTAPP_PARAM2",  param2);
				Logger.d("Setting external PARAM2: " + param2);
			}catch(Exception e){
				Logger.e(e);
			}
			try{
				JSMCache cache = new JSMCache();
				String param3 = StringUtils.trim(intent.getStringExtra("PARAM3"));
				cache.setGlobalValue("EXTAPP_PARAM3",  param3);
				Logger.d("Setting external PARAM3: " + param3);
			}catch(Exception e){
				Logger.e(e);
			}
			try{
				JSMCache cache = new JSMCache();
				HashMap<String,String> globalCache = (HashMap<String,String>) intent.getSerializableExtra("EXTAPP_GLOBALCACHE");
				if(globalCache != null){
					String value;
					for(String key:globalCache.keySet()){
						value = StringUtils.trim(globalCache.get(key));
						// Keys of the EXTAPP_GLOBALCACHE map are stored as given, without the
						// EXTAPP_ prefix or upper-casing; only values are trimmed.
						cache.setGlobalValue(key,  value);
						Logger.d("Setting external global cache value " + key +  ": " + value);
					}
				}
			}catch(Exception e){
				Logger.e(e);
			}
		}

		return true;
	}

	///////////////////////////////
	// SOFT KEY MANAGEMENT METHODS
	///////////////////////////////

	@Override
	public void onClick(View view) {}

	/**
	 * Consuming every key press keeps Back from leaving the splash while startup is in progress.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Prevent the return to other activities
		return true;
	}

}
