/*
 * Shows the dashboard of enabled questionnaires ("apps") and questionnaire groups, and starts data
 * collection or a sync from it. A two-page ViewFlipper holds the main grid (groups plus ungrouped
 * questionnaires) and a sub grid for the selected group, while the navigation drawer gets a user
 * header, ordered app shortcuts and fixed menu items. onCreate binds the views; onResume applies
 * the column counts, starts the barcode reader and the auto sync, and registers on the EventBus;
 * onResumed then either schedules a sync or calls refresh, and checks activation or login. Opening
 * a questionnaire goes through startDataCollectionUIDelayed, startDataCollectionUI and
 * startDataCollection, guarded by the AppStatus busy lock and the mDataCollectionCanStart flag. A
 * sync goes through startSyncUI or a queued runnable into startSync, which releases the same lock
 * when the sync ends.
 */
package com.belsaro.mdc.android.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.badge.BadgeView;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.appupdater.AppUpdaterListener;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppAutoSyncProcess;
import com.belsaro.mdc.android.app.AppAutoSyncProcessListener;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnairesDrafts;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnairesGroups;
import com.belsaro.mdc.android.gui.dialog.AboutDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialogListener;
import com.belsaro.mdc.android.gui.dialog.LocalCopiesHistoryPickerDialog;
import com.belsaro.mdc.android.gui.dialog.QuestionnaireDraftsPickerDialog;
import com.belsaro.mdc.android.gui.dialog.QuestionnaireDraftsPickerDialogListener;
import com.belsaro.mdc.android.gui.dialog.SyncReportDialog;
import com.belsaro.mdc.android.gui.dialog.SyncReportDialogListener;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.OnActivityResultListener;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.model.eventbus.ChangedDeviceLocationSettingsEvent;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FrmDataCollectionChoice extends FrmModel implements AdapterView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Icons narrower than this many pixels are scaled to a square of this size in getView; a 48x40
	 * icon becomes 64x64, so its aspect ratio is not kept.
	 */
	private static final int MIN_APP_ICONS_WIDTH = 64;
	/**
	 * Milliseconds between showing the waiting dialog and running startDataCollectionUI in
	 * startDataCollectionUIDelayed.
	 */
	private static final int DELAY_DATACOLLECTION_START = 200; // 200 msec

	/**
	 * Cleared the first time an external questionnaire is opened from
	 * loadMainQuestionnairesAndQuestionnairesGroups; on any later load with mExternalSelectedQ
	 * set, the activity finishes instead of opening it again.
	 */
	private boolean firstTimeShow = true;

	private ViewFlipper flip = null;

	/**
	 * Child indexes of the ViewFlipper: page 0 holds the main grid, page 1 the grid of the group
	 * picked in onItemClick.
	 */
	private static final int GROUPS_PAGE_INDEX = 0;
	private static final int APPS_PAGE_INDEX = 1;

	private GridView questionnairesAndGroupsMainList = null;
	private GridView questionnairesSubList = null;
	private SwipeRefreshLayout mSwipeRefresh = null;
	private LinearLayout llMainBottomMessage = null;
	private LinearLayout llBottomMessage = null;
	private ImageView imgBottomMessage = null;
	private TextView lblBottomMessage = null;

	private LinearLayout llBottomSyncMessage = null;
	private TextView lblBottomSyncMessage = null;


	private NavigationView navView = null;
	private LinearLayout llNavHeader = null;
	private CircleImageView imgProfile = null;
	private TextView txtNavHeaderProfileUserName = null;
	private TextView txtNavHeaderProfileTitle = null;

	private LinearLayout llImgHeader = null;
	private RelativeLayout rlImgHeader = null;
	private ImageView imgHeader = null;
	private ProgressBar prgImgHeader = null;


	/**
	 * Idq values of the group picked in onItemClick; loadQuestionnaireOfGroup filters by it, and
	 * backOrExitActionPerformed only returns to page 0 when it is non-empty.
	 */
	private Vector<Integer> vOfIdqOfSelectedGroup = null;
	/**
	 * Every idq belonging to any group, rebuilt on each main load; questionnaires listed here are
	 * left off the main grid and are reached only through their group.
	 */
	private Vector<Integer> vOfIdqInGroups = null;

	/**
	 * Read from parameters in onResume (default 1) and reapplied by onConfigurationChanged on
	 * rotation.
	 */
	private int portraitColumnCount = 1;
	private int landscapeColumnCount = 1;

	private ActivationDialog mActivationDialog = null;

	/**
	 * Counts reported by the last finished sync; reset to 0 when a sync starts and passed to
	 * SyncReportDialog.
	 */
	private int mLastSyncSentIdgrCount = 0;
	private int mLastSyncSentFileCount = 0;

	private SyncReportDialog mSyncReportDialog = null;

	/**
	 * Questionnaire whose idq matched App's external idq during the main load; while set, onResume
	 * hides the flipper and the load either opens it or finishes the activity.
	 */
	private AExtQuestionnaire mExternalSelectedQ = null;

	/**
	 * Opened at the end of onResumed and closed after startDataCollection has started a
	 * collection, so each resume allows one start at most.
	 */
	private boolean mDataCollectionCanStart = false;


	/**
	 * Item id of the messenger entry in the app menu group; onNavigationItemSelected checks for it
	 * before treating any other item id of that group as an idq.
	 */
	private static final int MDCM_MENU_ITEM_ID = -98565;

	/**
	 * Pairs a questionnaire with its dashboard or left-menu order so both lists can be sorted with
	 * Collections.sort.
	 */
	private class OrderedAExtQuestionnaire implements Comparable<OrderedAExtQuestionnaire>{

		private final AExtQuestionnaire mQuestionnaire;
		private final int mOrder;

		public OrderedAExtQuestionnaire(AExtQuestionnaire q, int order){
			mQuestionnaire = q;
			mOrder = order;
		}

		public AExtQuestionnaire getQuestionnaire(){
			return mQuestionnaire;
		}

		public int getOrder(){
			return mOrder;
		}

		@Override
		public int compareTo(@NonNull OrderedAExtQuestionnaire other) {
			// Sort key: the order zero-padded to 10 digits, a dash, then the lower-cased
			// description filled to 100 characters. Order 3 with "Visit" gives
			// "0000000003-visit...", which sorts before order 12 ("0000000012-..."), and equal
			// orders fall back to the description. A negative order formats as "-000000005", which
			// sorts ahead of every positive one.
			String desc1 = String.format("%010d", getOrder())+"-"+ StringUtils.getStringEndFill(getQuestionnaire().getNormalizedDesc().toLowerCase(),100);
			String desc2 = String.format("%010d", other.getOrder())+"-"+ StringUtils.getStringEndFill(other.getQuestionnaire().getNormalizedDesc().toLowerCase(),100);
			return desc1.compareTo(desc2);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.frm_collection_choice);

		// Hide left side of toolbar
		setTitle("");		
		
		AppParams appParams = AppParams.getInstance();

		// Reset so an external questionnaire found in the first load of this instance is opened
		// rather than closing the activity.
		firstTimeShow = true;

		vOfIdqOfSelectedGroup = new Vector<>();
		vOfIdqInGroups = new Vector<>();

		// Config base layout
		flip = findViewById(R.id.viewFlipper);
		// No animations, so page 0 appears without a transition.
		flip.setInAnimation(null);
		flip.setOutAnimation(null);
		flip.setDisplayedChild(GROUPS_PAGE_INDEX);

		llImgHeader = findViewById(R.id.llImgHeader);
		rlImgHeader = findViewById(R.id.rlImgHeader);
		imgHeader = findViewById(R.id.imgHeader);
		prgImgHeader = findViewById(R.id.prgImgHeader);

		questionnairesAndGroupsMainList = findViewById(R.id.questionnairesAndGroupsMainList);
		questionnairesSubList = findViewById(R.id.questionnairesSubList);
		llMainBottomMessage = findViewById(R.id.mainBottomMessageLayout);
		llBottomMessage = findViewById(R.id.bottomMessageLayout);
		imgBottomMessage = findViewById(R.id.bottomMessageImg);
		lblBottomMessage = findViewById(R.id.bottomMessageLbl);
		llBottomSyncMessage = findViewById(R.id.bottomSyncMessageLayout);
		lblBottomSyncMessage = findViewById(R.id.bottomSyncMessageLbl);

		// The drawer header is inflated by hand, filled by setUserInfo and only then added to
		// navView, so the header fields exist before the drawer is built.
		llNavHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.frm_collection_choice_nav_header, null);
		llNavHeader.setBackgroundColor(AppGuiCustomization.getInstance().getNavigationDrawerHeaderBackgroundColor());

		imgProfile = llNavHeader.findViewById(R.id.imgProfile);

		txtNavHeaderProfileUserName = llNavHeader.findViewById(R.id.navHeaderTxtProfileUserName);
		txtNavHeaderProfileTitle = llNavHeader.findViewById(R.id.navHeaderTxtProfileTitle);

		setUserInfo();

		// Setup navView and corresponding menu items
		navView = findViewById(R.id.nav_view);
		navView.addHeaderView(llNavHeader);
		navView.setNavigationItemSelectedListener(this);

		// Show logout only if an user is logged
		AppLogin appLogin = AppLogin.getInstance();
		// Logout stays hidden when the parameter forces it off or when the login type is NONE.
		MenuItem navMenuUserLogout = navView.getMenu().findItem(R.id.navMenuUserLogout);
		navMenuUserLogout.setVisible(false);
		if (!appParams.getBooleanValue("guicustomforcehidelogoutmenu") && appLogin.getLoginType() != AppLogin.LoginType.NONE) {
			navMenuUserLogout.setVisible(true);
		}

		MenuItem navMenuNotificationHistory = navView.getMenu().findItem(R.id.navMenuNotificationHistory);
		navMenuNotificationHistory.setVisible(false);
		if (true) {
			navMenuNotificationHistory.setVisible(true);
		}

		MenuItem navMenuConfig = navView.getMenu().findItem(R.id.navMenuConfig);
		// Hidden here; setNavigationViewMenuItemsApp copies each fixed item's visibility, so it
		// stays hidden after the menu is rebuilt.
		navMenuConfig.setVisible(false);

		mSwipeRefresh = findViewById(R.id.swipeRefresh);
		mSwipeRefresh.setColorSchemeResources(R.color.refresh_progress_0, R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
		// Pull-to-refresh starts a sync without the progress dialog; if the app is busy,
		// startSyncUI just stops the spinner.
		mSwipeRefresh.setOnRefreshListener(() -> startSyncUI(false));

		// Beacon discovery and the update check run once per activity instance, not on each
		// resume.
		checkBeacons();

		checkAppUpdatesAvailable();

	}


	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Every resume returns to the main page without animation, even if a group page was
		// showing.
		flip.setInAnimation(null);
		flip.setOutAnimation(null);
		flip.setDisplayedChild(GROUPS_PAGE_INDEX);

		AppParams appParams = AppParams.getInstance();

		portraitColumnCount = appParams.getIntValue("guicustomdashboardcolumncountportrait",1);
		landscapeColumnCount = appParams.getIntValue("guicustomdashboardcolumncountlandscape",1);

		Configuration configuration = getResources().getConfiguration();

		// Orientations other than portrait or landscape leave the current column counts untouched.
		if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
			questionnairesAndGroupsMainList.setNumColumns(portraitColumnCount);
			questionnairesSubList.setNumColumns(portraitColumnCount);
		}else{
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				questionnairesAndGroupsMainList.setNumColumns(landscapeColumnCount);
				questionnairesSubList.setNumColumns(landscapeColumnCount);
			}
		}

		// Hides the grids while an external questionnaire is about to be opened, so the dashboard
		// does not flash first.
		if(mExternalSelectedQ != null){
			flip.setVisibility(View.INVISIBLE);
		}

		// Barcode reader and auto sync are started here and stopped in onDestroy and onPause
		// respectively.
		startKdc();

		startAutoSyncProcess();

		setHeaderUI();

		setBottomMessage();


		// Check if the session is expired
		if(AppLogin.getInstance().isSessionExpired()){
			// logout clears the login in AppLogin and opens FrmLogin through login().
			logout();
		}


		// Registration is guarded because onResume may run again without a matching onPause
		// unregister; events are only received while resumed.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}


	}

	@Override
	public void onResumed(){

		AppParams appParams = AppParams.getInstance();

		// The flag is consumed once: it is cleared before the sync is queued, so the next resume
		// does a normal refresh.
		if(appParams.getBooleanValue("synconresume")){
			appParams.setValue("synconresume", false);

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					startSync(true);
				}
			};

			// The runnable runs on the main thread once AppStatus is free and takes the busy lock;
			// onSyncProcessEndSyncData releases it.
			AppStatus.runOnMainThreadWhenFreeAndSetBusy(runnable, "FrmDataCollectionChoice.onResumed", 500);

		}else{
			// refresh(true) reloads both lists and may reopen the last or forced questionnaire.
			refresh(true);
		}

		// activateOrLogin returns true when it opened the activation dialog or the login form;
		// user info and location are refreshed only when neither was needed.
		if (!activateOrLogin()) {
			setUserInfo();

			checkLocation();
		}

		checkShowIntro();

		// Set last, after the refresh and checks above; startDataCollection refuses to start while
		// this is false.
		mDataCollectionCanStart = true;
	}


	@Override
	public void onPause(){
		super.onPause();

		// Pairs with startAutoSyncProcess in onResume so no timed sync fires while the dashboard
		// is not in front.
		AppAutoSyncProcess.getInstance().stopSyncProcess();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();		
		// Closes the barcode reader opened by startKdc.
		stopKdc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		// Uses the counts read in the last onResume; undefined orientations change nothing.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			questionnairesAndGroupsMainList.setNumColumns(portraitColumnCount);
			questionnairesSubList.setNumColumns(portraitColumnCount);
		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			questionnairesAndGroupsMainList.setNumColumns(landscapeColumnCount);
			questionnairesSubList.setNumColumns(landscapeColumnCount);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		closeDrawerMenu();

		// The double-click guard and the busy check both return false, leaving the item unhandled.
		if (!PreventDblClick.canClick("FrmDataCollectionChoice.onOptionsItemSelected")) {
			return false;
		}

		if (AppStatus.isBusy("FrmDataCollectionChoice.onOptionsItemSelected")) {
			return false;
		}

		switch (item.getItemId()) {
		// The toolbar home arrow behaves like the back key.
		case android.R.id.home:
			backOrExitActionPerformed();
			break;
		default:
			break;
		}

		return true;

	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {

		closeDrawerMenu();

		if (!PreventDblClick.canClick("FrmDataCollectionChoice.onNavigationItemSelected")) {
			return false;
		}

		if (AppStatus.isBusy("FrmDataCollectionChoice.onNavigationItemSelected")) {
			return false;
		}


		// App shortcuts sit in navMenuGroupApp with the questionnaire idq as item id, as built by
		// setNavigationViewMenuItemsApp.
		int groupId = menuItem.getGroupId();
		int itemId = menuItem.getItemId();

		if(groupId == R.id.navMenuGroupApp){

			// Open a questionnaire (app)
			if(itemId == MDCM_MENU_ITEM_ID){
				// Open mdcm messenger
				GuiUtils.openMdcMessenger(this, null);
			}else{
				try {
					// A failed lookup of that idq is only logged; nothing is opened.
					AExtQuestionnaire q = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecord(itemId);
					startDataCollectionUIDelayed(q);
				}catch (Exception e){
					Logger.d("Unable to load app: " + itemId);
				}
			}

		}else{
			// NavigationView menu
			if (itemId == R.id.navMenuSync) {
				startSyncUI(true);
			} else if (itemId == R.id.navMenuNotificationHistory) {
				showForm(FrmNotificationHistory.class, true, false);
			} else if (itemId == R.id.navMenuConfig) {
				showForm(FrmConfig.class, true, false);
			} else if (itemId == R.id.navMenuAbout) {
				AboutDialog about = new AboutDialog(this);
				about.setReActivationLinkVisible(true);
				about.show();
			} else if (itemId == R.id.navMenuUserLogout) {
				confirmLogout();
			}
		}

		// Returning false keeps the tapped item from being shown as selected.
		return false;
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		closeDrawerMenu();

		if (!PreventDblClick.canClick("FrmDataCollectionChoice.onItemClick")) {
			return;
		}

		if (AppStatus.isBusy("FrmDataCollectionChoice.onItemClick")) {
			return;
		}


		// Both grids use this listener, so the item can come from either page.
		QuestionnaireOrGroupArrayItem currentQuestionnaireItem = (QuestionnaireOrGroupArrayItem)adapterView.getItemAtPosition(position);

		// A questionnaire starts data collection; a group opens page 1 filled with its
		// questionnaires.
		if(currentQuestionnaireItem.getType() == QuestionnaireOrGroupArrayItem.TYPE_QUESTIONNAIRE){

			startDataCollectionUIDelayed(currentQuestionnaireItem.getQ());

		}else if(currentQuestionnaireItem.getType() == QuestionnaireOrGroupArrayItem.TYPE_GROUP){

			QuestionnaireOrGroupArrayItem currentQuestionnaireGroupItem = (QuestionnaireOrGroupArrayItem)adapterView.getItemAtPosition(position);

			vOfIdqOfSelectedGroup.clear();
			// The selected group's own idq list replaces the previous selection and feeds
			// loadQuestionnaireOfGroup.
			vOfIdqOfSelectedGroup = currentQuestionnaireGroupItem.getQuestionnaireGroup().getIdqList();

			loadQuestionnaireOfGroup();

			// Switch to next list view
			Animation nextFlipAnimation = AnimationFactory.inFromRightAnimation(180, null);
			flip.setAnimation(nextFlipAnimation);
			flip.setDisplayedChild(APPS_PAGE_INDEX);

			// Hide the view at bottom of the app list
			llMainBottomMessage.setVisibility(View.GONE);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is always consumed here; backOrExitActionPerformed decides between leaving the
		// group page and exiting.
		case KeyEvent.KEYCODE_BACK:
			backOrExitActionPerformed();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Subscribe
	public void onPushNotificationEvent(PushNotificationEvent event) {

		// Only sync notifications are handled, and one is skipped while a data sync is already
		// running.
		if(event.isSync()){
			if(AppSync.getInstance().isSyncDataRunning()){
				Logger.d("FrmDataCollectionChoice.onPushNotificationEvent skipped already sync");
			}else{
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						startSync(true);
					}
				};

				// The sync waits for AppStatus to be free and runs on the main thread holding the
				// busy lock, which startSync's end callback releases.
				AppStatus.runOnMainThreadWhenFreeAndSetBusy(runnable, "FrmDataCollectionChoice.onPushNotificationEvent");
			}
		}
	}

	@Subscribe
	public void onChangedDeviceLocationSettingsEvent(ChangedDeviceLocationSettingsEvent event) {
		// Re-runs the location checks whenever the device location settings change.
		checkLocation();
	}


	/**
	 * True only when "hideintro" is off and the raw intro resource has at least one line; any
	 * exception while reading gives false.
	 */
	private boolean isShowIntro() {
		boolean showIntro = false;

		try{
			if (!AppParams.getInstance().getBooleanValue("hideintro")) {
				InputStream inputStream = getResources().openRawResource(R.raw.intro);
				List<String> htmlList =	IOUtils.readLines(inputStream, Charset.defaultCharset());
				if (htmlList.size() > 0) {
					showIntro = true;
				}
			}
		} catch (Exception e) {
		}

		return showIntro;
	}


	private void checkLocation(){

		final AppLocation appLocation = AppLocation.getInstance();

		// With device location off, the tracker is stopped first; it restarts only after
		// permission is granted and location is back on.
		if(!appLocation.isDeviceLocationEnabled("")) {
			appLocation.stopLocationTracker();
		}

		if (appLocation.isLocationTrackerEnabled()) {
			// The fine location permission is requested for the tracker; on grant it either asks
			// the user to enable device location or starts the tracker, and on denial nothing
			// happens.
			getPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, new RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int resultCode) {
					if(!appLocation.isDeviceLocationEnabled("")) {
						appLocation.showMessageDeviceLocationSettings(FrmDataCollectionChoice.this, null);
					}else{
						appLocation.startLocationTracker();
					}
				}
				@Override
				public void onPermissionDenied(int resultCode) {
				}
			});
		}else{
			// Tracker disabled in settings: make sure it is not running.
			appLocation.stopLocationTracker();
		}

	}

	private void checkShowIntro(){

		try {
			if (!AppParams.getInstance().getBooleanValue("hideintro")) {
				// The stream is closed by try-with-resources; a non-empty intro resource opens
				// FrmIntro, and every error is swallowed so the dashboard still shows.
				try (InputStream inputStream = getResources().openRawResource(R.raw.intro)) {
					List<String> htmlList =	IOUtils.readLines(inputStream, Charset.defaultCharset());
					if(htmlList.size() > 0){
						Intent intent = new Intent(this, FrmIntro.class);
						startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	private void checkBeacons(){

		final AppBeacon appBeacon = AppBeacon.getInstance();

		if(appBeacon.isBeaconEnabled()) {
			// Alarm beacons need fine location, other beacon use needs only coarse location.
			getPermission(appBeacon.isAlarmBeaconEnable() ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION, 0, new RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int resultCode) {

					// Bluetooth status
					if(appBeacon.startDiscovering() == AppBeacon.BeaconStartStatus.ERROR_BLUETOOTH){
						AppBeacon.showEnableBluetoothMessage(FrmDataCollectionChoice.this);
					}
				}
				@Override
				public void onPermissionDenied(int resultCode) {
				}
			});
		}

	}

	private void checkAppUpdatesAvailable() {
		try {
			// Both outcomes of the update dialog, abort or go to update, close this activity.
			App.getInstance().checkUpdates(FrmDataCollectionChoice.this, new AppUpdaterListener() {
				@Override
				public void onUpdateAvailableDialogAbort() {
					FrmDataCollectionChoice.this.finish();
				}
				@Override
				public void onUpdateAvailableDialogGoToUpdate() {
					FrmDataCollectionChoice.this.finish();
				}
			});
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void setHeaderUI(){

		// Hide header: DEFAULT
		llImgHeader.setVisibility(View.GONE);
		rlImgHeader.setVisibility(View.GONE);
		imgHeader.setVisibility(View.GONE);
		prgImgHeader.setVisibility(View.GONE);

		// Configure image
		String headerImageUrl = AppParams.getInstance().getStringValue("guicustomdashboardheaderimage");
		// With a URL set, the header and its progress bar are shown and AppImage loads the image
		// into imgHeader, driving the progress bar while loading.
		if(!headerImageUrl.isEmpty()){
			// Show header
			llImgHeader.setVisibility(View.VISIBLE);
			rlImgHeader.setVisibility(View.VISIBLE);
			prgImgHeader.setVisibility(View.VISIBLE);
			// Get image
			AppImage appImage = AppImage.with(this);
			appImage.loadDefault(headerImageUrl);
			appImage.progress(prgImgHeader);
			appImage.into(imgHeader);
		}
	}

	/**
	 * Name, decoded icon and idq of one drawer app shortcut; the idq becomes the menu item id.
	 */
	private class NavigationViewApp{

		private String appName = "";
		private Bitmap appImg = null;
		private int idq = -1;

		public NavigationViewApp(String appName, Bitmap appImg, int idq) {
			this.appName = appName;
			this.appImg = appImg;
			this.idq = idq;
		}

		public String getAppName() {
			return appName;
		}

		public Bitmap getAppImg() {
			return appImg;
		}

		public int getIdq() {
			return idq;
		}

	}


	/**
	 * Rebuilds the drawer menu: items of navMenuGroup1 and navMenuGroup2 are copied, the menu is
	 * cleared, app shortcuts are added, then the fixed items are re-added with their group, id,
	 * order, title, enabled state, icon and visibility. Items of any other group, such as
	 * shortcuts from an earlier call, are dropped, so repeated refreshes do not duplicate them.
	 */
	private void setNavigationViewMenuItemsApp(Vector<NavigationViewApp> vOfApps) {

		// Show the menu items/apps
		Menu navMenu = navView.getMenu();

		// Backup fixed menu items
		Vector<MenuItem> vOfExistingMenu = new Vector<>();
		for(int i=0; i<navMenu.size(); i++){
			MenuItem menuItem = navMenu.getItem(i);
			if((menuItem.getGroupId() == R.id.navMenuGroup1) || (menuItem.getGroupId() == R.id.navMenuGroup2)){
				vOfExistingMenu.add(menuItem);
			}
		}

		navMenu.clear();

		// Add mdcm menu item
		// Message menu
		if(!StringUtils.trim("").isEmpty()) {
			MenuItem newMenuItem = navMenu.add(R.id.navMenuGroupApp, MDCM_MENU_ITEM_ID, 0, R.string.mdcmMenu);
			newMenuItem.setIcon(R.drawable.ic_mdcm);
		}

		// Apps menu
		for(NavigationViewApp app:vOfApps){
			// Every shortcut gets menu order 0 and its idq as item id, which
			// onNavigationItemSelected reads back.
			MenuItem newMenuItem = navMenu.add(R.id.navMenuGroupApp, app.getIdq(), 0, app.getAppName());
			newMenuItem.setIcon(new BitmapDrawable(getResources(), app.getAppImg()));
		}

		// Restore menu items
		for(MenuItem existingMenuItem:vOfExistingMenu){
			MenuItem newMenuItem = navMenu.add(existingMenuItem.getGroupId(), existingMenuItem.getItemId(), existingMenuItem.getOrder(), existingMenuItem.getTitle());
			newMenuItem.setEnabled(existingMenuItem.isEnabled());
			newMenuItem.setIcon(existingMenuItem.getIcon());
			newMenuItem.setVisible(existingMenuItem.isVisible());
		}

	}

	private void startKdc(){
		// Start kdc listening, if necessary
		KdcBarcodeManager kdcBarcodeManager = KdcBarcodeManager.getInstance(this);
		// Opens the reader when the KDC barcode feature is enabled, otherwise closes a reader that
		// is still connected.
		if (BarcodeManager.isKdcBarcodeEnabled()) {
			kdcBarcodeManager.open();
		} else {
			if (kdcBarcodeManager.isConnected()) {
				kdcBarcodeManager.close();
			}
		}

	}

	private void stopKdc(){
		// Stop kdc listening
		KdcBarcodeManager.getInstance(this).close();
	}


	private void startAutoSyncProcess(){

		// Each timed trigger calls startSyncUI(true), which does nothing but stop the spinner if
		// the app is busy.
		AppAutoSyncProcess.getInstance().startSyncProcess(new AppAutoSyncProcessListener() {
			@Override
			public void onAutoSyncProcess() {
				startSyncUI(true);
			}
		});

	}

	private boolean activateOrLogin() {
		boolean activateOrLogin = false;

		AppLogin appLogin = AppLogin.getInstance();

		// Only ACTIVATION and LOGIN open something; any other result leaves the return value
		// false.
		switch (appLogin.checkActivationOrLoginRequired()) {
			case ACTIVATION:
				// Show activation dialog
				activation();
				activateOrLogin = true;
				break;
			case LOGIN:
				// Show the login form
				login();
				activateOrLogin = true;
				break;
		}

		return activateOrLogin;
	}

	private void editUserProfile() {
		final Bundle bundle = new Bundle();
		// Opens FrmSignup in edit mode; bound to the profile photo and the profile title in
		// setUserInfo.
		bundle.putSerializable("modetype", FrmSignup.MODE_TYPE_EDIT);
		showForm(FrmSignup.class, 0, bundle, true, false);
	}


	private void setBottomMessage(){

		llBottomSyncMessage.setVisibility(View.GONE);

		// Reset bottom message
		imgBottomMessage.setVisibility(View.VISIBLE);
		llBottomSyncMessage.setVisibility(View.GONE);

		// Set bottom message
		int syncCount = AppParams.getInstance().getIntValue("synccount");
		// With fewer than 2 completed syncs (0 or 1) the hint at the bottom is shown; from 2
		// onwards it is hidden.
		if (syncCount < 2) {
			llMainBottomMessage.setVisibility(View.VISIBLE);
			llBottomMessage.setVisibility(View.VISIBLE);
		} else {
			llMainBottomMessage.setVisibility(View.GONE);
			llBottomMessage.setVisibility(View.GONE);
		}

	}


	private void setUserInfo(){

		// Set the user data
		AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

		// Listeners are reattached on each call, which is harmless since they replace the previous
		// ones.
		txtNavHeaderProfileTitle.setOnClickListener(view -> editUserProfile());

		try {
			// Set profile photo
			Bitmap photo = userParams.getProfilePhoto();

			// A missing photo or any exception while reading it falls back to the default user
			// icon.
			if (photo == null) {
				imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
			}else {
				imgProfile.setImageBitmap(photo);
			}

		} catch (Exception e) {
			imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
		}

		imgProfile.setOnClickListener(view -> editUserProfile());

		// Set profile name
		String profileTitle = userParams.getEmail();
		// With no email the title becomes the username label followed by the user name.
		if (profileTitle.length() == 0) {
			profileTitle = getString(R.string.lblUsername)+" "+userParams.getUser();
		}

		if(txtNavHeaderProfileTitle != null){
			// The guest user gets no title line.
			if (AppLogin.getInstance().getLastLoggedUser().equals("guest")) {
				txtNavHeaderProfileTitle.setVisibility(View.GONE);
			} else {
				txtNavHeaderProfileTitle.setText(profileTitle);
			}
		}

		if(txtNavHeaderProfileUserName != null){
			// Set profile username
			txtNavHeaderProfileUserName.setText(StringUtils.trim(userParams.getName() + " " + userParams.getSurname()));
		}

	}

	private void showSyncReport(boolean isSyncEndOk) {

		// Any earlier report dialog is dismissed so reports never stack.
		if (mSyncReportDialog != null) {
			mSyncReportDialog.dismiss();
		}

		// A successful sync shows the sent counts and refreshes when OK is pressed; a failed one
		// shows an error dialog without refreshing.
		if (isSyncEndOk) {
			// Show the sync report
			mSyncReportDialog = new SyncReportDialog(FrmDataCollectionChoice.this, mLastSyncSentIdgrCount, mLastSyncSentFileCount);
			mSyncReportDialog.setSyncReportDialogListener(new SyncReportDialogListener() {
				@Override
				public void onOk() {
					refresh(true);
				}
			});
			mSyncReportDialog.show();
		} else {
			// Alert error
			showDialog(getString(R.string.msgSyncEndNoOk), getString(R.string.ok));
		}

	}

	private void completeOperationAfterSync(boolean isSyncOk, boolean isRestartRequired) {

		// A required restart shows the non-cancelable restart dialog and skips both the toast and
		// the refresh.
		if (isRestartRequired) {

			// Restart app
			restartApp();

		} else {

			// Show sync result message
			showToast(isSyncOk ? getResources().getString(R.string.msgSyncEndOk) : getResources().getString(R.string.msgSyncEndNoOk));

			// Refresh data
			runOnUiThread(() -> {
				// Get show refresh report parameter
				if (AppParams.getInstance().getBooleanValue("guicustomshowsyncreport")) {
					// The sync report parameter picks between showing the report (which refreshes
					// on OK) and refreshing at once.
					showSyncReport(isSyncOk);
				} else {
					refresh(true);
				}
			});

		}

	}

	private void startSyncUI(final boolean showDialog){

		// Takes the busy lock; if another operation holds it, the pull-to-refresh spinner is
		// stopped and no sync starts.
		if(!AppStatus.ifFreeSetBusy("FrmDataCollectionChoice.startSyncUI")){
			mSwipeRefresh.setRefreshing(false);
			return;
		}

		startSync(showDialog);
	}

	/**
	 * Callers hold the AppStatus busy lock, through startSyncUI or a
	 * runOnMainThreadWhenFreeAndSetBusy runnable, and the end callback releases it.
	 */
	private void startSync(final boolean showDialog){

		SyncProcessSyncDataListener syncProcessListener = new SyncProcessSyncDataListener(){

			@Override
			public void onSyncProcessStartSync() {
				// Counts are cleared at start so a report never shows numbers from an earlier
				// sync.
				mLastSyncSentIdgrCount = 0;
				mLastSyncSentFileCount = 0;
			}

			@Override
			public void onSyncProcessEndSyncData(final boolean isSyncOk, boolean isSyncOkWithoutExtraSync, final boolean isRestartRequired, int sentIdgrCount, int sentFileCount, boolean sendSuccessReportEmail) {

				// Counts are stored before the main-thread hop so showSyncReport sees them.
				mLastSyncSentIdgrCount = sentIdgrCount;
				mLastSyncSentFileCount = sentFileCount;

				// UI work and the lock release are posted to the main thread; the release comes
				// after the bottom message and the follow-up actions.
				MainThreadUtil.runOnMainThread(() -> {

					// Set botton message
					setBottomMessage();

					// Complete operation after sync
					completeOperationAfterSync(isSyncOk, isRestartRequired);

					// Remove "busy lock"
					AppStatus.release("FrmDataCollectionChoice.startSync.onSyncProcessEndSyncData");

				});

			}

			@Override
			public void onSyncProcessShowMessage(String message) {
			}

		};

		// Start concurrent sync
		boolean isSyncStarted = AppSync.getInstance().asyncSyncData(this, syncProcessListener);

		if(isSyncStarted){
			// Sync started, show progressdialog, if necessary
			if(showDialog){
				showSyncDialog();
			}
		}

	}


	private void activation() {

		// Only one activation dialog at a time.
		if (mActivationDialog != null && mActivationDialog.isShowing()) {
			return;
		}

		mActivationDialog = new ActivationDialog(FrmDataCollectionChoice.this);
		mActivationDialog.setActivationDialogListener(new ActivationDialogListener() {
			@Override
			public void onActivated() {
			}
			@Override
			public void onCancel() {
				// Cancelling activation closes the dashboard; a successful activation does nothing
				// here.
				finish();
			}
		});
		mActivationDialog.show();

	}

	private void login() {

		OnActivityResultListener frmOnActivityResultCallback = new OnActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				// Only RESULT_OK is handled: a logged-in user triggers a refresh, otherwise the
				// activity finishes; other result codes are ignored.
				if (resultCode == Activity.RESULT_OK) {

					Bundle bundle = data.getExtras();

					boolean isLogged = bundle.getBoolean("keyreturnloggedin");

					bundle.getBoolean("keyreturnsyncalldata");

					if(isLogged) {
						runOnUiThread(() -> {
							// Refresh current view
							refresh(true);
						});
					}else{
						finish();
					}

				}

			}

		};

		// FrmLogin is opened with this callback, which FrmModel's result handling invokes.
		showForm(FrmLogin.class, 0, null, true, false, frmOnActivityResultCallback);

	}

	private void logout() {

		// The login state is cleared before the login form opens.
		AppLogin.getInstance().logout();

		// Show the login form
		login();
	}

	private void confirmLogout() {
		// Ask for confirmation
		showDialog(getString(R.string.msgLogoutConfirm), getString(R.string.yes), getString(R.string.no), new DialogCallback() {
			@Override
			public void onPositiveButton(String name) {
				logout();
			}
			@Override
			public void onNegativeButton() {
			}
			@Override
			public void onNeutralButton() {
			}
		});
	}

	private void restartApp(){

		CustomDialogBuilder builder = new CustomDialogBuilder(this);
		builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		builder.setTitle(getString(R.string.appName));
		builder.setContent(getString(R.string.msgConfRestart));
		// Not cancelable, so the only way out is OK, which closes every activity.
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				closeAllActivities();
			}
		});

		builder.show();

	}


	/**
	 * Order matters: user info first, then both lists (which may open an external questionnaire),
	 * then the optional reopen, then the options menu and the swipe spinner.
	 */
	private void refresh(boolean reopenLastQuestionnaireIfNecessary){
		// Update GUI (user)
		setUserInfo();

		// Reload questionnaires and/or questionnaires groups
		loadMainQuestionnairesAndQuestionnairesGroups();

		if(reopenLastQuestionnaireIfNecessary){
			// Reopen last compiled questionnaire if necessary
			reopenLastQuestionnaireIfNecessary();
		}

		invalidateOptionsMenu();

		mSwipeRefresh.setRefreshing(false);
	}

	private void clearQuestionnairesAndQuestionnairesGroups(){
		// Drops the old row views before the new adapter is set.
		questionnairesAndGroupsMainList.removeAllViewsInLayout();
	}

	private void loadMainQuestionnairesAndQuestionnairesGroups(){

		// Clear look
		clearQuestionnairesAndQuestionnairesGroups();

		// A fresh adapter is built on every load and set only if the whole load succeeds.
		QuestionnaireAndGroupIconArrayAdapter appsAdapter = new QuestionnaireAndGroupIconArrayAdapter(this, R.layout.row_data_collection_choice);

		try{

			AExtDAOQuestionnairesGroups daoQuestionnairesGroup = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups();
			AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();

			Vector<QuestionnairesGroups> vQuestinnairesGroups = daoQuestionnairesGroup.getRecord();
			// Only enabled questionnaires count for groups, the grid and the drawer.
			Vector<AExtQuestionnaire> vOfQ = daoQuestionnaires.getEnabledQuestionnaire(true);

			// Main page
			vOfIdqInGroups.clear();
			for (QuestionnairesGroups questionnaireGroup : vQuestinnairesGroups) {
				Vector<AExtQuestionnaire> vOfQuestionnairesInGroup = new Vector<>();

				// Add questionnaire id to the questionnaire ids of groups vector
				Vector<Integer> vOfQuestionnaireIdqOfCurrentQuestionnaireGroup = questionnaireGroup.getIdqList();
				vOfIdqInGroups.addAll(vOfQuestionnaireIdqOfCurrentQuestionnaireGroup);

				// The outer loop keeps the group's idq order; idq values with no enabled
				// questionnaire are skipped.
				for (Integer idqInGroup : vOfQuestionnaireIdqOfCurrentQuestionnaireGroup) {
					for (AExtQuestionnaire questionnaireTmp : vOfQ) {
						if (questionnaireTmp.getIdq() == idqInGroup) {
							vOfQuestionnairesInGroup.add(questionnaireTmp);
						}
					}
				}

				QuestionnaireOrGroupArrayItem appItem = new QuestionnaireOrGroupArrayItem(questionnaireGroup, vOfQuestionnairesInGroup);
				// Groups with no enabled questionnaire are not shown.
				if(vOfQuestionnairesInGroup.size() > 0){
					appsAdapter.add(appItem);
				}

			}

			AppDb.getInstance().getDAOFactory().getDAOTabGenDef();
			AExtDAOQuestionnairesDrafts daoBozze = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();

			List<OrderedAExtQuestionnaire> orderedQuestionnairesMain = new ArrayList<>();
			List<OrderedAExtQuestionnaire> orderedQuestionnairesLeftMenu = new ArrayList<>();
			for (AExtQuestionnaire curQuestionnaire : vOfQ) {

				QuestionnaireExt qExt = curQuestionnaire.getQuestionnaireExt();
				// Questionnaires without extended data appear neither on the dashboard nor in the
				// drawer.
				if(qExt == null){
					continue;
				}

				int appDashboardOrder = qExt.getAppDashboardOrder();
				int appLeftMenuOrder = qExt.getAppLeftMenuOrder();

				// Any non-zero dashboard order (negative included) puts a questionnaire on the
				// dashboard, while the drawer needs a left-menu order above 0. With dashboard
				// order 0 and menu order 2, it shows only in the drawer.
				if(appDashboardOrder != 0){
					orderedQuestionnairesMain.add(new OrderedAExtQuestionnaire(curQuestionnaire, appDashboardOrder));
				}

				if (appLeftMenuOrder > 0) {
					orderedQuestionnairesLeftMenu.add(new OrderedAExtQuestionnaire(curQuestionnaire, appLeftMenuOrder));
				}

			}

			Collections.sort(orderedQuestionnairesMain);
			Collections.sort(orderedQuestionnairesLeftMenu);

			// Main questionnaires list
			for(OrderedAExtQuestionnaire questionnaireOrdered: orderedQuestionnairesMain){
				AExtQuestionnaire curQuestionnaire = questionnaireOrdered.getQuestionnaire();

				// Check if main questionnaire is inside group
				if(!vOfIdqInGroups.contains(curQuestionnaire.getIdq())){

					// Add q item to main list
					int tgRecordCount = getCounterFromTabGen(curQuestionnaire.getIdq());
					int draftCount = daoBozze.getCountOfQuestionnaire(curQuestionnaire.getIdq());
					QuestionnaireOrGroupArrayItem appItem = new QuestionnaireOrGroupArrayItem(curQuestionnaire, tgRecordCount, draftCount);
					appsAdapter.add(appItem);

					// Open external application (ex. from notification)
					if(App.getInstance().getExternalIdq() > 0 && App.getInstance().getExternalIdq() == curQuestionnaire.getIdq()){
						// Open application
						App.getInstance().resetExternalIdq();
						mExternalSelectedQ = curQuestionnaire;
					}
				}
			}

			// Left menu apps list (ordered)
			Vector<NavigationViewApp> vOfMenuItemsApp = new Vector<>();
			for(OrderedAExtQuestionnaire questionnaireOrdered: orderedQuestionnairesLeftMenu){
				try {
					// Add menu item
					byte[] icon = Base64Utils.decode(questionnaireOrdered.getQuestionnaire().getQuestionnaireExt().getImg());
					Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
					vOfMenuItemsApp.add(new NavigationViewApp(questionnaireOrdered.getQuestionnaire().getNormalizedDesc(), iconBitmap, questionnaireOrdered.getQuestionnaire().getIdq()));
				} catch (Exception e) {
					Logger.e(e);
				}
			}

			// Refresh NavigationView menu items
			setNavigationViewMenuItemsApp(vOfMenuItemsApp);

			questionnairesAndGroupsMainList.setAdapter(appsAdapter);
			questionnairesAndGroupsMainList.setOnItemClickListener(this);

			// Open external application (ex. from notification)
			if(mExternalSelectedQ != null){
				// The first time, the questionnaire opens at once without the delayed waiting
				// dialog; on a later load with it still set, the activity finishes.
				if(firstTimeShow){
					firstTimeShow = false;
					startDataCollectionUI(null, mExternalSelectedQ);
				}else{
					this.finish();
				}
			}

			questionnairesAndGroupsMainList.setEnabled(true);

		} catch (Exception e) {
			// Any failure leaves the previous adapter in place and is only logged.
			Logger.e(e);
		}

	}

	private void clearQuestionnaireOfGroup(){
		// Clears the old rows before the group page is filled again.
		questionnairesSubList.removeAllViewsInLayout();
	}

	private void loadQuestionnaireOfGroup(){

		clearQuestionnaireOfGroup();

		QuestionnaireAndGroupIconArrayAdapter appsAdapter = new QuestionnaireAndGroupIconArrayAdapter(this, R.layout.row_data_collection_choice);

		AppDb.getInstance().getDAOFactory().getDAOTabGenDef();
		AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
		AExtDAOQuestionnairesDrafts daoBozze = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();

		try{

			Vector<AExtQuestionnaire> vOfQ = daoQuestionnaires.getEnabledQuestionnaire(true);

			List<OrderedAExtQuestionnaire> orderedQuestionnaires = new ArrayList<>();
			for (AExtQuestionnaire curQuestionnaire : vOfQ) {

				// Check if questionnaire belong to selected group
				if(!vOfIdqOfSelectedGroup.contains(curQuestionnaire.getIdq())){
					continue;
				}

				QuestionnaireExt qExt = curQuestionnaire.getQuestionnaireExt();
				if(qExt == null){
					continue;
				}

				int appDashboardOrder = qExt.getAppDashboardOrder();

				// As on the main grid, dashboard order 0 hides the questionnaire; the rest are
				// sorted by the OrderedAExtQuestionnaire key, not by the group's own idq order.
				if(appDashboardOrder != 0){
					orderedQuestionnaires.add(new OrderedAExtQuestionnaire(curQuestionnaire, appDashboardOrder));
				}

			}

			Collections.sort(orderedQuestionnaires);

			// Questionnaire in group list
			for(OrderedAExtQuestionnaire questionnaireOrdered: orderedQuestionnaires){
				AExtQuestionnaire curQuestionnaire = questionnaireOrdered.getQuestionnaire();

				// Add item to group
				int tgRecordCount = getCounterFromTabGen(curQuestionnaire.getIdq());
				int draftCount = daoBozze.getCountOfQuestionnaire(curQuestionnaire.getIdq());
				QuestionnaireOrGroupArrayItem appItem = new QuestionnaireOrGroupArrayItem(questionnaireOrdered.getQuestionnaire(), tgRecordCount, draftCount);
				appsAdapter.add(appItem);
			}

			questionnairesSubList.setAdapter(appsAdapter);
			questionnairesSubList.setOnItemClickListener(this);

			questionnairesSubList.setEnabled(true);

		} catch (Exception e) {
			Logger.e(e);
		}

	}


	private void reopenLastQuestionnaireIfNecessary() {
		// Two reopen sources: the "lastquestionnaire" parameter, reopened only for auto-reopen
		// questionnaires, and the forced idq from App, reopened unconditionally.
		int idqLastOpened = AppParams.getInstance().getIntValue("lastquestionnaire");
		int idqForceReopened = App.getInstance().getForceReopenQuestionnaireIdq();

		// The forced idq is reset to -1 before searching, so a forced reopen is tried only once.
		App.getInstance().setForceReopenQuestionnaireIdq(-1);

		try {
			AExtDAOQuestionnaires dao = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
			Vector<AExtQuestionnaire> vOfQuestionnaires = dao.getEnabledQuestionnaire(true);
			for (final AExtQuestionnaire curQuestionnaire : vOfQuestionnaires) {
				try {
					// The first enabled questionnaire that matches either rule is reopened and the
					// loop stops.
					if (curQuestionnaire.getQuestionnaireExt() != null && ((curQuestionnaire.getQuestionnaireExt().isAutoReopen() && curQuestionnaire.getIdq() == idqLastOpened) ||
							(curQuestionnaire.getIdq() == idqForceReopened))) {
						// Auto reopen of last compiled questionnaire
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// The runnable holds the busy lock; it is released here only when
								// the start fails, and a successful start leaves it set.
								if (!startDataCollection(null, curQuestionnaire)) {
									AppStatus.release("FrmDataCollectionChoice.reopenLastQuestionnaireIfNecessary");
								}
							}
						};

						AppStatus.runOnMainThreadWhenFreeAndSetBusy(runnable, "FrmDataCollectionChoice.reopenLastQuestionnaireIfNecessary");

						break;
					}
				}catch (Exception e){
					Logger.e(e);
				}
			}
		}catch (Exception e){
			Logger.e(e);
		}

	}

	private int getCounterFromTabGen(int idq){
		return AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCounter(idq);
	}


	private void startDataCollectionUIDelayed(AExtQuestionnaire curQ){
		startDataCollectionUIDelayed(null, curQ);
	}

	private void startDataCollectionUIDelayed(final QuestionnaireDraft draft, final AExtQuestionnaire curQ){

		// The waiting dialog is dismissed here only when the start fails; a successful start
		// leaves it up.
		ProgressDialog.showWaitingDialogLoadingApp(this);

		MainThreadUtil.runOnMainThread(() -> {

			if(!startDataCollectionUI(draft, curQ)) {
				ProgressDialog.dismissWaitingDialog();
			}

		}, DELAY_DATACOLLECTION_START);

	}

	private boolean startDataCollectionUI(final QuestionnaireDraft draft, final AExtQuestionnaire curQ){

		Logger.d("FrmDataCollectionChoice.startDataCollectionUI");

		boolean ok = false;
		// Returns false without touching the lock when the app is already busy; otherwise the lock
		// taken here is released only if the start fails.
		if(AppStatus.ifFreeSetBusy("FrmDataCollectionChoice.startDataCollectionUI")){
			ok = startDataCollection(draft, curQ);
			if(!ok) {
				AppStatus.release("FrmDataCollectionChoice.startDataCollectionUI");
			}
		}

		return ok;
	}



	private boolean startDataCollection(QuestionnaireDraft draft, final AExtQuestionnaire curQ){

		Logger.d("FrmDataCollectionChoice.startDataCollection canStart: "+mDataCollectionCanStart);

		// Refuses until onResumed has opened the gate, and again after one successful start.
		if (!mDataCollectionCanStart) {
			return false;
		}

		boolean ok = false;

		try{

			ok = true;

			// Date/Time data
			AppDateTime.DateTimeData dateTimeData = AppDateTime.getInstance().getCurrentDateTime();

			// Ntp check
			boolean isNtpRequired = AppParams.getInstance().getIntValue("ntpdatetimerequired") > 0;
			boolean isNtpOk = true;
			if(!dateTimeData.isNtp()){
				if(isNtpRequired){
					isNtpOk = false;
				}
			}else{
				Logger.d("Using datetime from ntp : "+dateTimeData);
			}

			// Gps on check
			boolean isGpsAntennaOk = true;
			QuestionnaireExt qe = curQ.getQuestionnaireExt();
			// Questionnaires marked as needing GPS require the gps location provider to be
			// enabled.
			if(qe != null && qe.isGPSAntennaOnRequiredToOpen() && !AppLocation.getInstance().isDeviceLocationEnabled("gps")){
				isGpsAntennaOk = false;
			}

			// When both checks fail only the NTP message is shown; the waiting dialog is dismissed
			// and nothing starts.
			if(!isNtpOk || !isGpsAntennaOk){
				if(!isNtpOk){
					showToast(getString(R.string.msgNtpErrror));
				}else{
					if(!isGpsAntennaOk){
						showToast(getString(R.string.msgLocationEnableErrror));
					}
				}
				ProgressDialog.dismissWaitingDialog();
				return false;
			}

			// Start data collection
			AppDataCollection appDataCollection = AppDataCollection.getInstance();
			// A draft resumes its saved collection; otherwise a new collection and its script
			// state are started for this idq.
			if(draft != null){
				appDataCollection.startDraftDataCollection(draft);
			}else{
				appDataCollection.startNewDataCollection(curQ.getIdq());
				// Init script
				AppDataCollectionScript.getInstance().startNewDataCollection();
			}

			// Lock this function
			mDataCollectionCanStart = false;

		} catch (final Exception e) {
			Logger.e(e);
			ProgressDialog.dismissWaitingDialog();
			return false;
		}

		try {

			// Open the questionnaire
			App.getInstance().setForceReopenQuestionnaireIdq(0);
			AppParams.getInstance().setValue("lastquestionnaire", 0);
			showForm(FrmMdcApp.class, true, false);

		} catch (final Exception e) {
			Logger.e(e);
			ProgressDialog.dismissWaitingDialog();
		}

		return ok;
	}



	// Back button or "up" arrow event
	private void backOrExitActionPerformed(){

		boolean closeGroups;
		// Back goes to page 0 only when page 1 shows a selected group; otherwise it is an exit.
		if (flip.getDisplayedChild() == this.APPS_PAGE_INDEX && vOfIdqOfSelectedGroup.size() > 0) {
			closeGroups = true;
		} else {
			closeGroups = false;
		}

		if (closeGroups) {
			// Switch to previous list view
			Animation previousFlipAnimation = AnimationFactory.inFromLeftAnimation(180, null);
			flip.setAnimation(previousFlipAnimation);
			flip.setDisplayedChild(GROUPS_PAGE_INDEX);

			// Restores the bottom hint hidden when the group page opened.
			setBottomMessage();

		} else {

			// Show exit message
			if (AppParams.getInstance().getBooleanValue("guicustomshowexitmessage")) {
				// Ask for confirmation new exit
				String defaultMessage = getString(R.string.exitDialog);
				String exitMessage = AppParams.getInstance().getStringValue("guicustomexitmessage");
				// The exit confirmation appears only when "guicustomshowexitmessage" is set, using
				// the custom text if non-empty and the default string otherwise.
				showDialog(exitMessage.length() > 0 ? exitMessage:defaultMessage, getString(R.string.yes), getString(R.string.no), new DialogCallback() {
					@Override
					public void onPositiveButton(String name) {
						FrmDataCollectionChoice.this.finish();
					}
					@Override
					public void onNegativeButton() {
					}
					@Override
					public void onNeutralButton() {
					}
				});
			} else {
				FrmDataCollectionChoice.this.finish();
			}

		}

	}

	private void showBozzeDialog(int idq){

		// The chosen draft's questionnaire is reloaded by the draft's idq and started through the
		// same delayed path as a tap; lookup failures are only logged.
		QuestionnaireDraftsPickerDialog questionnaireDraftsPickerDialog = new QuestionnaireDraftsPickerDialog(this, idq, new QuestionnaireDraftsPickerDialogListener(){
			@Override
			public void onDraftSelected(QuestionnaireDraft draft) {
				try {
					AExtQuestionnaire record = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecord(draft.getIdq());
					startDataCollectionUIDelayed(draft, record);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		});
		questionnaireDraftsPickerDialog.show();

	}

	/**
	 * One grid row, either a questionnaire (with record and draft counts) or a group (with its
	 * enabled questionnaires); getType tells which fields are set, the others stay null or 0.
	 */
	private class QuestionnaireOrGroupArrayItem{

		public static final int TYPE_GROUP = 1;
		public static final int TYPE_QUESTIONNAIRE = 2;

		private int type = 0;

		// Q section
		private AExtQuestionnaire q = null;
		private int tgRecordCount = 0;
		private int draftCount = 0;

		// Group section
		private QuestionnairesGroups qGroup = null;
		private Vector<AExtQuestionnaire> vOfQuestionnairesOfGroup = null;

		public QuestionnaireOrGroupArrayItem(AExtQuestionnaire q, int tgRecordCount, int draftCount){
			this.q = q;
			this.tgRecordCount = tgRecordCount;
			this.draftCount = draftCount;
			type = TYPE_QUESTIONNAIRE;
		}

		public QuestionnaireOrGroupArrayItem(QuestionnairesGroups qGroup, Vector<AExtQuestionnaire> vOfQuestionnairesOfGroup){
			this.qGroup = qGroup;
			this.vOfQuestionnairesOfGroup = vOfQuestionnairesOfGroup;
			type = TYPE_GROUP;
		}

		public int getType(){
			return type;
		}

		public AExtQuestionnaire getQ(){
			return q;
		}

		public int getTgRecordCount(){
			return tgRecordCount;
		}

		public int getDraftCount(){
			return draftCount;
		}

		public QuestionnairesGroups getQuestionnaireGroup(){
			return qGroup;
		}

		public Vector<AExtQuestionnaire> getQuestionnairesOfGroup(){
			return vOfQuestionnairesOfGroup;
		}


	}


	private class QuestionnaireAndGroupIconArrayAdapter extends ArrayAdapter {

		private LayoutInflater inflater;
		private boolean mThemeAEnabled = false;

		public QuestionnaireAndGroupIconArrayAdapter(Context context, int textViewResourceId) {	
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Theme "A" (any case) picks a different row layout and suppresses the record-count
			// badge.
			mThemeAEnabled = AppParams.getInstance().getStringValue("guicustomdashboardtheme").equalsIgnoreCase("A");
		}


		public View getView(int position, View convertView, ViewGroup parent) {

			View row;

			// Get a reference to the Row in the collection
			final QuestionnaireOrGroupArrayItem item = (QuestionnaireOrGroupArrayItem) getItem(position);

			// Get the row layout
			if(mThemeAEnabled){
				// A new row is inflated on every call; convertView is not reused.
				row = inflater.inflate(R.layout.row_data_collection_choice_theme_a, null);
			}else{
				row = inflater.inflate(R.layout.row_data_collection_choice, null);
			}

			// Get the images (icon)
			ImageView srcImg = row.findViewById(R.id.listImage);

			// Get the TextView object(title)
			TextView name = row.findViewById(R.id.listValue);

			// Get card button
			ImageView cardButton = row.findViewById(R.id.btnCard);

			// Get the infoview 
			TextView infoView = null;
			// Layouts without these views leave them null, and later code checks for null before
			// using them.
			try{
				infoView = row.findViewById(R.id.lblInfo);
			} catch (Exception e) {
			}

			// Get the groups images
			ImageView imgGroups = null;
			try{
				imgGroups = row.findViewById(R.id.imgGroups);
			} catch (Exception e) {
			}

			// A positive "guicustomappiconsize" sets the icon to that many dp on both sides; 0 or
			// less keeps the layout's size.
			int appIconSize = AppParams.getInstance().getIntValue("guicustomappiconsize");
			if(appIconSize > 0){
				srcImg.getLayoutParams().width = GuiUtils.dipToPixel(getContext(), appIconSize);
				srcImg.getLayoutParams().height = GuiUtils.dipToPixel(getContext(), appIconSize);
			}

			// Hidden by default and shown only when the row gets popup entries below.
			cardButton.setVisibility(View.INVISIBLE);

			if (item.getType() == QuestionnaireOrGroupArrayItem.TYPE_QUESTIONNAIRE) {

				if(imgGroups != null){
					imgGroups.setVisibility(View.GONE);
				}

				QuestionnaireExt qExt = item.getQ().getQuestionnaireExt();
				if(qExt != null){

					try {

						// Icon decode errors are logged and leave the layout's default image.
						byte[] icon = Base64Utils.decode(item.getQ().getQuestionnaireExt().getImg());

						// Show item icon
						Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
						if(iconBitmap != null) {

							// A 48-pixel-wide icon is stretched to 64x64; icons 64 pixels or wider
							// are used as they are.
							if (iconBitmap.getWidth() < MIN_APP_ICONS_WIDTH) {
								Bitmap iconBitmapStretched = Bitmap.createScaledBitmap(iconBitmap, MIN_APP_ICONS_WIDTH, MIN_APP_ICONS_WIDTH, true);
								srcImg.setImageBitmap(iconBitmapStretched);
							} else {
								srcImg.setImageBitmap(iconBitmap);
							}

						}

					} catch (Exception e) {
						Logger.e(e);
					}
				}

				name.setText(Html.fromHtml(item.getQ().getHtmlDesc()));

				int countValues = item.getTgRecordCount();
				// A count of 0 or more shows the badge; a negative count shows none.
				if(countValues >= 0){

					if(!mThemeAEnabled){
						// Show badge with record count
						BadgeView t = new BadgeView(getContext(), srcImg);
						t.setBadgePosition(1);
						t.setText(String.valueOf(countValues));
						t.show();
					}

				}

				// The info text is last access time, then last sync time and draft count each on a
				// new line when present, so a row with no access time starts with a line break.
				String infoViewMessage = "";

				// Last access date
				if(item.getQ().getFormattedLastAccessTime().length() > 0){
					infoViewMessage = getString(R.string.lblAppLastAccess)+" "+item.getQ().getFormattedLastAccessTime();
				}

				// Last sync date
				if(item.getQ().getFormattedLastSyncTime().length() > 0){
					infoViewMessage += "\n" +getString(R.string.lblAppLastSync)+" "+item.getQ().getFormattedLastSyncTime();
				}

				// Drafts count
				if(item.getQ().getQuestionnaireExt() != null && item.getQ().getQuestionnaireExt().isSaveAsDraftEnabled()){
					infoViewMessage += "\n" + getString(R.string.lbldrafts) + " " + item.getDraftCount();
				}

				// Show items description
				if(infoView != null){
					infoView.setText(infoViewMessage);
				}

				final int currentIdq = item.getQ().getIdq();

				boolean saveLocalCopy = item.getQ().getQuestionnaireExt() != null && item.getQ().getQuestionnaireExt().isSaveLocalCopy();
				boolean enableDrafts = item.getQ().getQuestionnaireExt() != null && item.getQ().getQuestionnaireExt().isSaveAsDraftEnabled();
				// The popup holds "drafts" when drafts are enabled and "history" when local copies
				// are saved; with neither, the card button stays hidden.
				if (saveLocalCopy || enableDrafts) {

					final PopupMenu ppm = new PopupMenu(getContext(), cardButton);

					if (enableDrafts) {
						ppm.getMenu().add(getString(R.string.lblShowBozze)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								showBozzeDialog(currentIdq);
								return false;
							}
						});
					}

					if (saveLocalCopy) {
						ppm.getMenu().add(getString(R.string.lblShowStorico)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								(new LocalCopiesHistoryPickerDialog(getContext(), currentIdq)).show();
								return false;
							}
						});
					}

					cardButton.setVisibility(View.VISIBLE);

					cardButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ppm.show();
						}
					});

				}


			} else if (item.getType() == QuestionnaireOrGroupArrayItem.TYPE_GROUP) {

				if(imgGroups != null){
					imgGroups.setVisibility(View.VISIBLE);
				}

				// Group icons go through the same decode and stretch as questionnaire icons.
				byte[] icon = Base64Utils.decode(item.getQuestionnaireGroup().getImg());
				Bitmap iconBitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				if(iconBitmap != null) {

					if (iconBitmap.getWidth() < MIN_APP_ICONS_WIDTH) {
						Bitmap iconBitmapStretched = Bitmap.createScaledBitmap(iconBitmap, MIN_APP_ICONS_WIDTH, MIN_APP_ICONS_WIDTH, true);
						srcImg.setImageBitmap(iconBitmapStretched);
					} else {
						srcImg.setImageBitmap(iconBitmap);
					}

				}

				name.setText(item.getQuestionnaireGroup().getDescrizione());

				// The group's info text lists each enabled questionnaire of the group on its own
				// indented line, in the group's idq order.
				String messageContent = "";
				messageContent += getResources().getString(R.string.lblGroupContent);
				for(AExtQuestionnaire questionnaire:item.getQuestionnairesOfGroup()){
					messageContent += "\n\t\t"+questionnaire.getNormalizedDesc();
				}

				if(infoView != null){
					infoView.setText(messageContent);
				}
			}

			return row;
		}

	}

	@Override
	protected boolean isAutoSyncForm() {
		// Reported to FrmModel's auto-sync hook as true for this form.
		return true;
	}



}
