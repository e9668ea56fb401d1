/*
 * Drives the questionnaire-choice screen of the host FrmMdcApp activity. That screen has an
 * optional app bar of image buttons with counter badges, a matching navigation-menu list and
 * home-screen shortcuts, all built from the enabled questionnaires. When the app bar is enabled,
 * creation checks activation or login, updates and the intro. It then runs refreshAllUI →
 * refreshAll → loadQuestionnaires to rebuild the buttons and pick mCurrentIdq, and showApp →
 * showAppLoadApp to validate that idq, save or restore drafts, start a data collection and re-init
 * the activity. Entry points such as refreshAllUI, showAppUI and startSyncUI take the AppStatus
 * busy flag first and back off or wait while it is held. Sync results, push notifications and
 * login feed back into the same refresh path through mReloadApp, mForceReloadApp and the
 * notificationappbaridqrequired parameter.
 */
package com.belsaro.mdc.android.gui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.badge.BadgeView;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.appupdater.AppUpdaterListener;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.gui.FrmConfig;
import com.belsaro.mdc.android.gui.FrmIntro;
import com.belsaro.mdc.android.gui.FrmLogin;
import com.belsaro.mdc.android.gui.FrmNotificationHistory;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.AboutDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialogListener;
import com.belsaro.mdc.android.gui.dialog.SyncReportDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FrgDataCollectionChoice extends Fragment implements AppParams.ParamsKeys
{
	/**
	 * Values for the guicustomappbarposition parameter. onCreateView turns any value below
	 * POSITION_UNDEFINED into POSITION_TOP. POSITION_UNDEFINED itself matches neither layout
	 * branch, so the default padding and divider lines stay as they are.
	 */
	public static final int POSITION_UNDEFINED 	= -1;
	public static final int POSITION_TOP 		= 0;
	public static final int POSITION_BOTTOM 	= 1;

	/**
	 * Posting with these delays makes the refresh and switch work run later on the main thread,
	 * rather than inside the caller.
	 */
	private static final int DELAY_REFRESH_UI 	= 10; // ms
	private static final int DELAY_SHOW_APP_UI 	= 10; // ms	

	/**
	 * True from onCreateView until the first showApp call ends. While it is true, showAppLoadApp
	 * stores no draft of the previous state.
	 */
	private boolean mFirstLoadApp = false;
	private View mMainView = null;
	private LayoutInflater mInflater = null;	
	private LinearLayout mLLAppBarContainer = null;
	private LinearLayout mLLAppBarContent = null;
	/**
	 * Idq of the questionnaire currently shown. A value of 0 or less makes loadQuestionnaires take
	 * the first sorted questionnaire; login with full sync sets it to -1, which takes that path.
	 */
	private int mCurrentIdq = 0;
	/**
	 * Buttons and badges keyed by idq, filled by loadQuestionnaires and emptied by
	 * clearQuestionnaires. They also hold the hidden buttons of questionnaires shown only in the
	 * navigation menu.
	 */
	private Hashtable<Integer, ImageButton> mHsIdqButton = new Hashtable<Integer, ImageButton>();
	private Hashtable<Integer, BadgeView> mHsIdqBadge = new Hashtable<Integer, BadgeView>();
	FrmMdcApp mFrmMdcApp = null;
	private boolean mAppBarEnable = false;
	private ActivationDialog mActivationDialog = null;
	/**
	 * Counts from the last finished sync, read later when the sync report dialog is built.
	 */
	private int mLastSyncSentIdgrCount = 0;
	private int mLastSyncSentFileCount = 0;
	/**
	 * mReloadApp is set by a successful sync that reports an app switch; mForceReloadApp by login
	 * with full sync and by closeCollection. Either one makes the next refreshAll start without
	 * the switch draft, and refreshAll clears both afterwards.
	 */
	private boolean mReloadApp = false;
	private boolean mForceReloadApp = false;	
	private SyncReportDialog mSyncReportDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// On re-creation with saved state no view is built and none of the checks below run.
		if (savedInstanceState != null) return null;
		mInflater = inflater;
		mFrmMdcApp = (FrmMdcApp)getActivity();
		mFirstLoadApp = true;
		mAppBarEnable = AppParams.getInstance().getBooleanValue("guicustomenableappbar");
		mMainView = inflater.inflate(R.layout.frg_colection_choice, container, false);
		// The view stays hidden when the app bar is disabled; refreshAll also makes it visible
		// when it runs.
		mMainView.setVisibility(View.GONE);
		// All setup below, including the activation/login, update and intro checks, happens only
		// when the app bar is enabled.
		if (mAppBarEnable){			
			mMainView.setVisibility(View.VISIBLE);						
			int appBarPosition = AppParams.getInstance().getIntValue("guicustomappbarposition");
			if (appBarPosition < POSITION_UNDEFINED){
				appBarPosition = POSITION_TOP;
			}
			mLLAppBarContainer = (LinearLayout)mMainView.findViewById(R.id.llAppBarContainer);
			mLLAppBarContent = (LinearLayout)mMainView.findViewById(R.id.llAppBarContent);
			// Gestione dei margin a seconda della posizione dell'appbar
			LinearLayout contentMain = (LinearLayout)mMainView.findViewById(R.id.llAppBarContentMain);
			LinearLayout lineTop = (LinearLayout)mMainView.findViewById(R.id.llLineTop);
			LinearLayout lineBottom = (LinearLayout)mMainView.findViewById(R.id.llLineBottom);						
			// Bottom bar: no padding under the content, and the divider line drawn above the bar
			// instead of below.
			if (appBarPosition == POSITION_BOTTOM){				
				contentMain.setPadding(0, 0, 0, 0);				
				lineTop.setVisibility(View.VISIBLE);
				lineBottom.setVisibility(View.GONE);				
			} else if (appBarPosition == POSITION_TOP){
				// Top bar: the content gets the app_bar_bottom_spacer padding, and the bottom
				// divider shows only when that spacer is non-zero.
				int marginBottom = (int)getResources().getDimension(R.dimen.app_bar_bottom_spacer);
				contentMain.setPadding(0, 0, 0, marginBottom);
				lineTop.setVisibility(View.GONE);
				if (marginBottom > 0){
					lineBottom.setVisibility(View.VISIBLE);	
				} else {
					lineBottom.setVisibility(View.GONE);	
				}				
			}			
			// checkActivateOrLogin starts the first refresh when neither activation nor login is
			// needed. The update and intro checks run right after it in any case.
			checkActivateOrLogin();
			checkAppUpdate();
			checkShowIntro();
		}
		return mMainView;
	}

	@Override
	public void onResume()
	{
		super.onResume();		
		if (mAppBarEnable){			
			AppParams appParams = AppParams.getInstance();
			// A pending sync-on-resume request takes priority over the external idq handling. The
			// flag is cleared only once the sync actually starts on a free main thread.
			final boolean syncRequired = appParams.getBooleanValue("synconresume");
			// onResume runs on every return to the screen, so registration is guarded against
			// registering twice; onPause unregisters.
			if (!EventBus.getDefault().isRegistered(this)){
				EventBus.getDefault().register(this); 
			}						
			if (syncRequired){
				AppStatus.runOnMainThreadWhenFreeAndSetBusy(() -> {
					startSync("onResume(syncRequired) ");
					appParams.setValue("synconresume", false);
				}, "FrgDataCollectionChoice.onResume");
			} else {
				// se non ci sono questionari in memoria fa partire quello passato come param (se esiste)
				// in questo modo siamo sicuri di far sempre partire il questionario corretto
				if (!existQuestionnaires()){
					// Reached only when existQuestionnaires is false, that is when the bar already
					// has buttons; the external idq is then consumed and shown at once. With an
					// empty bar the idq stays set for loadQuestionnaires to use.
					App app = App.getInstance();
					int externalIdq = app.getExternalIdq();
					if (externalIdq > 0){
						app.resetExternalIdq();
						asyncShowAppUI(externalIdq);
					}
				}				
			}
		}
	}

	@Override
	public void onPause(){
		// Mirrors the registration done in onResume for the same app-bar setting.
		if (mAppBarEnable){
			EventBus.getDefault().unregister(this);
		}
		super.onPause();		
	}

	@Subscribe
	public void onPushNotificationEvent(PushNotificationEvent event)
	{
		// A positive idq is parked in notificationappbaridqrequired. The next refreshAll reads it,
		// clears it, forces a reload of that questionnaire and skips the switch draft.
		if (event != null){
			int idqToShow = event.getIdq();
			if (idqToShow > 0){
				AppParams.getInstance().setValue("notificationappbaridqrequired", idqToShow);
			}			
		}
		// il questionario non è ancora stato salvato sulla tabgen quindi chiamo una sync()
		if (event.isSync()){
			// For a sync event the refresh comes from the sync's end callback; otherwise it runs
			// now, if the busy flag is free.
			AppStatus.runOnMainThreadWhenFreeAndSetBusy(() -> startSync("onPushNotificationEvent"), "FrgDataCollectionChoice.onPushNotificationEvent");
		} else {				
			refreshAllUI(false);
		}
	}
	
	// -- METODI LEGATI AL FORM -- //	

	private void refreshQuestion(final boolean forceReloadApp)
	{
		// Elapsed time is measured from the call, so the logged time includes the DELAY_REFRESH_UI
		// wait.
		final long callBeforeTime = System.currentTimeMillis();
		MainThreadUtil.runOnMainThread(() -> {
			try
			{
				// Exceptions from init are only logged, because the caller has already returned by
				// the time this runs.
				mFrmMdcApp.init(forceReloadApp);
				Logger.d("FrgDataCollectionChoice.refreshQuestion timespent: " + (System.currentTimeMillis()-callBeforeTime));				
			}catch (Exception e){
				Logger.e(e);
			}
		}, DELAY_REFRESH_UI);
	}

	private void finish(){
		MainThreadUtil.runOnMainThread(() -> mFrmMdcApp.finish());
	}

	/**
	 * Acts only when guicustomshowsyncreport is set. Success opens a report with the counts from
	 * the last sync and failure a plain message; any earlier report dialog is dismissed first.
	 */
	private void showSyncReportIfNecessary(boolean syncResult){
		if (AppParams.getInstance().getBooleanValue("guicustomshowsyncreport")){			
			MainThreadUtil.runOnMainThread(new Runnable()
			{				
				@Override
				public void run(){					
					if (mSyncReportDialog != null){
						mSyncReportDialog.dismiss();
					}
					if (syncResult){						
						mSyncReportDialog = new SyncReportDialog(mFrmMdcApp, mLastSyncSentIdgrCount, mLastSyncSentFileCount);						
						mSyncReportDialog.show();
					} else {						
						mFrmMdcApp.showDialog(getString(R.string.msgSyncEndNoOk), getString(R.string.ok));						
					}
				}
			});
		}
	}

	/**
	 * Non-cancelable dialog whose only button calls closeAllActivities. Used when a sync reports
	 * that a restart is required.
	 */
	private void restartAppRequired(){
		MainThreadUtil.runOnMainThread(() -> {
            String msg = getString(R.string.msgConfRestart);
            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(mFrmMdcApp);
            dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            dialogBuilder.setTitle(getString(R.string.appName));
            dialogBuilder.setContent(msg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which){
                    mFrmMdcApp.closeAllActivities();
                }
            });
            dialogBuilder.show();
        }, DELAY_REFRESH_UI);
	}
	
	/**
	 * ACTIVATION opens the activation dialog and LOGIN the login form, whose success triggers the
	 * refresh. NONE refreshes at once with a forced reload.
	 */
	private void checkActivateOrLogin(){
		AppLogin.ActivationOrLoginRequired activationOrLoginRequired = AppLogin.getInstance().checkActivationOrLoginRequired();
		switch (activationOrLoginRequired){
			case ACTIVATION:
				activation();
				break;							
			case LOGIN:
				login();
				break;
			case NONE:
				refreshAllUI(true);
				break;				
			default:
				break;
		}
	}
	
	/**
	 * Both answers of the update dialog finish the activity; exceptions from the update check are
	 * only logged.
	 */
	private void checkAppUpdate(){
		try
		{
			App.getInstance().checkUpdates(mFrmMdcApp, new AppUpdaterListener()
			{				
				@Override
				public void onUpdateAvailableDialogGoToUpdate()
				{
					// Chiudo l'app se devo andare ad aggiornare
					finish();
				}
				
				@Override
				public void onUpdateAvailableDialogAbort()
				{
					finish();
				}
			});
		}catch (Exception e){			
			Logger.e(e);			
		}			
	}
	
	/**
	 * The intro activity starts only when hideintro is off and the raw intro resource has at least
	 * one line. Any failure, including reading the resource, is ignored.
	 */
	private void checkShowIntro(){
		try
		{
			if (!AppParams.getInstance().getBooleanValue("hideintro")){
				List<String> lstIntro;
				try (InputStream isIntro = getResources().openRawResource(R.raw.intro)) {
					lstIntro = IOUtils.readLines(isIntro, Charset.defaultCharset());
				}
				if (lstIntro.size() > 0){
					Intent intent = new Intent(mFrmMdcApp, FrmIntro.class);
					startActivity(intent);
				}				
			}
		}catch (Exception e){			
		}			
	}

	/**
	 * A new dialog is created only when none is showing, so repeated calls do not stack dialogs.
	 * Cancelling finishes the activity; activation success does nothing here.
	 */
	private void activation()
	{
		if (mActivationDialog == null || !mActivationDialog.isShowing()){
			mActivationDialog = new ActivationDialog(mFrmMdcApp);			
			mActivationDialog.setActivationDialogListener(new ActivationDialogListener()
			{
				@Override
				public void onCancel()
				{
					finish();					
				}
				
				@Override
				public void onActivated()
				{					
				}
			});
			mActivationDialog.show();
		}		
	}
	
	/**
	 * A successful login refreshes with a forced reload. With full sync it also sets mCurrentIdq
	 * to -1 and raises mForceReloadApp, so the questionnaire is chosen afresh without a switch
	 * draft. A failed login finishes the activity, and a result other than RESULT_OK is ignored.
	 */
	private void login()
	{
		mFrmMdcApp.showForm(FrmLogin.class, 0, null, true, false, (requestCode, resultCode, data) -> {
			if (resultCode == Activity.RESULT_OK){					
				final Bundle bundle = data.getExtras();
				final boolean loggedOk =  bundle.getBoolean("keyreturnloggedin");
				final boolean syncAllData = bundle.getBoolean("keyreturnsyncalldata");
				if (loggedOk){
					if (syncAllData){
						mCurrentIdq = -1;
						mForceReloadApp = true;
					}						
					refreshAllUI(true);
				} else {
					finish();
				}					
			}
		});		
	}				
	
	/**
	 * Logs out first, then opens the login form, then clears the bar, both idq maps and the
	 * current app content.
	 */
	public void logout(){				
		AppLogin.getInstance().logout();								
		login();		
		clearQuestionnaires();		
	}
	
	/**
	 * Only the Yes button acts; No and the neutral button leave the user logged in.
	 */
	private void confirmLogout(){		
		String msg = getString(R.string.msgLogoutConfirm);		
		mFrmMdcApp.showDialog(msg, getString(R.string.yes), getString(R.string.no), new FrmModel.DialogCallback()
		{
			@Override
			public void onNeutralButton()
			{

			}

			@Override
			public void onPositiveButton(String value)
			{
				logout();
			}

			@Override
			public void onNegativeButton()
			{

			}			
		});		
	}

	/**
	 * Returns the saved switch draft for idq, read with the fixed first key -9999. The draft file
	 * is only opened and closed to prove it exists; when there is no record or the file cannot be
	 * opened, it returns null. Exceptions from the DAO lookup propagate to the caller.
	 */
	private QuestionnaireDraft getSwitchAppDraft(final int idq) throws Exception
	{
		AppDb appDb = AppDb.getInstance();
		QuestionnaireDraft questionnaireDraft = null;

		// cerco un draft per il cambio app
		QuestionnaireDraft qDraft = appDb.getDAOFactory().getDAOQuestionnairesDrafts().getRecord(-9999, idq);				  				
		if (qDraft != null)
		{							
			// verifico se esiste il file draft
			String draftFileName = qDraft.getDraftFileName();
			try
			{
				FileInputStream fis = App.getInstance().openFileInput(draftFileName);
				fis.close();
				// se il file esiste utilizzo come questionario draft quello trovato
				questionnaireDraft = qDraft;
			}
			catch (Exception e)
			{
				Logger.d("WARNING!! - FrgDataCollectionChoice.getSwitchAppDraft(), draft not exist: " + idq +  " file name: " + draftFileName);
			}
		}
		return questionnaireDraft;
	}
	
	/**
	 * The selected button is tinted with app_bar_selected_button_color, or with the
	 * customization's primary color when that resource is 0; every other button gets the
	 * unselected color. Then every badge count is reloaded from the database.
	 */
	private void changeButtonsColor(final int selectedIdq){
		// ciclo su tutti i bottoni		
		Enumeration<Integer> enumButton = mHsIdqButton.keys();
		while (enumButton.hasMoreElements()) {
			int idqBtn = enumButton.nextElement();
			ImageButton imgButton = mHsIdqButton.get(idqBtn);
			if (idqBtn == selectedIdq){					
				int selectedColor = getResources().getColor(R.color.app_bar_selected_button_color);
				if (selectedColor == 0){
					AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance(); 
					int primaryColor = appGuiCustomization.getPrimaryColor();
					changeImageButtonBitmapColor(imgButton, primaryColor);
				} else {
					changeImageButtonBitmapColor(imgButton, selectedColor);
				}							
			} else {
				int unSelectedColor = getResources().getColor(R.color.app_bar_unselected_button_color);
				changeImageButtonBitmapColor(imgButton, unSelectedColor);
			}				
		}
		
		// ciclo su tutti i badge
		Enumeration<Integer> enumBadge = mHsIdqBadge.keys();
		// A badge with a zero count is hidden; any other count is shown.
		while (enumBadge.hasMoreElements()) {
			int idq = enumBadge.nextElement();
			BadgeView badgeView = mHsIdqBadge.get(idq);
			int counter = getCounterFromTabGen(idq);
			if (counter > 0){
				badgeView.setText(String.valueOf(counter));
				badgeView.show();
			} else {
				badgeView.hide();
			}			
		}		
	}
	
	/**
	 * Entry point for refreshes. If another task holds the busy flag, the refresh is dropped and
	 * only the waiting dialog is dismissed.
	 */
	private void refreshAllUI(final boolean forceReloadApp){			
		if (!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.refreshAllUI")){
			ProgressDialog.dismissWaitingDialog();
		} else {
			refreshAll(forceReloadApp);
		}
	}

	/**
	 * Shows the waiting dialog, then on the main thread rebuilds the bar and shows mCurrentIdq.
	 * switchDraft starts true only when neither reload flag is set. A pending notification idq
	 * replaces the current idq, forces a reload and disables the switch draft.
	 */
	private void refreshAll(final boolean forceReloadApp){
		ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);
		MainThreadUtil.runOnMainThread(() -> {			
			boolean forceReload = forceReloadApp;			
			loadQuestionnaires();
			boolean switchDraft = !mReloadApp && !mForceReloadApp;						
			// controllo se sono stato chiamato dalla notifica, nel caso vado subito al questionario richiesto
			// senza lo switch del draft, caricando un nuovo questionario
			AppParams appParams = AppParams.getInstance();			
			int idqFromNotification = appParams.getIntValue("notificationappbaridqrequired", 0);			
			if (idqFromNotification > 0){
				// pulisco parametro da notificationappbaridqrequired
				appParams.setValue("notificationappbaridqrequired", 0);
				mCurrentIdq = idqFromNotification;
				forceReload = true;
				switchDraft = false;
			}			
			mMainView.setVisibility(View.VISIBLE);
			showApp(mCurrentIdq, switchDraft, forceReload, false); // usiamo il draft del cambioapp e reload il questionario per il resetquestions
			mReloadApp = false;
			mForceReloadApp = false; // lo pulisco sempre
		}, DELAY_REFRESH_UI);
	}	
	
	/**
	 * Sort wrapper pairing a questionnaire with its tab order, left-menu order and where it
	 * appears. Orders of 0 or less become Integer.MAX_VALUE, so entries without a tab order sort
	 * after all ordered ones: tab orders 3, 0, 1 sort as 1, 3, then the former 0.
	 */
	private static class VisibleAExtQuestionnaire implements Comparable<VisibleAExtQuestionnaire>
	{
		/**
		 * NAV_VIEW hides the bar button and lists the questionnaire only in the menu; APP_BAR
		 * shows only the button; BOTH shows both. Shortcuts are built only for APP_BAR and BOTH.
		 */
		public enum ShowType
		{
			APP_BAR, NAV_VIEW,BOTH
		};

		private AExtQuestionnaire mQuestionnaire;
		private int mOrder;
		private int mNavViewOrder;
		private ShowType mShowType;

		VisibleAExtQuestionnaire(AExtQuestionnaire questionnaire, int order, int navViewOrder, ShowType showType)
		{
			if (order <= 0)
				order = Integer.MAX_VALUE;
			if (navViewOrder <= 0)
				navViewOrder = Integer.MAX_VALUE;
			mQuestionnaire = questionnaire;
			mOrder = order;
			mNavViewOrder = navViewOrder;
			mShowType = showType;
		}

		public AExtQuestionnaire getQuestionnaire()
		{
			return mQuestionnaire;
		}

		public int getOrder()
		{
			return mOrder;
		}

		public int getNavViewOrder()
		{
			return mNavViewOrder;
		}
				
		public ShowType getShowType()
		{
			return mShowType;
		}

		/**
		 * Compares tab order only and returns 0 for equal orders. Collections.sort is stable, so
		 * ties keep their database order.
		 */
		@Override
		public int compareTo(@NonNull VisibleAExtQuestionnaire aExtQuestionnaire)
		{
			if (this.getOrder() > aExtQuestionnaire.getOrder())
			{
				return 1;
			}
			if (this.getOrder() < aExtQuestionnaire.getOrder())
			{
				return -1;
			}
			return 0;
		}
	}
		
	/**
	 * Used by button clicks, menu selection and the external idq. Switches with the switch draft,
	 * a forced reload and the exit script, without waiting for the busy flag.
	 */
	public void asyncShowAppUI(final int idq)
	{
		asyncShowAppUI(idq, false);
	}
	
	/**
	 * The waiting dialog is shown at once; the switch itself runs when the delayed message
	 * arrives, DELAY_SHOW_APP_UI ms later.
	 */
	public void asyncShowAppUI(final int idq, final boolean waitFreeTask)
	{		
		ProgressDialog.showWaitingDialogLoadingApp(mFrmMdcApp);				
		final MdcHandler handler = new MdcHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				showAppUI(idq, true, true, true, waitFreeTask);
			}
		};
		handler.sendEmptyMessageDelayed(0, DELAY_SHOW_APP_UI);		
	}
	
	/**
	 * With waitFreeTask the switch is queued until the busy flag is free. Otherwise a held flag
	 * drops the switch and dismisses the waiting dialog.
	 */
	private void showAppUI(final int idq, final boolean switchDraft, final boolean forceReloadApp, final boolean exitFromAppBar, final boolean waitFreeTask){
		if (waitFreeTask){
			AppStatus.runOnMainThreadWhenFreeAndSetBusy(() -> showApp(idq, switchDraft, forceReloadApp, exitFromAppBar), "FrgDataCollectionChoice.showAppUI");
		}  else {
			if (!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.showAppUI")){
				ProgressDialog.dismissWaitingDialog();
			} else {
				showApp(idq, switchDraft, forceReloadApp, exitFromAppBar);
			}			
		}		
	}
	
	/**
	 * Resolves the idq to show, in this order: idq itself if it exists and is enabled; then
	 * guicustomforcefirstidq under the same test; then a fallback from the enabled list. Returns
	 * -1 when nothing matches, and lookup exceptions count as not found.
	 */
	private int checkIdq(int idq){	
		int forceFirstIdq = AppParams.getInstance().getIntValue("guicustomforcefirstidq");
		AExtDAOQuestionnaires aExtDaoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();		
		boolean idqFound = false;						
		int checkedIdq = -1;
		// controllo se l'idq passato esiste ed è visibile
		try
		{
			AExtQuestionnaire questionnaire = aExtDaoQuestionnaires.getRecord(idq);
			if (questionnaire != null && questionnaire.isEnabled()){
				idqFound = true;
				checkedIdq = idq;
			}				
		}catch(Exception e){
			idqFound = false;
			Logger.d("FrgDataCollectionChoice.checkIdq idq " + idq + " not found"); 
		}
		// controllo se esiste un idq per il forceFirstIdq ed è visibile
		if (!idqFound && forceFirstIdq > 0){
			try
			{
				AExtQuestionnaire questionnaire = aExtDaoQuestionnaires.getRecord(forceFirstIdq);
				if (questionnaire != null && questionnaire.isEnabled()){
					idqFound = true;
					checkedIdq = forceFirstIdq;
				}				
			}catch(Exception e){
				Logger.d("FrgDataCollectionChoice.checkIdq using force " + idq + " not found");
			}							
		}		
		// cerco un idqAlternativo da caricare
		if (!idqFound){				
			try
			{
				Vector<AExtQuestionnaire> vecQuestionnaire = aExtDaoQuestionnaires.getEnabledQuestionnaire(false);			    
				int alternativeIdq = -1;
				int alternativeNavViewIdq = -1;
				// The loop keeps overwriting, so the fallback is the last enabled questionnaire
				// with a tab order between 1 and Integer.MAX_VALUE - 1. Failing that, it is the
				// last one with such a left-menu order.
				for (AExtQuestionnaire aExtQuestionnaire : vecQuestionnaire)
				{
					QuestionnaireExt questionnaireExt = aExtQuestionnaire.getQuestionnaireExt();
					if (questionnaireExt != null){
						int order = questionnaireExt.getAppTabOrder();
						int navViewOrder = questionnaireExt.getAppLeftMenuOrder();
						if (order > 0 && order < Integer.MAX_VALUE){
							alternativeIdq = questionnaireExt.getIdq();
						}
						if (navViewOrder > 0 && navViewOrder < Integer.MAX_VALUE){
							alternativeNavViewIdq = questionnaireExt.getIdq();
						}
					}						
				}				
				// Example: the list A (tab 1), B (tab 0, menu 2), C (tab 2) gives C. With no tab
				// orders at all, the last menu-ordered entry wins, or -1 if there is none.
				if (alternativeIdq > -1){
					checkedIdq = alternativeIdq;
				} else {
					checkedIdq = alternativeNavViewIdq;
				}				
				Logger.d("FrgDataCollectionChoice.checkIdq using alternative idq " + idq);
			}catch (Exception e){
				Logger.e(e);
			}			
		} 
		return checkedIdq;
	}
	
	/**
	 * pIdq is first resolved by checkIdq. With exitFromAppBar, the exit script must return 1 or
	 * more before the switch happens, and picking the current idq again only releases the flag. On
	 * script refusal, script error, same idq or an exception while loading, the waiting dialog is
	 * dismissed and the busy flag released.
	 */
	private void showApp(int pIdq, boolean switchDraft, boolean forceReloadApp, boolean exitFromAppBar)
	{
		final long startMs = System.currentTimeMillis();
		final int idq = checkIdq(pIdq);
		if (exitFromAppBar){ // controllo e lancio l'uscita solo se richiesto
			if (idq != mCurrentIdq){
				AppDataCollectionScript dataCollectionScript = AppDataCollectionScript.getInstance();
				dataCollectionScript.exitApp(new JSReturnCallBack()
				{					
					@Override
					public void onReturn(int value, boolean freezed)
					{
						if (value >= 1)
						{						
							try
							{				
								showAppLoadApp(idq, switchDraft, forceReloadApp);
								Logger.d("FrgDataCollectionChoice.showApp timespent: " + (System.currentTimeMillis()-startMs));								
							}catch (Exception e){
								Logger.e(e);
								ProgressDialog.dismissWaitingDialog();
								AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onReturn.Exception");
							}
						} else {
							ProgressDialog.dismissWaitingDialog();
							AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onReturn result = 0");

						}
					}

					@Override
					public void onError(String errorMessage)
					{
						JSUtils.showJSErrorDialog(mFrmMdcApp, errorMessage);
						ProgressDialog.dismissWaitingDialog();
						AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onError");
					}
				});			
			} else {
				ProgressDialog.dismissWaitingDialog();
				AppStatus.release("FrgDataCollectionChoice.showApp notShow");
			}			
		} else {
			try
			{
				showAppLoadApp(idq, switchDraft, forceReloadApp);
				Logger.d("FrgDataCollectionChoice.showApp timespent: " + (System.currentTimeMillis()-startMs));
			}catch (Exception e){
				Logger.e(e);
				ProgressDialog.dismissWaitingDialog();
				AppStatus.release("FrgDataCollectionChoice.showApp.Exception");
			}
		}
		// Cleared at the end of the first call, so later calls store a draft of the outgoing
		// state.
		mFirstLoadApp = false;
		
	}

	/**
	 * Steps run in order: tint the buttons and menu, save pending answers, store a draft of the
	 * outgoing app unless this is the first load, restore the switch draft or start a new
	 * collection, then record the idq and re-init the activity. A negative idq means nothing could
	 * be resolved and disables both the draft and the reload.
	 */
	private void showAppLoadApp(final int idq, boolean switchDraft, boolean forceReloadApp) throws Exception
	{
		if (idq < 0){
			switchDraft = false;
			forceReloadApp = false;
		}
		changeButtonsColor(idq);		
		mFrmMdcApp.setNavigationViewMenuItemColor(idq);
		// memorizzo le risposte sporche correnti prima del cambio app
		mFrmMdcApp.storeCurrentQuestionAnswerValue(false);		
		AppDataCollection appDataCollection = AppDataCollection.getInstance(); 
		if (!mFirstLoadApp){
			// memorizzo l'attuale stato dell'app in un draft del quale verrà fatto il ripristino se necessario
			appDataCollection.storeDraftDataCollection();						
		}
		// nel caso di forceReopenQuestionnaire devo fare un riaprireQuestionnario quindi reload senza draft
		App app = App.getInstance();		
		// A questionnaire flagged for forced reopening is consumed once here and then starts fresh
		// with a reload.
		if (app.isForceReopenQuestionnaireIdq(idq)){
			app.removeForceReopenQuestionnaireIdq(idq);
			forceReloadApp = true;
			switchDraft = false;
		}		
		QuestionnaireDraft draft = null;
		// Without a switch draft every draft is deleted, including the one just stored above, so a
		// new collection starts.
		if (switchDraft){		 
			// cerco un draft per il cambio app
			draft = getSwitchAppDraft(idq);
		} else {
			// ad ogni ricaricamento di app rimuovo i draft
			AppDataCollection.getInstance().deleteAllDraft(); 
		}
		// A found draft resumes its collection; otherwise both the data collection and its script
		// state start new for idq.
		if (draft != null){
			appDataCollection.startDraftDataCollection(draft); 
		} else {
			AppDataCollection.getInstance().startNewDataCollection(idq);
			AppDataCollectionScript.getInstance().startNewDataCollection();
		}
		mCurrentIdq = idq; // definisco l'idq corrente prima di resetquestion
		AppParams appParams = AppParams.getInstance();
		// Persisted so a later load into an empty bar selects this questionnaire again, unless a
		// forced first idq is set.
		appParams.setValue("latestappbaridqselected", idq);
		refreshQuestion(forceReloadApp);
	}
		
	private void changeImageButtonBitmapColor(ImageButton imgButton, final int color)
	{
		imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Returns true when the bar holds no buttons, as before the first load and after
	 * clearQuestionnaires.
	 */
	private boolean existQuestionnaires(){
		return mLLAppBarContent.getChildCount() == 0;
	}
	
	/**
	 * Empties the bar and both idq maps together so they stay in step, and also clears the
	 * activity's current app content.
	 */
	private void clearQuestionnaires(){
		mLLAppBarContent.removeAllViews();
		mHsIdqButton.clear();
		mHsIdqBadge.clear();
		mFrmMdcApp.clearApp(); // cancello anche il contenuto dell'app corrente
	}
	
	/**
	 * Rebuilds the bar buttons with badges and click handlers, the menu entries and, on API 25 and
	 * later, the dynamic shortcuts. It also settles mCurrentIdq: 0 or less takes the first sorted
	 * entry; on a load into an empty bar the forced first idq applies, or else the last selected
	 * one; a matching external idq is applied and consumed. Each check runs as its entry is
	 * reached, so the last match in sort order decides. Any exception stops the rest and is only
	 * logged.
	 */
	private void loadQuestionnaires()
	{		
		// Captured before clearing, because clearQuestionnaires always empties the bar and would
		// make this test true.
		final boolean existQuestionnaires = existQuestionnaires();
		clearQuestionnaires();
		int latestIdq = 0;
		AppParams appParams = null;
		App app = null;
		try
		{			
			appParams = AppParams.getInstance();
			app = App.getInstance();			
			latestIdq = appParams.getIntValue("latestappbaridqselected", 0);
			int idqForcedFirst = appParams.getIntValue("guicustomforcefirstidq", 0);
			int idqExternal = app.getExternalIdq();
			
			// creo la lista dei record da inserire nella visualizzazione nell'app bar o nella navigationview e verifico in fase di creazione il tipo di visualizzazione
			AppDb appDb = AppDb.getInstance();
			Vector<AExtQuestionnaire> vecQuestionnaire = appDb.getDAOFactory().getDAOQuestionnaires().getEnabledQuestionnaire(true);
			List<VisibleAExtQuestionnaire> lstAExtQuestionnaire = new ArrayList<VisibleAExtQuestionnaire>();						
			for (AExtQuestionnaire aExtQuestionnaire : vecQuestionnaire)
			{
				if (aExtQuestionnaire.getQuestionnaireExt() != null){
					QuestionnaireExt questionnaireExt = aExtQuestionnaire.getQuestionnaireExt();
					int order = questionnaireExt.getAppTabOrder();
					int navViewOrder = questionnaireExt.getAppLeftMenuOrder();
					// aggiungo solamente i questionari che hanno un ordinamento di visualizzazione nella tabbar o nel nav menu
					if (order > 0 || navViewOrder > 0){
						VisibleAExtQuestionnaire.ShowType showType = null;
						if (navViewOrder > 0 && order == 0){
							showType = VisibleAExtQuestionnaire.ShowType.NAV_VIEW;
						} else if (navViewOrder == 0 && order > 0){
							showType = VisibleAExtQuestionnaire.ShowType.APP_BAR;
						} else if (navViewOrder > 0 && order > 0){
							showType = VisibleAExtQuestionnaire.ShowType.BOTH;
						}					
						lstAExtQuestionnaire.add(new VisibleAExtQuestionnaire(aExtQuestionnaire, order, navViewOrder, showType));
					}
				}				
			}
			// Sorted by tab order, so buttons are added in tab order with menu-only entries at the
			// end.
			Collections.sort(lstAExtQuestionnaire);
			Vector<NavigationViewApp> vecNavigationViewApp = new Vector<NavigationViewApp>();
			
			// Lista degli short di App
			Vector<ShortcutInfo> vecShortCutInfo = new Vector<ShortcutInfo>();
			
			// ciclo i questionari visibili nell'app bar
			int visibleAppBarApp = 0;
			// Every entry gets a button and a badge, even menu-only ones whose button is hidden,
			// so changeButtonsColor and updateBadgeCounter cover them all. Only non-hidden buttons
			// count toward visibleAppBarApp.
			for (VisibleAExtQuestionnaire aExtQuestionnaire : lstAExtQuestionnaire){
				final LinearLayout llButtonContent = (LinearLayout)mInflater.inflate(R.layout.frg_colection_choice_app_button, null);
				ImageButton imgButton = (ImageButton)llButtonContent.findViewById(R.id.btnApp);
				final LinearLayout llBadge = (LinearLayout)llButtonContent.findViewById(R.id.llBadge);
				if (aExtQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.NAV_VIEW){
					llButtonContent.setVisibility(View.GONE);
				} else {
					visibleAppBarApp++;
				}						
				final int idq = aExtQuestionnaire.getQuestionnaire().getIdq();				
				mHsIdqButton.put(idq, imgButton);				
				// se l'idq corrente non è valorizzato allora definisco l'idq corrente, in questo caso prendo il primo
				if (mCurrentIdq <= 0){
					mCurrentIdq = idq;
				}				
				if (existQuestionnaires){					
					if (idqForcedFirst > 0){
						// posso usare il forzato per caricare il questionario desiderato altrimenti carico l'ultimo selezionato
						if (idq == idqForcedFirst){
							mCurrentIdq = idq;
						}
					} else {
						if (idq == latestIdq){
							mCurrentIdq = idq;
						}
					}					
				}				
				// nel caso sia stato passato un idq ed esiste come idq fra quelli visibili lo uso come selected
				if (idqExternal > 0 && idq == idqExternal){
					mCurrentIdq = idq;		
					app.resetExternalIdq();
				}
				Bitmap bitmap = null;
				try
				{	
					// The stored image is Base64 decoded. When decoding yields no bitmap, the
					// button keeps its layout image and the menu entry and shortcut get a null
					// bitmap.
					byte[] decodedString = Base64Utils.decode(aExtQuestionnaire.getQuestionnaire().getQuestionnaireExt().getImg());
					bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					if (bitmap != null){
						imgButton.setImageBitmap(bitmap);
						changeImageButtonBitmapColor(imgButton, Color.LTGRAY);
					}					
					imgButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{	
							// idq is final per iteration, so each button switches to its own
							// questionnaire.
							asyncShowAppUI(idq);
						}
					});
					// aggiungo l'app trovata al navView se devo
					if (aExtQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.NAV_VIEW || aExtQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.BOTH){						
						String appName = aExtQuestionnaire.getQuestionnaire().getNormalizedDesc();
						vecNavigationViewApp.add(new NavigationViewApp(appName, bitmap, idq, aExtQuestionnaire.getNavViewOrder()));
					}
				}catch (Exception e){
					Logger.e(e);
				}
				
				int counter = getCounterFromTabGen(idq);
				BadgeView badgeView = new BadgeView(mFrmMdcApp, llBadge);
				badgeView.setBadgeMargin(10);
				badgeView.setBadgePosition(2);
				badgeView.setText(String.valueOf(counter));
				if (counter > 0){
					badgeView.show();
				}
				mHsIdqBadge.put(idq, badgeView);
				// Equal weights share the bar's space evenly between the buttons.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);				
				params.weight = 1.0f;
				mLLAppBarContent.addView(llButtonContent, params);
				
				// Compongo lo short se l'app è visibile nell'app bar e la versione è sdk >= 25
				if (Build.VERSION.SDK_INT >= 25){
					// Only bar-visible questionnaires become shortcuts; createShortcut returns
					// null on failure, and those entries are skipped.
					if (aExtQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.APP_BAR || aExtQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.BOTH){
						ShortcutInfo shortcutInfo = createShortcut(idq, aExtQuestionnaire.getQuestionnaire().getNormalizedDesc(), bitmap);
						if (shortcutInfo != null) vecShortCutInfo.add(shortcutInfo);
					}
				}
			}
			
			// refresh short
			if (Build.VERSION.SDK_INT >= 25){
				// Called on API 25 and later even with an empty list, so shortcuts from an earlier
				// load are replaced.
				addShortcuts(vecShortCutInfo);
			}
			
			// setto l'elenco degli item all'interno della navigationview
			Collections.sort(vecNavigationViewApp);
			// Sorted by left-menu order before being handed to the activity.
			mFrmMdcApp.setNavigationViewMenuItemsApp(vecNavigationViewApp);
			// With zero or one visible bar button the whole bar is hidden, since there is nothing
			// to switch between.
			if (visibleAppBarApp <= 1){
				mLLAppBarContainer.setVisibility(View.GONE);
			} else {
				mLLAppBarContainer.setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			Logger.e(e);
		}
	}	
	
	/**
	 * Menu entry data passed to setNavigationViewMenuItemsApp; compareTo orders entries by
	 * left-menu order, ascending.
	 */
	public class NavigationViewApp implements Comparable<NavigationViewApp>
	{
		private String appName = null;
		private Bitmap appImg = null;
		private int idq = -1;
		private int order = -1;
		
		public NavigationViewApp(String appName, Bitmap appImg, int idq, int order)
		{
			super();
			this.appName = appName;
			this.appImg = appImg;
			this.idq = idq;
			this.order = order;
		}
		
		public String getAppName()
		{
			return appName;
		}
		public Bitmap getAppImg()
		{
			return appImg;
		}
		public int getIdq()
		{
			return idq;
		}
		public int getOrder()
		{
			return order;
		}
		
		@Override
		public int compareTo(@NonNull NavigationViewApp navigationViewApp)
		{
			if (this.getOrder() > navigationViewApp.getOrder())
			{
				return 1;
			}
			if (this.getOrder() < navigationViewApp.getOrder())
			{
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Builds a shortcut with id idq:<idq>, so each questionnaire has its own id. Its intent opens
	 * FrmStartSplash with the idq as the String extra mdcintentidq, and its icon is the bitmap
	 * resized to the launcher's maximum icon size. Returns null when any step throws.
	 */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	private ShortcutInfo createShortcut(int idq, String label, Bitmap bitmap){
		try {
			ShortcutManager shortcutManager = mFrmMdcApp.getSystemService(ShortcutManager.class);
			Bitmap bitmapResized = BitmapUtils.resizeBitmap(bitmap, shortcutManager.getIconMaxWidth(), shortcutManager.getIconMaxHeight());
			
			Icon icon = Icon.createWithBitmap(bitmapResized);		
			final Intent intent;
			
			intent = new Intent(mFrmMdcApp, FrmStartSplash.class);
			
			intent.setAction(Intent.ACTION_MAIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("mdcintentidq", String.valueOf(idq));
			
			// Creo il ShortcutInfo
			ShortcutInfo sinfo = new ShortcutInfo.Builder(mFrmMdcApp, "idq:"+idq)
				.setShortLabel(label)
				.setIcon(icon)
				.setIntent(intent)
				.build();
			
			return sinfo;
		} catch (Exception e){
			Logger.e(e);
			return null;
		}		
	}
	
	/**
	 * Replaces all dynamic shortcuts with the first entries of the list. idx is incremented before
	 * the test idx < maxShortcut, so at most maxShortcut - 1 are kept: with a limit of 4 and 6
	 * entries, 3 are set.
	 */
	@TargetApi(Build.VERSION_CODES.N_MR1)
	private void addShortcuts(Vector<ShortcutInfo> vecShortcutInfo){
		Logger.d("FrgDataCollectionChoice.addShortcuts");
		try {			
			ShortcutManager shortcutManager = mFrmMdcApp.getSystemService(ShortcutManager.class);			
			int maxShortcut = shortcutManager.getMaxShortcutCountPerActivity();
			Logger.d("FrgDataCollectionChoice.addShortcuts maxShortcut: " + maxShortcut);					
			int idx = 0;
			Vector<ShortcutInfo> vecShortcutInfoTmp = new Vector<ShortcutInfo>();
			for (ShortcutInfo shortcutInfo: vecShortcutInfo){
				idx++;
				if (idx < maxShortcut){
					vecShortcutInfoTmp.add(shortcutInfo);
				} else {
					break;
				}
			}						
			Logger.d("FrgDataCollectionChoice.addShortcuts adding " + vecShortcutInfoTmp.size() + " shortcut");
			shortcutManager.removeAllDynamicShortcuts();
			shortcutManager.setDynamicShortcuts(vecShortcutInfoTmp);
		} catch (Exception e){
			Logger.e(e);
		}		
	}
	
	/**
	 * Record counter for idq from the questionnaires DAO; this is the number shown in the badges.
	 */
	private int getCounterFromTabGen(int idq){
		AppDb appDb = AppDb.getInstance();
		return appDb.getDAOFactory().getDAOQuestionnaires().getRecordCounter(idq);		
	}
	
	public boolean startSyncUI(final String from){
		return startSyncUI(from, false);
	}
	
	/**
	 * With waitFreeTask the sync is queued until the busy flag is free, and true is returned
	 * before it starts. Otherwise false means another task held the flag; if the flag was free,
	 * startSync's result tells whether the sync began.
	 */
	public boolean startSyncUI(final String from, boolean waitFreeTask){
		if (waitFreeTask){
			AppStatus.runOnMainThreadWhenFreeAndSetBusy(new Runnable()
			{				
				@Override
				public void run()
				{
					startSync(from);
				}
			}, "FrgDataCollectionChoice.startSyncUI");
			return true;
		} else {
			if (!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.startSyncUI")){
				return false;
			} else {			
				return startSync(from);
			}			
		}		
	}

	/**
	 * Saves pending answers, asks AppSync to start an asynchronous sync and shows the sync dialog
	 * only if it started. The end callback stores the sent counts, then either asks for a restart
	 * or refreshes the bar. After a refresh it sets mReloadApp on success or shows a toast on
	 * failure, then offers the sync report. Returns whether the sync started.
	 */
	private boolean startSync(String from)
	{
		// memorizzo le risposte sporche correnti prima della sync
		mFrmMdcApp.storeCurrentQuestionAnswerValue(false);
		boolean syncStarted = AppSync.getInstance().asyncSyncData(mFrmMdcApp, new SyncProcessSyncDataListener()
		{
			@Override
			public void onSyncProcessStartSync()
			{
			}
			
			@Override
			public void onSyncProcessShowMessage(String text)
			{
			}

			@Override
			public void onSyncProcessEndSyncData(final boolean syncOk, final boolean switchApp, final boolean restartRequired, final int numSentIdgr, final int numSentFiles, final boolean isBackupMessageWaitMessage)
			{									
				mLastSyncSentIdgrCount = numSentIdgr;
				mLastSyncSentFileCount = numSentFiles;															
				// A required restart skips the refresh, the toast and the report.
				if (restartRequired){
					restartAppRequired();
				} else {
					refreshAll(false);
					if (syncOk){			
						// Set after refreshAll has posted its work; the posted refresh runs
						// DELAY_REFRESH_UI ms later and reads it then.
						mReloadApp = switchApp;
					} else {						
						String msg = getResources().getString(syncOk ? R.string.msgSyncEndOk : R.string.msgSyncEndNoOk);					
						mFrmMdcApp.showToast(msg);
					}
					showSyncReportIfNecessary(syncOk);	
				}														
			}
		});	
		
		// mostro la form di loading sync()
		if (syncStarted){
			Logger.d("Show Sync Form ######");
			mFrmMdcApp.showSyncDialog();
		}
		return syncStarted;
	}
	
	/**
	 * Refreshes one badge for a positive idqRequired, or every badge for 0 or less. Unknown idqs
	 * are ignored and exceptions only logged.
	 */
	public void updateBadgeCounter(int idqRequired){
		try 
		{
			if (idqRequired > 0){
				BadgeView badgeView = mHsIdqBadge.get(idqRequired);
				if (badgeView != null){
					int counter = getCounterFromTabGen(idqRequired);
					badgeView.setText(String.valueOf(counter));
					if (counter > 0){
						badgeView.show();
					} else {
						badgeView.hide();
					}
				}					 
			} else {
				Set<Integer> allIdqBadge = mHsIdqBadge.keySet();
				Iterator<Integer> iter = allIdqBadge.iterator();
				while (iter.hasNext()){
					int idq = iter.next();
					BadgeView badgeView = mHsIdqBadge.get(idq);
					if (badgeView != null){
						int counter = getCounterFromTabGen(idq);
						badgeView.setText(String.valueOf(counter));
						if (counter > 0){
							badgeView.show();
						} else {
							badgeView.hide();
						}
					}						
				}
			}						
		}catch(Exception e){
			Logger.e(e);
		}	
	}
	
	/**
	 * Ignored while the busy flag is held. Items in the app group use their menu item id as the
	 * idq to switch to; other ids open sync, notification history, configuration, about or logout.
	 * Returns false in every case.
	 */
	public boolean navigationItemSelected(MenuItem menuItem){
		mFrmMdcApp.closeFabDrawerKeyboard();
		if (AppStatus.isBusy("FrgDataCollectionChoice.navigationItemSelected")){
			return false;
		} else {			
			int id = menuItem.getItemId();
			int groupId = menuItem.getGroupId();			
			if (groupId == R.id.navMenuGroupApp){
				asyncShowAppUI(id);
			}  else if (id == R.id.navMenuSync) {
				startSyncUI("navigationItemSelected");			
			}   else if (id == R.id.navMenuNotificationHistory) {
				mFrmMdcApp.showForm(FrmNotificationHistory.class, true, false);
			} else if (id == R.id.navMenuConfig){
				mFrmMdcApp.showForm(FrmConfig.class, true, false);
			}  else if (id == R.id.navMenuAbout){				
				AboutDialog aboutDialog = new AboutDialog(mFrmMdcApp);
				aboutDialog.setReActivationLinkVisible(true);
				aboutDialog.show();
			}  else if (id == R.id.navMenuUserLogout){
				confirmLogout();
			} 
			return false;
		}		
	}  

	/**
	 * Called when a collection ends. With syncData the sync runs, and mForceReloadApp makes its
	 * end refresh start without a switch draft. Without it, the current questionnaire is shown
	 * again with no draft, no reload and no exit script.
	 */
	public void closeCollection(boolean syncData){		
		if (syncData){
			mForceReloadApp = true;
			startSync("FrgDataCollectionChoice.closeCollection");
		} else {
			showApp(mCurrentIdq, false, false, false);
		}	
	}
	
	private void abortCollectionAndClose(boolean storeDraft){
		AppDataCollection appDataCollection = AppDataCollection.getInstance();
		// storeDraft keeps the answers as a draft. Otherwise drafts are deleted and
		// latestappbaridqselected is reset to 0, so later loads do not pick this questionnaire
		// through that parameter. The activity finishes either way.
		if (storeDraft){
			// store risposte in un draft
			appDataCollection.storeDraftDataCollection();
		} else {
			// cancello i draft presenti abbandonando l'app corrente senza salvare nessun draft
			AppParams appParams = AppParams.getInstance();
			appParams.setValue("latestappbaridqselected", 0);
			appDataCollection.deleteAllDraft();							
		}			
		mFrmMdcApp.finish();	
	}
	
	/**
	 * When guicustomshowexitmessage is set, asks for confirmation first, using
	 * guicustomexitmessage if it is non-empty or the default text; only Yes proceeds. Otherwise
	 * the collection closes at once.
	 */
	public void confirmAbortCollectionAndClose(final boolean storeDraft){
		AppParams appParams = AppParams.getInstance();		
		if (appParams.getBooleanValue("guicustomshowexitmessage")){				
			String exitMessage = getString(R.string.exitDialog);
			String exitMessageCustom = appParams.getStringValue("guicustomexitmessage");
			if (exitMessageCustom.length() > 0)
			{
				exitMessage = exitMessageCustom;
			}
			mFrmMdcApp.showDialog(exitMessage, getString(R.string.yes), getString(R.string.no), new FrmModel.DialogCallback()
			{
				@Override
				public void onPositiveButton(String value)
				{
					abortCollectionAndClose(storeDraft);
				}

				@Override
				public void onNegativeButton()
				{
				}

				@Override
				public void onNeutralButton()
				{					
				}
			});
		} else {
			abortCollectionAndClose(storeDraft);
		}				
	}
}
