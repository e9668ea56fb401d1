/*
 * Drives a data collection screen that shows one question at a time. onCreate inflates one of two
 * layouts, chosen by the "guicustomenableappbar" parameter, and init binds the shared
 * AppDataCollection, creates an FrmMdcAppController and lets it start the questionnaire script.
 * Requests from menus, swipes, the back key, action buttons and activity results pass through thin
 * wrappers to that controller. The package-private setQuestion builds the panel for each question
 * type and then sets up the header, the containers and the action buttons. The current question,
 * its panel and an optional single-form panel are state shared across the class, and scroll
 * positions and script panel sizes are remembered so they survive question changes and rotation.
 * Barcode, NFC, maps, KDC and IP barcode input is written into a target text view and passed to
 * the controller, while the summary web views call back through a JavaScript bridge that posts to
 * handlers.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.design.widget.NavigationView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.gui.widget.verticalscroll.VerticalScroll;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.fancybuttons.FancyButton;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode.IpBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode.IpBarcodeManagerListener;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManagerListener;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionListener;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppTtsProcess;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.FrmJsDebug;
import com.belsaro.mdc.android.gui.FrmMaps;
import com.belsaro.mdc.android.gui.FrmNfcReader;
import com.belsaro.mdc.android.gui.FrmRecordDetail;
import com.belsaro.mdc.android.gui.FrmSignup;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.HeightAnimator;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.OnDrawerListener;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.model.WebviewJsInterface;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerCalendar;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerClosed;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerDraw;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerFileUpload;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupAcq;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupClosedSearch;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPhoto;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerSignature;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerSummary;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerText;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.eventbus.BeaconDiscoveredEvent;
import com.belsaro.mdc.android.model.eventbus.ChangedDeviceLocationSettingsEvent;
import com.belsaro.mdc.android.model.specs.QActionButton;
import com.belsaro.mdc.android.model.specs.QImageHeader;
import com.belsaro.mdc.android.model.util.FinishCallback;
import com.belsaro.mdc.android.os.MdcHandler;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FrmMdcApp extends FrmModel implements AppDataCollectionListener, View.OnLongClickListener {

	public static final String MAP_FRAGMENT_TAG = "map_fragment";

	final static boolean SHOW_WAITING_DIALOG_ON_NEXT = false;
	final static boolean SHOW_WAITING_DIALOG_ON_BACK = false;
	final static boolean SHOW_WAITING_DIALOG_ON_REFRESH = false;
	final static boolean SHOW_WAITING_DIALOG_ON_STORECOLLECTION = true;
	final static int SHOW_WAITING_DIALOG_DELAY_MS = 100;

	/**
	 * Upper bound on the mini floating buttons built by setQuestionActions. getFabActionColor also
	 * folds indexes above it back into the 1..10 color range.
	 */
	private final static int MAX_ACTIONS_COUNT = 10;
	/**
	 * Item id given to the extra navigation entry, so navigationViewMenuItemSelected can tell it
	 * apart from app entries, whose item ids are idq values.
	 */
	private final static int MDCM_MENU_ITEM_ID = -98565;

	/**
	 * Bundle key for a boolean flag. onSaveInstanceState sets it after serializing the collection,
	 * and restoreDataCollectionIfNeeded deserializes only when it reads true.
	 */
	private static final String KEY_SAVE_INSTANCE_CURRENT_DATA_COLLECTION = "mCurrentDataCollection";
	private static final String KEY_SAVE_INSTANCE_TXT_BARCODE_ID = "txtbarcode";

	// Panel container
	private LayoutInflater mInflater = null;

	private LinearLayout mLlHeaderQuestionContainer = null;
	private RelativeLayout mRlImgQuestionHeader = null;
	private ImageView mImgQuestionHeader = null;
	private ProgressBar mPrgImgQuestionHeader = null;
	private LinearLayout mLlTxtQuestionHeader = null;
	private TextView mTxtQuestion = null;

	private LinearLayout mLlMainContent = null;

	private LinearLayout mLlMainQuestionContainer = null;
	private LinearLayout mLlFixedQuestionContainer = null; // Lo scroll viene
															// effettuato sul
															// singolo elemento
															// interno (es. list
															// view, scroll
															// view, ...
	private LinearLayout mLlFixedQuestionActionButton = null;
	private LinearLayout mLlScrollQuestionContainer = null; // Lo scroll viene
															// effettuato su
															// tutto il
															// contenuto del
															// container
	private LinearLayout mLlScrollQuestionActionButton = null;
	/**
	 * Spacer below the scrolling panel. It is shown only when the panel component asks for a
	 * bottom spacer, and setQuestion hides it again for each new question.
	 */
	private LinearLayout mLlScrollQuestionBottomSpacer = null;

	private TextView mTxtInfoGps = null;

	/**
	 * Scroll view around the scrolling container. Its scrollY is the value storeScrollPosition
	 * saves per question, and setQuestion resets it to the top.
	 */
	private VerticalScroll mScrollViewQuestionContainer = null;
	/**
	 * Divider next to the fixed summary column. It is shown and hidden together with
	 * navMainContentLl.
	 */
	private LinearLayout mLlleftSeparator = null;

	/**
	 * Bottom panel that hosts the script output web view. showJSPanel sizes and shows it, and
	 * hideJSPanel hides it.
	 */
	private LinearLayout mLlScriptOutput = null;
	private WebView mWebViewScriptOutput = null;

	// Menu
	private MenuItem mnuPrev = null;
	private MenuItem mnuNext = null;
	private MenuItem mnuSave = null;
	private MenuItem mnuSaveDraft = null;
	private MenuItem mnuShare = null;
	private MenuItem mnuJsConsole = null;
	private MenuItem mnuLookupSort = null;

	/**
	 * Drawer widgets of the layout without the app bar. navMainContentLl is the fixed summary
	 * column beside the questions, and the navSl* fields are the same widgets inside the sliding
	 * drawer. All of them stay null when the app bar layout is used.
	 */
	private LinearLayout navMainContentLl = null;
	private ScrimInsetsFrameLayout navSlMainSfl = null;
	private LinearLayout navLlSummaryNotFound = null;
	private WebView navWebViewSummary = null;
	private TextView navTxtExitApp = null;
	private LinearLayout navLlExitApp = null;
	private LinearLayout navSlLlSummaryNotFound = null;
	private LinearLayout navSlLlKdc = null;
	private LinearLayout navLlKdc = null;
	private TextView navTxtKdc = null;
	private WebView navSlWebViewSummary = null;
	private TextView navSlTxtExitApp = null;
	private LinearLayout navSlLlExitApp = null;
	/**
	 * Navigation view of the app bar layout. It is null in the other layout.
	 */
	private NavigationView mNavView = null;
	/**
	 * Header with the profile photo, name, title and KDC status. In the drawer layout it is found
	 * by id; in the app bar layout it is inflated into mNavView. setUserInfo and setKdcUI fill it.
	 */
	private LinearLayout mLlNavHeader = null;
	private CircleImageView mNavHeaderImgProfile = null;
	private TextView mNavHeaderTxtProfileUserName = null;
	private TextView mNavHeaderTxtProfileTitle = null;
	private TextView mNavHeaderTxtKdc = null;

	// --------------------------------------------------------------

	// Question action
	private FloatingActionMenu mFabActionMenu = null;
	/**
	 * Single floating button used instead of mFabActionMenu when a question has exactly one action
	 * and compact actions are enabled.
	 */
	private FloatingActionButton mFabActionButton = null;

	// Frg per scelta DataCollection
	private FrgDataCollectionChoice mFrgDataCollectionChoice = null;

	// TextView per la destinazione della lettura codice a barre/nfc
	private TextView mTxtMapsAddressChoice = null;
	/**
	 * Target views for results from the maps, barcode and NFC screens. Each show* method stores
	 * the view it was given, and the matching set*Value method later writes the returned text into
	 * it.
	 */
	private TextView mTxtBarcode = null;
	private TextView mTxtNfcCapture = null;

	// Current objects
	private AppDataCollection mCurrentDataCollection = null;

	// HashMap per mantenere lo scroll nella lista di domande
	private HashMap<String, Boolean> mHsRestoreScrollPosition = null;

	/**
	 * Scroll bookkeeping keyed by the question's "idq-idd" string. mHsRestoreScrollPosition says
	 * whether to restore, and this map holds the last scrollY. Both maps are created lazily on
	 * first write.
	 */
	private HashMap<String, Integer> mHsStoreScrollPosition = null;
	/**
	 * Last arguments given to showJSPanel. onConfigurationChanged uses them to show the panel
	 * again at the same size after rotation; with a percent height, the pixel size is recomputed
	 * from the new main content height.
	 */
	private int mJsPanelValue = 0;

	private boolean mJsPanelPercentualHeight = false;

	/**
	 * Target idd chosen in confirmMoveToQuestion. The dialog's positive callback reads it back.
	 */
	private int mRequestedMoveToQuestionIdd = 0;

	/**
	 * Bridges exposed to the two summary web views under the namespace "htmlsummary". init creates
	 * each one only when the matching web view exists.
	 */
	private HtmlSummaryJsInterface mHtmlSummaryJsInterface = null;
	private HtmlSummaryJsInterface mHtmlSlSummaryJsInterface = null;

	/**
	 * Handler that opens mFabActionMenu. It is built in init, so expandFabActionsMenu needs init
	 * to have found a questionnaire first.
	 */
	private MdcHandler mFabQActionExpandHandler = null;
	/**
	 * Read once in onCreate. It picks the layout and changes how the drawer, KDC, the back key,
	 * logout and the summary behave throughout the class.
	 */
	private boolean mAppBarEnable = false;
	/**
	 * True when the current question shows an image or text header. In portrait,
	 * onConfigurationChanged re-expands the header only when this is set.
	 */
	private boolean mCurrentQuestionShowHeaderContainer = false;
	/**
	 * Created on first use by getQuestionHeaderAnimator and reused for both directions.
	 */
	private HeightAnimator mQuestionHeaderHeightAnimator = null;

	/**
	 * Controller that performs navigation, saving, scripts and device input. It is created in
	 * init, so the delegating wrappers do nothing before init runs.
	 */
	private FrmMdcAppController mFrmMdcAppController = null;

	/**
	 * Layout of the last action buttons, kept so onConfigurationChanged can rebuild them; their
	 * widths depend on the container width.
	 */
	private boolean mLastHasActionButton = false;
	private boolean mLastActionButtonForceFixed = false;

	/**
	 * Panel of the current regular question. When mCurrentSingleFormPanelQuestion is set,
	 * getCurrentPanelQuestion returns that one instead.
	 */
	private PanelQuestion mCurrentFormPanelQuestion = null;
	private PanelQuestion mCurrentSingleFormPanelQuestion = null;
	/**
	 * Dialog currently shown by showSingleFormAsDialog. dismissSingleFormDialog clears it.
	 */
	private DlgMdcApp mDlgMdcApp = null;

	/**
	 * Restores any serialized collection, inflates the chosen layout, adds the data collection
	 * choice fragment and binds every view. In the drawer layout it then calls init(true); in the
	 * app bar layout init is not called here.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before init, which reads AppDataCollection.getInstance(). It repopulates that
		// shared instance when the saved state carries the flag.
		restoreDataCollectionIfNeeded(savedInstanceState);

		mAppBarEnable = AppParams.getInstance().getBooleanValue("guicustomenableappbar");

		setContentView(mAppBarEnable ? R.layout.frm_question_app_bar : R.layout.frm_question);

		// Refreshes the profile header each time the drawer opens, so it reflects the current
		// login data.
		setDrawerLayoutListener(new OnDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				setUserInfo();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});

		AppParams appParams = AppParams.getInstance();
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int customAppBarPosition = appParams.getIntValue("guicustomappbarposition");
		// A value of -1 or lower is treated as 0. Only the value 1 places the choice fragment in
		// the bottom container; any other value uses the top one.
		if (customAppBarPosition <= -1) customAppBarPosition = 0;

		int fragmentContainerID = customAppBarPosition == 1 ? R.id.dataCollectionChoice_fragment_containaer_bottom : R.id.dataCollectionChoice_fragment_containaer_top;
		mFrgDataCollectionChoice = new FrgDataCollectionChoice();
		addFragment(mFrgDataCollectionChoice, fragmentContainerID);

		mLlleftSeparator = findViewById(R.id.leftLlSeparator);

		navMainContentLl = findViewById(R.id.navMainContentLl);
		// Without the app bar, the layout has a fixed summary column and a sliding drawer. Each
		// holds a summary web view with JavaScript enabled and a software layer, and setSummary
		// fills them later.
		if(!mAppBarEnable){
			navLlKdc = navMainContentLl.findViewById(R.id.navLlKdc);
			navTxtKdc = navMainContentLl.findViewById(R.id.navTxtKdc);
			navLlSummaryNotFound = navMainContentLl.findViewById(R.id.navLlSummaryNotFound);
			navWebViewSummary = navMainContentLl.findViewById(R.id.navWebViewSummary);
			navWebViewSummary.getSettings().setJavaScriptEnabled(true);
			navWebViewSummary.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			navLlExitApp = navMainContentLl.findViewById(R.id.navLlExitApp);
			navTxtExitApp = navMainContentLl.findViewById(R.id.navTxtExitApp);

			navSlMainSfl = findViewById(R.id.navSlMainSfl);
			navSlLlKdc = navSlMainSfl.findViewById(R.id.navLlKdc);
			navSlLlSummaryNotFound = navSlMainSfl.findViewById(R.id.navLlSummaryNotFound);
			// The KDC row is shown only in the fixed column. The drawer copy stays hidden, because
			// setKdcUI only touches navLlKdc.
			navSlLlKdc.setVisibility(View.GONE);
			navSlWebViewSummary = navSlMainSfl.findViewById(R.id.navWebViewSummary);
			navSlWebViewSummary.getSettings().setJavaScriptEnabled(true);
			navSlWebViewSummary.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			navSlLlExitApp = navSlMainSfl.findViewById(R.id.navLlExitApp);
			navSlTxtExitApp = navSlMainSfl.findViewById(R.id.navTxtExitApp);

			mLlNavHeader = navSlMainSfl.findViewById(R.id.navLlHeader);
			mLlNavHeader.setBackgroundColor(AppGuiCustomization.getInstance().getNavigationDrawerHeaderBackgroundColor());
			mNavHeaderImgProfile = mLlNavHeader.findViewById(R.id.navHeaderImgProfile);
			mNavHeaderTxtProfileUserName = mLlNavHeader.findViewById(R.id.navHeaderTxtProfileUserName);
			mNavHeaderTxtProfileTitle = mLlNavHeader.findViewById(R.id.navHeaderTxtProfileTitle);
			mNavHeaderTxtKdc = mLlNavHeader.findViewById(R.id.navHeaderTxtKdcStatus);

		}else{

			// With the app bar there is no fixed summary column; the two navigation views supply
			// the menus instead.
			navMainContentLl.setVisibility(View.GONE);

			NavigationView navigationViewBottom = (NavigationView) findViewById(R.id.nav_view_bottom);
			// The bottom navigation reacts only to the close entry, asking the choice fragment to
			// confirm the abort. Returning true marks any tapped item as selected.
			navigationViewBottom.setNavigationItemSelectedListener(menuItem -> {
				if(menuItem.getItemId() == R.id.navMenuCloseApp){
					mFrgDataCollectionChoice.confirmAbortCollectionAndClose(false);
				}
				return true;
			});

			mNavView = (NavigationView) findViewById(R.id.nav_view);
			mNavView.setNavigationItemSelectedListener(menuItem -> navigationViewMenuItemSelected(menuItem));

			AppLogin appLogin = AppLogin.getInstance();
			MenuItem itemLogout = mNavView.getMenu().findItem(R.id.navMenuUserLogout);
			itemLogout.setVisible(false);
			// Logout becomes visible only when a login type is set and the parameter does not
			// force the entry hidden.
			if (!appParams.getBooleanValue("guicustomforcehidelogoutmenu") && appLogin.getLoginType() != AppLogin.LoginType.NONE) {
				itemLogout.setVisible(true);
			}

			mLlNavHeader = (LinearLayout) mNavView.inflateHeaderView(R.layout.frm_question_nav_header);
			mLlNavHeader.setBackgroundColor(AppGuiCustomization.getInstance().getNavigationDrawerHeaderBackgroundColor());
			mNavHeaderImgProfile = mLlNavHeader.findViewById(R.id.navHeaderImgProfile);
			mNavHeaderTxtProfileUserName = mLlNavHeader.findViewById(R.id.navHeaderTxtProfileUserName);
			mNavHeaderTxtProfileTitle = mLlNavHeader.findViewById(R.id.navHeaderTxtProfileTitle);
			mNavHeaderTxtKdc = mLlNavHeader.findViewById(R.id.navHeaderTxtKdcStatus);

		}

		mLlHeaderQuestionContainer = findViewById(R.id.llHeaderQuestionContainer);
		mLlHeaderQuestionContainer.setVisibility(View.GONE);
		mRlImgQuestionHeader = findViewById(R.id.rlImgQuestionHeader);
		mImgQuestionHeader = findViewById(R.id.imgQuestionHeader);
		mPrgImgQuestionHeader = findViewById(R.id.prgImgQuestionHeader);
		mLlTxtQuestionHeader = findViewById(R.id.llTxtQuestionHeader);
		mTxtQuestion = findViewById(R.id.txtQuestion);
		// A long press on the question text reads it aloud through onLongClick.
		mTxtQuestion.setLongClickable(true);
		mTxtQuestion.setOnLongClickListener(this);

		mLlMainContent = (LinearLayout) findViewById(R.id.mainContentLayout);

		mLlMainQuestionContainer = (LinearLayout) findViewById(R.id.mainLLQuestionContainer);
		mLlFixedQuestionContainer = (LinearLayout) findViewById(R.id.fixedLLQuestionContainer);
		mLlFixedQuestionActionButton = (LinearLayout) findViewById(R.id.fixedLLQuestionActionButton);
		mLlScrollQuestionContainer = (LinearLayout) findViewById(R.id.scrollLLQuestionContainer);
		mLlScrollQuestionActionButton = (LinearLayout) findViewById(R.id.scrollLLQuestionActionButton);
		mLlScrollQuestionBottomSpacer = (LinearLayout) findViewById(R.id.scrollLLQuestionBottomSpacer);
		mScrollViewQuestionContainer = (VerticalScroll) findViewById(R.id.scrollViewQuestionContainer);

		mTxtInfoGps = (TextView) findViewById(R.id.textInfoGps);
		mTxtInfoGps.setText("");

		mFabActionMenu = (FloatingActionMenu) findViewById(R.id.fab_qactions);
		mFabActionButton = (FloatingActionButton) findViewById(R.id.fab_qaction);

		// Corregge il bottom margin dei pulsanti di azione
		if (mAppBarEnable && customAppBarPosition == 1) {
			FrameLayout.LayoutParams lpMenu = (FrameLayout.LayoutParams) mFabActionMenu.getLayoutParams();
			lpMenu.bottomMargin += getResources().getDimension(R.dimen.app_chose_button_height);

			FrameLayout.LayoutParams lpButton = (FrameLayout.LayoutParams) mFabActionButton.getLayoutParams();
			lpButton.bottomMargin += getResources().getDimension(R.dimen.app_chose_button_height);
		}

		// Javascript output
		mLlScriptOutput = (LinearLayout) findViewById(R.id.llScriptOutput);
		mLlScriptOutput.setVisibility(View.GONE);
		mWebViewScriptOutput = (WebView) findViewById(R.id.webViewScriptOutput);
		mWebViewScriptOutput.getSettings().setJavaScriptEnabled(true);
		mWebViewScriptOutput.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebViewScriptOutput.setWebChromeClient(new WebChromeClient());
		// On KitKat and later the script web view is drawn in a hardware layer; on older releases
		// it uses a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebViewScriptOutput.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			mWebViewScriptOutput.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if(!mAppBarEnable){
			init(true);
		}

	}//onCreate


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Before the layout changes, the current answer is copied from the panel into the Question, so
	 * it is kept while the panel reacts to the new configuration. Each step sits in its own try,
	 * so a failure in one (for example, no current panel yet) is only logged and the later steps
	 * still run.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Gestisce la visibilità condizionata dell'header da abilitare/disabilitare in caso
		// di scroll in landscape mode
		boolean mHideHeaderInLandscape = AppParams.getInstance().getBooleanValue("guicustomhideheaderinlandscape");

		try {
			Question tmpoCurrentQuestion = mCurrentDataCollection.getCurrentQuestion();
			String tmpoCurrentQuestionAnswerValue = getCurrentPanelQuestion().getCurrentAnswerValue();
			// The extended answer is derived from the panel's plain answer value, the lookup
			// reference value is stored too, and the question's summary row is reset to null.
			tmpoCurrentQuestion.setListOfAnswersExt(getCurrentPanelQuestion().getCurrentAnswerExtValue(tmpoCurrentQuestionAnswerValue));
			tmpoCurrentQuestion.setLastRefereceValueUsed(mCurrentDataCollection.getReferenceValueOfLookup(tmpoCurrentQuestion));
			tmpoCurrentQuestion.setSummaryRow(null);
		} catch (Exception e) {
			Logger.d("FrmMdcApp.onConfigurationChanged Error a: " + e.getMessage());
		}

		double minSummaryInches = AppParams.getInstance().getDoubleValue("guiminincheslandsummary");
		double screenInches = App.getInstance().getScreenInches();

		try {
			// Portrait shows the fixed summary only if the questionnaire asks for it in portrait.
			// Landscape compares screen size with "guiminincheslandsummary": with a minimum of 7,
			// a 5.5 inch screen gets the drawer and an 8 inch screen gets the fixed summary.
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mCurrentDataCollection.getCurrentQuestionnaire() != null) {
					QuestionnaireExt questionnaireExt = mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt();
					if (questionnaireExt != null && questionnaireExt.isSummaryPresentInPortrait()) {
						disableLeftMenuAndShowFixedSummary();
					} else {
						enableLeftMenuAndHideFixedSummary();
					}
				}

				// In portrait the header is re-expanded only if the current question has header
				// content. In landscape, collapsing only requires the header to be visible.
				if (mHideHeaderInLandscape && mCurrentQuestionShowHeaderContainer && mLlHeaderQuestionContainer.getVisibility() == View.VISIBLE) {
					mLlHeaderQuestionContainer.startAnimation(getQuestionHeaderAnimator(HeightAnimator.Direction.EXPAND));
				}

			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (screenInches < minSummaryInches) {
					enableLeftMenuAndHideFixedSummary();
				} else {
					disableLeftMenuAndShowFixedSummary();
				}

				if (mHideHeaderInLandscape && mLlHeaderQuestionContainer.getVisibility() == View.VISIBLE) {
					mLlHeaderQuestionContainer.startAnimation(getQuestionHeaderAnimator(HeightAnimator.Direction.COLLAPSE));
				}
			}
		} catch (Exception e) {
			Logger.d("FrmMdcApp.onConfigurationChanged - Error b: " + e.getMessage());
		}

		try {
			if (getCurrentPanelQuestion() != null) {
				getCurrentPanelQuestion().onActivityConfigurationChanged(newConfig);
			}
		} catch (Exception e) {
			Logger.d("FrmMdcApp.onConfigurationChanged - Error c: " + e.getMessage());
		}

		try {
			// Shown again after 100 ms with the saved size, so a percent height is recomputed from
			// the new main content height. Passing resizeLmc as false skips the slide animation.
			if (mLlScriptOutput.getVisibility() == View.VISIBLE) {
				MdcHandler scriptHandler = new MdcHandler() {
					@Override
					public void handleMessage(Message msg) {
						showJSPanel(mJsPanelValue, mJsPanelPercentualHeight, false);
					}
				};
				scriptHandler.sendEmptyMessageDelayed(0, 100);
			}
		} catch (Exception e) {
			Logger.d("FrmMdcApp.onConfigurationChanged - Error d: " + e.getMessage());
		}

		// Action buttons are rebuilt because getActionButtonWidthPx derives their widths from the
		// container width, which changes with orientation.
		if(mLastHasActionButton){
			setQuestionActionsButton(mLastActionButtonForceFixed);
		}
	}

	/**
	 * Deserializes the shared AppDataCollection only when the saved bundle carries the flag
	 * written by onSaveInstanceState. A fresh start, or a save made without a collection, leaves
	 * it untouched. The elapsed time is only logged.
	 */
	private void restoreDataCollectionIfNeeded(Bundle savedInstanceState) {
		long ts = System.currentTimeMillis();
		AppDataCollection currentDataCollection = AppDataCollection.getInstance();
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVE_INSTANCE_CURRENT_DATA_COLLECTION)) {
			currentDataCollection.deserialize();
			Logger.d("FrmMdcApp.restoreDataCollectionIfNeeded ts: " + (System.currentTimeMillis() - ts));
		}
	}

	/**
	 * Serializes the collection only once init has bound mCurrentDataCollection, and records that
	 * in the bundle for the next onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		long ts = System.currentTimeMillis();
		if (mCurrentDataCollection != null) {
			outState.putBoolean(KEY_SAVE_INSTANCE_CURRENT_DATA_COLLECTION, true);
			mCurrentDataCollection.serialize();
		}

		Logger.d("FrmMdcApp.onSaveInstanceState ts: " + (System.currentTimeMillis() - ts));
	}

	@Override
	public void onNewIntent(Intent intent) {
		// New intents are handed to resolveIntent, which only unpacks NFC NDEF discoveries.
		resolveIntent(intent);
	}

	/**
	 * Order matters here: barcode listeners and the KDC UI are set before KDC is opened, and the
	 * session check decides between logging out and starting the location and beacon checks.
	 * Registration is guarded because onResume runs on every return to the foreground, and
	 * greenrobot EventBus rejects registering the same subscriber twice. It is undone only in
	 * onDestroy, so events still arrive while the activity is paused.
	 */
	@Override
	public void onResume() {
		super.onResume();

		//Starts barcode
		setBarcode();

		//Starts user info
		setUserInfo();

		// Start KDC after barcode settings
		if (mAppBarEnable) {
			startKdcIfNeeded();
		}

		// Start IP Barcode
		startIpBarcode();

		// Start Beacon if needed
		startBeaconIfNeeded();

		// Check if user session is expired
		AppLogin appLogin = AppLogin.getInstance();
		if(appLogin.isSessionExpired()){
			logout();
		} else {
			checkLocation();
			checkBeacons();
		}

		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.onResume();
		}

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * In app bar mode KDC is closed on pause unless the "kdcbackground" parameter keeps it open.
	 * Any waiting dialog is dismissed and the beacon stop hook is called.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mAppBarEnable && !AppParams.getInstance().getBooleanValue("kdcbackground")) {
			stopKdc();
		}
		ProgressDialog.dismissWaitingDialog();

		// Stop beacon
		stopBeaconIfNeeded();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases KDC (app bar mode only), the IP barcode reader and the EventBus registration taken
	 * in onResume.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAppBarEnable) {
			stopKdc();
		}

		stopIpBarcode();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Creates all seven items hidden; setActionBarMenuItem and clearApp toggle them per question.
	 * The third argument of add sets the order, so share, save draft and sort come before back,
	 * next and save.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppGuiCustomization cusApp = AppGuiCustomization.getInstance();

		mnuJsConsole = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Debug");
		mnuJsConsole.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mnuJsConsole.setVisible(false);

		mnuShare = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST, R.string.shareMenu);
		mnuShare.setIcon(R.drawable.ab_share);
		mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuShare.setVisible(false);

		mnuSaveDraft = menu.add(Menu.NONE, Menu.FIRST + 2, Menu.FIRST + 1, R.string.saveDraftMenu);
		mnuSaveDraft.setIcon(cusApp.getMenuIconSaveAsDraft());
		mnuSaveDraft.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuSaveDraft.setVisible(false);

		mnuLookupSort = menu.add(Menu.NONE, Menu.FIRST + 3, Menu.FIRST + 1, R.string.lookupSortMenu);
		mnuLookupSort.setIcon(cusApp.getMenuIconLookupSort());
		mnuLookupSort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuLookupSort.setVisible(false);

		mnuPrev = menu.add(Menu.NONE, Menu.FIRST + 4, Menu.FIRST + 2, R.string.previousMenu);
		mnuPrev.setIcon(cusApp.getMenuIconBack());
		mnuPrev.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuPrev.setVisible(false);

		mnuNext = menu.add(Menu.NONE, Menu.FIRST + 5, Menu.FIRST + 3, R.string.nextMenu);
		mnuNext.setIcon(cusApp.getMenuIconForward());
		mnuNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuNext.setVisible(false);

		mnuSave = menu.add(Menu.NONE, Menu.FIRST + 6, Menu.FIRST + 4, R.string.save);
		mnuSave.setIcon(cusApp.getMenuIconSave());
		mnuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mnuSave.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every item is consumed by returning true, and a busy AppStatus swallows the tap. Back and
	 * home abort on the first question and otherwise go back unless the question blocks it. Next
	 * and save take the same asyncNextUI path unless the question blocks moving forward.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		closeFabDrawerKeyboard();

		if (AppStatus.isBusy("FrmMdcApp.onOptionsItemSelected")) return true;
		Question currentQuestion = mCurrentDataCollection.getCurrentQuestion();

		if (item.getItemId() == mnuPrev.getItemId()) {

			if (mCurrentDataCollection.isFirstQuestion()) {
				abortCollection(false);
			} else {
				if (!currentQuestion.isStopBack()) {
					asyncBackUI();
				}
			}

		} else if (item.getItemId() == mnuNext.getItemId()) {

			if (!currentQuestion.isStopNext()) {
				asyncNextUI();
			}

		} else if (item.getItemId() == mnuSave.getItemId()) {

			if (!currentQuestion.isStopNext()) {
				asyncNextUI();
			}

		}  else if (item.getItemId() == mnuSaveDraft.getItemId()) {
			showSaveDraftNameDialog();

		}  else if (item.getItemId() == mnuShare.getItemId()) {
            getCurrentPanelQuestion().onShareMenuClick(PanelQuestion.SHARE_MENU_CLICK_SCRIPT_PARAM_NONE);
		}  else if (item.getItemId() == mnuJsConsole.getItemId()) {
			showJsDebugForm();
		}  else if (item.getItemId() == mnuLookupSort.getItemId()) {
			sortButtonClick();
		}  else if (item.getItemId() == android.R.id.home){
			if (mCurrentDataCollection.isFirstQuestion()) {
				abortCollection(false);
			} else {
				if (!currentQuestion.isStopBack()) {
					asyncBackUI();
				}
			}
		}
		return true;
	}

	/**
	 * runOnUiThread makes the toast and the forced abort run on the UI thread, whichever thread
	 * reports the timeout.
	 */
	@Override
	public void onDataCollectionTimeout() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(getString(R.string.msgDataCollectionTimeout));
				abortCollection(true);
			}
		});
	}

	@Override
	public void onDataCollectionScriptMessage(String message) {
		showToast(message);
	}

	// Lettura vocale (TTS) del testo della domanda
	@Override
	public boolean onLongClick(View v) {
		// Speaks the question text when it is long-pressed and a TTS process exists. Returning
		// false lets the view's own long-click handling continue.
		if(v == mTxtQuestion){
			TextView textView = (TextView) v;
			String text = textView.getText().toString();
			AppTtsProcess appTtsProcess = AppTtsProcess.getInstance();
			if(appTtsProcess != null){
				appTtsProcess.speak(text);
			}
		}
		return false;
	}

	/**
	 * L'evento del tasto premuto è gestita dai singoli panel Per questo metodo ritorniamo true sull'evento KEYCODE_BACK
	 * in modo che non sia il sistema ad gestire l'evento.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The panel gets the back key first. If there is no panel, or onKeyBack returns true, the
		// activity aborts on the first question (only without the app bar) or goes back unless
		// stopBack is set. Errors are ignored, and back is consumed on every path, so the system
		// never finishes the activity from this key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeFabDrawerKeyboard();

			if (AppStatus.isBusy("FrmMdcApp.onKeyDown")) return true;

			if (getCurrentPanelQuestion() == null || getCurrentPanelQuestion().onKeyBack()) {
				try {
					Question currentQuestion = mCurrentDataCollection.getCurrentQuestion();
					if (mCurrentDataCollection.isFirstQuestion()) {
						if (!mAppBarEnable) abortCollection(false);
					} else {
						if (!currentQuestion.isStopBack()) {
							asyncBackUI();
						}
					}

				} catch (Exception e) {
				}
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Evento Beacon
	@Subscribe
	public void onBeaconDiscoveredEvent(BeaconDiscoveredEvent event) {
		// Runs on the posting thread, greenrobot's default mode. The beacon list reaches the
		// controller only after init has created it.
		Logger.d("FrmMdcApp.onBeaconDiscoveredEvent " + event);
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.onBeaconDiscovered(event.getBeaconsList());
		}
	}

	// Evento Location
	@Subscribe
	public void onChangedDeviceLocationSettingsEvent(ChangedDeviceLocationSettingsEvent event) {
		// Re-evaluates location tracking whenever the device location settings change.
		Logger.d("FrmMdcApp.onChangedDeviceLocationSettingsEvent " + event);
		checkLocation();
	}

	/**
	 * Inizializzazione componenti
	 */
	public void init(boolean initScript) {
		// Builds a new controller on every call and binds the shared data collection. With a
		// questionnaire loaded, it stores the current answer, wires the summary bridges and the
		// listener, then sets the title, abort entries, action colors and the menu-open handler,
		// and finally lets the controller handle the script. Without one, it clears the screen and
		// hides the waiting dialog. In both cases AppStatus is released with the "FrmMdcApp.init"
		// tag at the end.
		mFrmMdcAppController = new FrmMdcAppController(this);

		mCurrentDataCollection = AppDataCollection.getInstance();

		AppParams appParams = AppParams.getInstance();

		if (mCurrentDataCollection.getCurrentQuestionnaire() != null) {
			// Passing false means conversions are not suppressed while the answer is stored.
			storeCurrentQuestionAnswerValue(false);

			if(navWebViewSummary != null){
				mHtmlSummaryJsInterface = new HtmlSummaryJsInterface();
				navWebViewSummary.addJavascriptInterface(mHtmlSummaryJsInterface, mHtmlSummaryJsInterface.getJsInterfaceNameSpace());
			}

			if(navSlWebViewSummary != null){
				mHtmlSlSummaryJsInterface = new HtmlSummaryJsInterface();
				navSlWebViewSummary.addJavascriptInterface(mHtmlSlSummaryJsInterface, mHtmlSlSummaryJsInterface.getJsInterfaceNameSpace());
			}

			mCurrentDataCollection.setDataCollectionListener(this);

			// When "guicustomchangemaintitle" is set, the title becomes the questionnaire
			// description instead of the app name.
			if (appParams.getBooleanValue("guicustomchangemaintitle")) {
				setTitle(mCurrentDataCollection.getCurrentQuestionnaire().getNormalizedDesc());
			} else {
				setTitle(getString(R.string.appName));
			}
            mTxtQuestion.setText("");

			if(navLlExitApp != null && navTxtExitApp != null) {
				navTxtExitApp.setText(getString(R.string.abort) + " " + mCurrentDataCollection.getCurrentQuestionnaire().getNormalizedDesc());
				navLlExitApp.setOnClickListener(view -> abortCollection(false));
			}

			if(navSlLlExitApp != null && navSlTxtExitApp != null) {
				navSlTxtExitApp.setText(getString(R.string.abort) + " " + mCurrentDataCollection.getCurrentQuestionnaire().getNormalizedDesc());
				navSlLlExitApp.setOnClickListener(view -> abortCollection(false));
			}

			// Disabilita il menu configura (navMenuConfig) se è presente
			if (mNavView != null) {
				try {
					// Kept inside a try because findItem returns null when the menu has no such
					// item, and setVisible would then throw.
					mNavView.getMenu().findItem(R.id.navMenuConfig).setVisible(false);
				} catch (Exception e) {
				}
			}

			// Inizializza i colori dei Floating buttons
			intiQuestionActions();

            // Gestisce l'evento per l'apertura del menu azioni
			mFabQActionExpandHandler = new MdcHandler() {
				@Override
				public void handleMessage(Message msg) {
					mFabActionMenu.open(true);
				}
			};

			// Controlla ed esegue lo script
			mFrmMdcAppController.initScript(initScript);

		} else {
			clearApp();
			hideWaitingDialog();
		}

		AppStatus.release("FrmMdcApp.init");
	}

	/**
	 * Hides the question area and every action control. Menu items are null-checked because the
	 * options menu may not have been created yet.
	 */
	public void clearApp() {
		mLlHeaderQuestionContainer.setVisibility(View.GONE);
		mLlMainQuestionContainer.setVisibility(View.INVISIBLE);
		if (mnuPrev != null) mnuPrev.setVisible(false);
		if (mnuNext != null) mnuNext.setVisible(false);
		if (mnuSave != null) mnuSave.setVisible(false);
		if (mnuShare != null) mnuShare.setVisible(false);
		if (mnuJsConsole != null) mnuJsConsole.setVisible(false);
		if (mnuSaveDraft != null) mnuSaveDraft.setVisible(false);
		if (mnuLookupSort != null) mnuLookupSort.setVisible(false);
		mLlFixedQuestionActionButton.setVisibility(View.GONE);
		mLlFixedQuestionActionButton.removeAllViews();
		mLlScrollQuestionActionButton.setVisibility(View.GONE);
		mLlScrollQuestionActionButton.removeAllViews();
		mFabActionMenu.setVisibility(View.GONE);
		mFabActionMenu.removeAllMenuButtons();
		mFabActionButton.setVisibility(View.GONE);
	}

	public void setCurrentPanelQuestion(@NonNull PanelQuestion panelQuestion){
		this.mCurrentFormPanelQuestion = panelQuestion;
	}

	/**
	 * Callers that need the active panel go through here. A single-form panel, while set, takes
	 * precedence over the regular one.
	 */
	public PanelQuestion getCurrentPanelQuestion(){
		if(mCurrentSingleFormPanelQuestion != null){
			return mCurrentSingleFormPanelQuestion;
		}else{
			return mCurrentFormPanelQuestion;
		}
	}

	/**
	 * Set while a single form is active. resetCurrentSingleFormPanelQuestion makes the regular
	 * panel current again.
	 */
	public void setCurrentSingleFormPanelQuestion(@NonNull PanelQuestion panelQuestion){
		this.mCurrentSingleFormPanelQuestion = panelQuestion;
	}

	public void resetCurrentSingleFormPanelQuestion(){
		this.mCurrentSingleFormPanelQuestion = null;
	}

	/**
	 * Does nothing before init has created the controller.
	 */
	public void storeCurrentQuestionAnswerValue(boolean suppressConversions) {
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.storeCurrentQuestionAnswerValue(suppressConversions);
		}
	}

	/**
	 * Abort current data collection
	 * @param force
	 */
	public void abortCollection(boolean force) {
		// The navigation wrappers from here to nextUI all close the drawer, the FAB menu and the
		// keyboard first, then delegate to the controller, and do nothing if init has not run.
		closeFabDrawerKeyboard();
		if(mFrmMdcAppController != null) {
			mFrmMdcAppController.abortCollection(force);
		}
	}

	/**
	 * Esegue un BACK asincrono
	 */
	public void asyncBackUI() {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncBackUI();
		}
	}

	/**
	 * Esegue il BACK della domanda
	 */
	public void asyncBack() {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncBack();
		}
	}

	/**
	 * Esegue un NEXT asincrono
	 */
	public void asyncNextUI() {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncNextUI();
		}
	}

	/**
	 * Esegue il NEXT della domanda
	 * @param suppressValidation
	 */
	public void asyncNext(boolean suppressValidation) {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncNext(suppressValidation);
		}
	}

	/**
	 * Esegue un NEXT asincrono
	 * @param suppressValidation
	 */
	public void asyncNextUI(boolean suppressValidation) {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncNextUI(suppressValidation);
		}
	}

	/**
	 * Esegue un NEXT asincrono
	 * NOTA: metodo privato
	 * @param nextForceIsLast
	 * @param suppressValidation
	 * @param suppressLeaving
	 */
	private void asyncNextUI(FrmMdcAppController.NextForceIsLast nextForceIsLast, boolean suppressValidation, boolean suppressLeaving) {
		// Private overloads used by question actions and sorting. They pass the forced end flag,
		// an optional target idd and whether to skip validation and the exit script.
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncNextUI(nextForceIsLast, suppressValidation, suppressLeaving);
		}
	}

	/**
	 * Esegue un NEXT asincrono
	 * NOTA: metodo privato
	 * @param nextForceIsLast
	 * @param suppressValidation
	 * @param iddOfGoto
	 * @param suppressLeaving
	 */
	private void asyncNextUI(FrmMdcAppController.NextForceIsLast nextForceIsLast, boolean suppressValidation, int iddOfGoto, boolean suppressLeaving) {
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.asyncNextUI(nextForceIsLast, suppressValidation, iddOfGoto, suppressLeaving);
		}
	}

	/**
	 * Esegue il NEXT della domanda tramite il controller
	 * @param nextForceIsLast
	 * @param suppressValidation
	 * @param iddOfGoto
	 * @param suppressLeaving
	 */
	void nextUI(FrmMdcAppController.NextForceIsLast nextForceIsLast, boolean suppressValidation, int iddOfGoto, boolean suppressLeaving) {
		// Unlike the async* wrappers, this calls the controller's nextUI directly.
		closeFabDrawerKeyboard();
		if (mFrmMdcAppController != null) {
			mFrmMdcAppController.nextUI(nextForceIsLast, suppressValidation, iddOfGoto, suppressLeaving);
		}
	}

	/**
	 * Tints the icons of the app group: the item with menuItemId gets the primary color and the
	 * others the default menu item color. Other groups are left untouched. It reads mNavView,
	 * which exists only in the app bar layout.
	 */
	public void setNavigationViewMenuItemColor(int menuItemId) {
		Menu navigationViewMenu = mNavView.getMenu();
		int itemCount = navigationViewMenu.size();
		for (int i = 0; i < itemCount; i++) {
			MenuItem menuItem = navigationViewMenu.getItem(i);
			if (menuItem.getGroupId() == R.id.navMenuGroupApp) {
				Drawable icon = menuItem.getIcon();
				if (menuItem.getItemId() == menuItemId) {
					icon.setColorFilter(AppGuiCustomization.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
				} else {
					icon.setColorFilter(getResources().getColor(R.color.ic_default_menuitem), PorterDuff.Mode.SRC_IN);
				}
				menuItem.setIcon(icon);
			}
		}
	}

	/**
	 * Rebuilds the navigation menu. Items of the two fixed groups are copied aside and the menu is
	 * cleared. One entry per app is then added, with its idq as item id and its bitmap as icon.
	 * Finally the saved items are added back with their group, id, order, title, enabled state,
	 * icon and visibility.
	 */
	public void setNavigationViewMenuItemsApp(Vector<FrgDataCollectionChoice.NavigationViewApp> vctNavigationViewApp) {
		Menu navigationViewMenu = mNavView.getMenu();

		// Salva tutte le voci siano nel primo che secondo gruppo
		Vector<MenuItem> m = new Vector<>();
		int itemCount = navigationViewMenu.size();
		for (int i = 0; i < itemCount; i++) {
			MenuItem mi = navigationViewMenu.getItem(i);
			if (mi.getGroupId() == R.id.navMenuGroup1 || mi.getGroupId() == R.id.navMenuGroup2) {
				m.add(mi);
			}
		}

		// Elimina tutte le opzioni dal menu
		navigationViewMenu.clear();

		// Aggiunge le nuove voci del categoria App
		if (!StringUtils.trim("").isEmpty()) {
			MenuItem miMdcMessenger = navigationViewMenu.add(R.id.navMenuGroupApp, MDCM_MENU_ITEM_ID, 0, R.string.mdcmMenu);
			miMdcMessenger.setIcon(R.drawable.ic_mdcm);
		}
		for (FrgDataCollectionChoice.NavigationViewApp nva : vctNavigationViewApp) {
			// App entries all get order 0, so they keep the order of vctNavigationViewApp.
			MenuItem mi = navigationViewMenu.add(R.id.navMenuGroupApp, nva.getIdq(), 0, nva.getAppName());
			mi.setIcon(new BitmapDrawable(getResources(), nva.getAppImg()));
		}

		// Reinserisce le voci storiche del menu
		for (MenuItem mi : m) {
			MenuItem miNew = navigationViewMenu.add(mi.getGroupId(), mi.getItemId(), mi.getOrder(), mi.getTitle());
			miNew.setEnabled(mi.isEnabled());
			miNew.setIcon(mi.getIcon());
			miNew.setVisible(mi.isVisible());
		}
	}

	/**
	 * Inoltra al controller il click su un record di un componente Lookup
	 * @param t
	 * @param tg
	 * @param selectedRow
	 * @param rowResult
	 * @param tabResult
	 * @param listener
	 */
	public void onLoockupRecordClick(TabGenDef t, TabGen tg, int selectedRow, int rowResult, int tabResult, FinishCallback listener) {
		// Forwarded unchanged to the controller, which must already exist.
		mFrmMdcAppController.onLookupRecordClick(t, tg, selectedRow, rowResult, tabResult, listener);
	}

	/**
	 * Turns off the next and prev menu items and both floating action controls;
	 * enableNextAndPrevButtons turns them back on.
	 */
	public void disableNextAndPrevButtons() {
		if (mnuNext != null) mnuNext.setEnabled(false);
		if (mnuPrev != null) mnuPrev.setEnabled(false);
		if (mFabActionMenu != null) mFabActionMenu.setEnabled(false);
		if (mFabActionButton != null) mFabActionButton.setEnabled(false);
	}

	/**
	 * Re-enables the controls after mills milliseconds through a fresh handler; 300 keeps them off
	 * for 300 ms. Each call schedules its own message.
	 */
	public void enableNextAndPrevButtons(int mills) {
		MdcHandler enableNextPrevHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (mnuNext != null) mnuNext.setEnabled(true);
				if (mnuPrev != null) mnuPrev.setEnabled(true);
				if (mFabActionMenu != null) mFabActionMenu.setEnabled(true);
				if (mFabActionButton != null) mFabActionButton.setEnabled(true);
			}
		};
		enableNextPrevHandler.sendEmptyMessageDelayed(0, mills);
	}

	public void enableNextAndPrevGesture() {
		super.enableGestureDetector();
	}

	public void disableNextAndPrevGesture() {
		super.disableGestureDetector();
	}

	public void closeFabDrawerKeyboard() {
		closeDrawerMenu();
		collapseFabActionsMenu();
		closeKeyboard();
	}

	/**
	 * Replaces whatever the container holds and puts the transaction on the back stack, named by
	 * the fragment's toString.
	 */
	private void addFragment(Fragment fragment, int containerID) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(containerID, fragment);
		fragmentTransaction.addToBackStack(fragment.toString());
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.commit();
	}

    private void showSaveDraftNameDialog() {
        closeFabDrawerKeyboard();

        DialogCallback dialogCallback = new DialogCallback() {
            @Override
            public void onPositiveButton(String value) {
                // A note that is empty after trimming is replaced by the msgNoDraftNote text
                // before the controller saves the draft.
                if (StringUtils.trim(value).length() == 0) {
                    value = getString(R.string.msgNoDraftNote);
                }
                mFrmMdcAppController.saveCollectionAsDraft(value);
            }

            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onNeutralButton() {
            }
        };
        showInputDialog(getString(R.string.addDraftNote), false, 2, 20, getString(R.string.ok), getString(R.string.cancel), dialogCallback);
    }

	private void showJsDebugForm() {
		closeFabDrawerKeyboard();
		showForm(FrmJsDebug.class, true, false);
	}

	/**
	 * Opens the signup screen in edit mode so the user can change their profile.
	 */
	private void showEditUserProfileForm(){
		closeFabDrawerKeyboard();
		Bundle extras = new Bundle();
		extras.putSerializable("modetype", FrmSignup.MODE_TYPE_EDIT);
		showForm(FrmSignup.class, 0, extras, true, false);
	}

	/**
	 * Metodo per la visualizzazione della UI barcode
	 * @param txtBarcodeParam: txtBarcode
	 */
	public void showBarcodeCaptureForm(TextView txtBarcodeParam) {
	    // maxChars 0 is passed on unchanged to FrmBarcode.
	    showBarcodeCaptureForm(txtBarcodeParam, 0);
	}

	/**
	 * Options come from the current question. Duplicates are skipped exactly when the question
	 * does not accept duplicate codes, the skip list starts empty and the done button stays
	 * visible.
	 */
	public void showBarcodeCaptureForm(TextView txtBarcodeParam, int maxChars) {
		// Recupera la domanda corrente
		Question question =  mCurrentDataCollection.getCurrentQuestion();

		showBarcodeCaptureForm(
				txtBarcodeParam,
				maxChars,
				question.isCameraBarcodeUseFrontCamera(),
				question.isBarcodeBulkMode(),
				new Vector<String>(),
				!question.isBarcodeBulkModeAcceptDuplicateCode(),
				false);
	}

    public void showBarcodeCaptureForm(TextView txtBarcodeParam, int maxChars,
                                       boolean useFrontCamera,
                                       boolean bulkMode,
                                       Vector<String> skipCodes,
                                       boolean skipDuplicateCode,
                                       boolean hideDoneButton) {
		closeFabDrawerKeyboard();

        // The target view is stored before the permission request, so it stays set even if CAMERA
        // is denied.
        mTxtBarcode = txtBarcodeParam;
        getPermission(Manifest.permission.CAMERA, 0, new RequestPermessionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {

                Bundle extras = new Bundle();
                extras.putSerializable(FrmBarcode.PARAM_USE_FRONT_CAMERA, useFrontCamera);
                extras.putSerializable(FrmBarcode.PARAM_USE_BULK_MODE, bulkMode);
                extras.putSerializable(FrmBarcode.PARAM_MAXCHARS, maxChars);
                extras.putSerializable(FrmBarcode.PARAM_SKIP_CODES, skipCodes);
                extras.putSerializable(FrmBarcode.PARAM_SKIP_DUPLICATE_CODE, skipDuplicateCode);
                extras.putSerializable(FrmBarcode.PARAM_HIDE_DONE_BUTTON, hideDoneButton);

                // FrmBarcode.REQUEST_CODE lets onActivityResultEvent route the scanned codes to
                // the barcode branch.
                showForm(FrmBarcode.class, FrmBarcode.REQUEST_CODE, extras, true, false);
            }

            @Override
            public void onPermissionDenied(int requestCode) {
            }
        });
    }

    /**
     * Metodo per la visualizzazione della UI per la lettura NFC
     * @param txtNfcCapture
     */
    public void showNfcCapture(TextView txtNfcCapture){
		closeFabDrawerKeyboard();
		mTxtNfcCapture = txtNfcCapture;
        // 22389 is the request code that onActivityResultEvent matches to read "nfcvalue".
        showForm(FrmNfcReader.class, 22389, null, true, false);
    }

    /**
     * Metodo per la visualizzazione della UI maps per individuare un indirizzo
     * @param txtMapsAddressChoice
     */
	public void showMapsAddressChoice(TextView txtMapsAddressChoice){
		closeFabDrawerKeyboard();
		mTxtMapsAddressChoice = txtMapsAddressChoice;
		Question question =  mCurrentDataCollection.getCurrentQuestion();
		Bundle extras = new Bundle();
		// The maps screen is told whether the current question forces the GPS provider;
		// FrmMaps.REQUEST_CODE routes its address back.
		extras.putSerializable("forcegpsprovider", question.isMapsAddressAcquireForceGPSProvider());
		showForm(FrmMaps.class, FrmMaps.REQUEST_CODE, extras, true, false);
	}

	/**
	 * Metodo per la visualizzazione della UI di dettaglio del record se esiste più di un tracciato
	 * @param strTableName
	 * @param strKey
	 */
	public void showDetail(String strTableName, String strKey){
	    // Loads both the table definition and the record. If either is missing nothing is shown,
	    // and database errors are only logged.
	    try {
            TabGenDef tabGenDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(strTableName);

            TabGen tabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(strTableName, strKey);

            if(tabGenDef != null && tabGen != null){
                showDetail(tabGenDef, tabGen);
            }
        }catch (Exception e){
            Logger.e(e);
        }

    }

	/**
	 * Metodo per la visualizzazione della UI di dettaglio del record se esiste più di un tracciato
	 * @param tabGenDef
	 * @param tabGen
	 */
	public void showDetail(TabGenDef tabGenDef, TabGen tabGen){
		closeFabDrawerKeyboard();
		// The detail screen opens only when hasMoreOneFields is true; otherwise the call does
		// nothing beyond closing the drawer, FAB menu and keyboard.
		if(tabGenDef != null && tabGenDef.hasMoreOneFields()){
			try {
				Bundle extras = new Bundle();
				extras.putSerializable("tabgendef", tabGenDef);
				extras.putSerializable("tabgen", tabGen);

                showForm(FrmRecordDetail.class, FrmRecordDetail.REQUEST_CODE_SHOW_RECORD_DETAIL, extras, true, false);
			}catch (Exception e){
				Logger.e(e);
			}
		}
	}

	/**
	 * Metodo utilizzato per memorizzare il flag che indica se si deve ripristinare o meno lo scroll verticale della domanda
	 * @param autorestore
	 */
	public void setAutoRestoreScrollPosition(boolean autorestore) {
		// Keyed by the current question's "idq-idd", for example "5-12"; restoreScrollPosition
		// honours the flag the next time that question is built. Errors, such as having no current
		// question, are ignored.
		try {
			if (mHsRestoreScrollPosition == null) {
				mHsRestoreScrollPosition = new HashMap<String, Boolean>();
			}
			Question question = mCurrentDataCollection.getCurrentQuestion();
			String key = question.getIdq() + "-" + question.getIdd();
			mHsRestoreScrollPosition.put(key, autorestore);
		} catch (Exception e) {
		}
	}

	/**
	 * In app bar mode the choice fragment handles logout. Otherwise the login is cleared and the
	 * collection is aborted with force.
	 */
	public void logout() {
		if (mAppBarEnable) {
			mFrgDataCollectionChoice.logout();
		} else {
			AppLogin appLogin = AppLogin.getInstance();
			appLogin.logout();
			abortCollection(true);
		}
	}

	// FUNZIONI INTERNE

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

    /**
     * Sets both the activity title and the support action bar title, so the bar must exist.
     */
    public void setTitle(String title) {
		super.setTitle(title);
		getSupportActionBar().setTitle(title);
	}

    /**
     * A right-to-left swipe moves forward. It is ignored while busy, when
     * "guicustomdisableswipenextprev" is set, when the question blocks moving forward, or while
     * the drawer is open.
     */
    @Override
    protected void onSwipeRightToLeft() {

		if (AppStatus.isBusy("FrmMdcApp.onSwipeRightToLeft")) return;

		AppParams appParams = AppParams.getInstance();
		if (!appParams.getBooleanValue("guicustomdisableswipenextprev")) {
			try {
				if (!mCurrentDataCollection.getCurrentQuestion().isStopNext()) {
					if (!isDrawerOpen()) asyncNextUI();
				}
			} catch (Exception e) {
			}
		}
    }

    /**
     * A left-to-right swipe goes back, under the same conditions as the forward swipe, but
     * checking stopBack.
     */
    @Override
    protected void onSwipeLeftToRight() {

		if (AppStatus.isBusy("FrmMdcApp.onSwipeLeftToRight")) return;

		AppParams appParams = AppParams.getInstance();
		if (!appParams.getBooleanValue("guicustomdisableswipenextprev")) {
			try {
				if (!mCurrentDataCollection.getCurrentQuestion().isStopBack()) {
					if (!isDrawerOpen()) asyncBackUI();
				}
			} catch (Exception e) {
			}
		}
    }

    @Override
    protected void onToolbarHomeClick() {
        abortCollection(false);
    }

	/**
	 * Gestione del ritorno dei dati dalle Activity avviate con startActivityForResult
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
		// Routes results from the screens started above. Barcode, NFC and maps results are handled
		// directly, and everything else, including results that are not OK, falls to the panel's
		// setDataFromActivityResult. Auto-next follows only for OK results when the question
		// allows it.
		try {
			Question question = mCurrentDataCollection.getCurrentQuestion();
			boolean autoNextEnable = false;
			boolean manageDefaultCase = true;// Serve per gestire i casi particolari
			if (resultCode == RESULT_OK) {
				if (requestCode == 43296) {// Lancio di APP esterna
					// Reruns the script's last IoT command. manageDefaultCase stays true, so the
					// panel still receives the result.
					AppDataCollectionScript.getInstance().getJSMIot().runLastCommand();
				} else if (requestCode == FrmBarcode.REQUEST_CODE && data != null) {// L'intent restituisce un codice a barre
					manageDefaultCase = false;
					ArrayList<String> mArrayList = data.getExtras().getStringArrayList(FrmBarcode.RETURN_BARCODES);
					String barcode = "";
					try{
						// Two or more codes are joined by getFormattedBulkCodes and a single code
						// is used as is. An empty or missing list throws inside the try and leaves
						// barcode as "".
						barcode = mArrayList.size() > 1 ? FrmBarcode.getFormattedBulkCodes(mArrayList) : mArrayList.get(0);
					}catch (Exception e){}

					FrmMdcAppController.BarcodeType type = FrmMdcAppController.BarcodeType.CAMERA;
					// In bulk mode the controller is told this is the end of a bulk scan rather
					// than a single code.
					if(question.isBarcodeBulkMode()){
						type = FrmMdcAppController.BarcodeType.CAMERA_BULK_FINISH;
					}
					mFrmMdcAppController.onCameraBarcodeData(type, barcode, requestCode, resultCode, data);
				} else if (requestCode == 22389 && data != null){
					manageDefaultCase = false;
					String nfcValue = StringUtils.trim(data.getExtras().getString("nfcvalue"));
					mFrmMdcAppController.onNfcData(nfcValue, requestCode, resultCode, data);
				} else if (requestCode == FrmMaps.REQUEST_CODE && data != null) {// L'intent restituisce un indirizzo da MAPS
					manageDefaultCase = false;
					String strAddress = StringUtils.trim(data.getExtras().getString("mapsaddress"));
					// The address goes into the target view and is also offered to the panel.
					// Auto-next is decided here, because manageDefaultCase is false and the
					// default block below is skipped.
					setMapsAddressValue(strAddress);
					boolean isSetDataFromActivityResult = getCurrentPanelQuestion() != null ? getCurrentPanelQuestion().setDataFromActivityResult(requestCode, resultCode, data) : false;
					if (isSetDataFromActivityResult && question.isAutoNext() && !question.isASingleForm()) {
						asyncNextUI();
					}
				}
			}

			if (manageDefaultCase) {
				if (getCurrentPanelQuestion() != null) {
					boolean isSetDataFromActivityResult = getCurrentPanelQuestion().setDataFromActivityResult(requestCode, resultCode, data);
					// Single forms never auto-advance. Otherwise auto-next depends on whether the
					// panel reports that it took data from the result.
					autoNextEnable = question.isASingleForm() ? false : isSetDataFromActivityResult;
				}
			}

			// Se il contenuto è stato modificato, avanza alla domanda successiva se la domanda prevede l'avanzamento automatico
			if (resultCode == RESULT_OK && autoNextEnable && question.isAutoNext()) {
			    asyncNextUI();
            }
		} catch (Exception e) {
			Logger.d("FrmQuestiom.onActivityResultEvent: " + e.getMessage());
		}
	}

	/**
	 * Stops tracking when device location is off. If the tracker is enabled, it asks for fine
	 * location and then either starts tracking or shows the device settings message; otherwise it
	 * stops tracking.
	 */
	private void checkLocation(){
		final AppLocation appLocation = AppLocation.getInstance();
		if (!appLocation.isDeviceLocationEnabled("")) {
			appLocation.stopLocationTracker();
		}
		if (appLocation.isLocationTrackerEnabled()) {
			final FrmModel context = this;
			getPermission(Manifest.permission.ACCESS_FINE_LOCATION, 0, new RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int requestCode) {
					if (!appLocation.isDeviceLocationEnabled("")) {
						appLocation.showMessageDeviceLocationSettings(context, null);
					} else {
						appLocation.startLocationTracker();
					}
				}

				@Override
				public void onPermissionDenied(int requestCode) {
				}
			});
		} else {
			appLocation.stopLocationTracker();
		}
	}

	/**
	 * Beacon discovery asks for fine location when alarm beacons are enabled and coarse location
	 * otherwise. A Bluetooth error on start shows the enable-Bluetooth message.
	 */
	private void checkBeacons(){
		final AppBeacon appBeacon = AppBeacon.getInstance();
		if(appBeacon.isBeaconEnabled()){
			String permission = appBeacon.isAlarmBeaconEnable() ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
			getPermission(permission, 0, new RequestPermessionCallback() {
				@Override
				public void onPermissionGranted(int requestCode) {
					AppBeacon.BeaconStartStatus beaconStartStatus = appBeacon.startDiscovering();
					if(beaconStartStatus == AppBeacon.BeaconStartStatus.ERROR_BLUETOOTH){
						AppBeacon.showEnableBluetoothMessage(FrmMdcApp.this);
					}
				}

				@Override
				public void onPermissionDenied(int requestCode) {
				}
			});
		}
	}

	/**
	 * A single animator on the header is reused; each call resets its 500 ms duration and
	 * direction before returning it.
	 */
	private HeightAnimator getQuestionHeaderAnimator(HeightAnimator.Direction direction) {
		if (mQuestionHeaderHeightAnimator == null) {
			mQuestionHeaderHeightAnimator = new HeightAnimator(mLlHeaderQuestionContainer);
		}
		mQuestionHeaderHeightAnimator.setDuration(500);
		mQuestionHeaderHeightAnimator.setDirection(direction);
		return mQuestionHeaderHeightAnimator;
	}

	/**
	 * Puts CLEAR_TOP on the received intent and, for NDEF discoveries, copies each parcelable of
	 * EXTRA_NDEF_MESSAGES into an NdefMessage array.
	 */
	private void resolveIntent(Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Only in case we have a data from an NFC tag, we have to process this data.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
				// Attenzione: i messaggi in input possono essere più di uno
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
			}
		}
	}

	AppDataCollection getCurrentDataCollection() {
		return mCurrentDataCollection;
	}

	FrgDataCollectionChoice getDataCollectionChoiceFragment() {
		return mFrgDataCollectionChoice;
	}

	/**
	 * setQuestionHeaderUI passes SPANNABLE together with the HTML-converted description.
	 */
	void setFormText(CharSequence text, TextView.BufferType type) {
		mTxtQuestion.setText(text, type);
	}

	/**
	 * Only loads the URL; showJSPanel and hideJSPanel control the panel's visibility.
	 */
	void loadJSPanel(String url) {
		mWebViewScriptOutput.loadUrl(url);
	}

	/**
	 * Stores the current answer first so the panel sorts with the latest value. It then lets the
	 * panel sort and reacts in the callback.
	 */
	private void sortButtonClick() {
		closeFabDrawerKeyboard();
		if (getCurrentPanelQuestion() != null) {
			storeCurrentQuestionAnswerValue(false);
			getCurrentPanelQuestion().onSortButtonClick(new PanelQuestion.OnSortCallback() {
				@Override
				public void onSort(Vector<TabGen> records, int sortIdd) {
					// Only an idd above 1 triggers a jump. The move goes to sortIdd with NONE and
					// skips both validation and the exit script; a value of 0 or 1 leaves the
					// question in place.
					if (sortIdd > 1) {
						asyncNextUI(FrmMdcAppController.NextForceIsLast.NONE, true, sortIdd, true);
					}
				}
			});
		}
	}

	/**
	 * Fills the profile header from the login's user parameters. Each view is null-checked because
	 * the layouts bind different subsets of them.
	 */
	private void setUserInfo(){
		AppLogin appLogin = AppLogin.getInstance();
		AppLogin.UserParams up = appLogin.getUserParams();

		try {
			Bitmap bmp = up.getProfilePhoto();
			if(bmp == null){
				if(mNavHeaderImgProfile != null){
					// A missing photo, or any error while reading it, falls back to the default
					// user icon.
					mNavHeaderImgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
				}
			}else{
				if(mNavHeaderImgProfile != null){
					mNavHeaderImgProfile.setImageBitmap(bmp);
				}
			}
		}catch (Exception e){
			if(mNavHeaderImgProfile != null){
				mNavHeaderImgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
			}
		}

		if(mNavHeaderImgProfile != null){
			mNavHeaderImgProfile.setOnClickListener(view -> {
				// PreventDblClick drops a second tap that arrives too soon after the first, so the
				// profile form is not opened twice.
				if(!PreventDblClick.canClick("FrmMdcApp.setUserInfo.onClick")) return;
				showEditUserProfileForm();
			});
		}

		String userMail = up.getEmail();
		// An empty email is replaced by the username label followed by the user name. The guest
		// user hides the title line entirely.
		if(userMail.length() == 0){
			userMail = getString(R.string.lblUsername) + " " + up.getUser();
		}

		if(mNavHeaderTxtProfileTitle != null){
			if(appLogin.getLastLoggedUser().equals("guest")){
				mNavHeaderTxtProfileTitle.setVisibility(View.GONE);
			}else{
				mNavHeaderTxtProfileTitle.setVisibility(View.VISIBLE);
				mNavHeaderTxtProfileTitle.setText(userMail);
			}
		}

		if(mNavHeaderTxtProfileUserName != null){
			// Name and surname are joined by a space and trimmed, so an empty name with surname
			// "X" shows "X".
			mNavHeaderTxtProfileUserName.setText(StringUtils.trim(up.getName() + " " + up.getSurname()));
		}
	}

	private void startKdcIfNeeded() {
		KdcBarcodeManager kdcManager = KdcBarcodeManager.getInstance(this);
		// Opening happens only when KDC is enabled. stopKdc closes it without that check.
		if (BarcodeManager.isKdcBarcodeEnabled()) {
			kdcManager.open();
		}
	}

	private void stopKdc() {
		KdcBarcodeManager kdcManager = KdcBarcodeManager.getInstance(this);
		kdcManager.close();
	}

	private void setBarcode() {
        setKdc();
        setIpBarcode();
	}

	/**
	 * Hides every KDC status view, then, if KDC is enabled, shows them with a connected or
	 * disconnected text. When disconnected, tapping them disables the view, shows a connecting
	 * text and opens the manager.
	 */
	private void setKdcUI() {
		final KdcBarcodeManager kdcManager = KdcBarcodeManager.getInstance(this);
		boolean isEnable = BarcodeManager.isKdcBarcodeEnabled();
		boolean isConnected = kdcManager.isConnected();

		// Menù navigazione headner
		if (mNavHeaderTxtKdc != null) {
			mNavHeaderTxtKdc.setVisibility(View.GONE);
		}
		// Menù navigazione contenuto
		if(navTxtKdc != null) {
			navTxtKdc.setVisibility(View.GONE);
		}
		if(navLlKdc != null){
			navLlKdc.setVisibility(View.GONE);;
		}
		if (isEnable) {
			if (mNavHeaderTxtKdc != null) {
				mNavHeaderTxtKdc.setVisibility(View.VISIBLE);
			}
			if(navTxtKdc != null) {
				navTxtKdc.setVisibility(View.VISIBLE);
			}if(navLlKdc != null){
				navLlKdc.setVisibility(View.VISIBLE);
			}

			String strKdcStatus = "";
			if (isConnected) {
				strKdcStatus = "KDC " + getString(R.string.msgKdcConnected);
			} else {
				// The disconnected text adds a second line with a tap-to-connect hint in
				// parentheses.
				strKdcStatus = "KDC " + getString(R.string.msgKdcDisconnected) + "\n(" + getString(R.string.msgKdcTapToConnect) + ")";
			}

			if (mNavHeaderTxtKdc != null) {
				mNavHeaderTxtKdc.setText(strKdcStatus);
			}
			if (mNavHeaderTxtKdc != null) {
				mNavHeaderTxtKdc.setEnabled(true);
			}
			if(navTxtKdc != null) {
				navTxtKdc.setText(strKdcStatus);
			}
			if(navTxtKdc != null) {
				navTxtKdc.setEnabled(true);
			}if (mNavHeaderTxtKdc != null) {
				mNavHeaderTxtKdc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap while connected does nothing. The views stay disabled until a
						// connect or disconnect callback rebuilds them through setKdcUI.
						if (!kdcManager.isConnected()) {
							mNavHeaderTxtKdc.setEnabled(false);
							mNavHeaderTxtKdc.setText("KDC " + getString(R.string.msgKdcConnection) + "...");
							kdcManager.open();
						}
					}
				});
			}
			if(navTxtKdc != null) {
				navTxtKdc.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!kdcManager.isConnected()) {
							navTxtKdc.setEnabled(false);
							navTxtKdc.setText("KDC " + getString(R.string.msgKdcConnection) + "...");
							kdcManager.open();
						}
					}
				});
			}

		}
	}

	// Imposta il listener KDC e aggiorna la UI di stato
	private void setKdc() {

		// The connect and disconnect callbacks send an empty message to this handler instead of
		// calling setKdcUI directly, so the UI refresh runs on the handler's thread.
		final MdcHandler setKdcUIHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				setKdcUI();
			}
		};

		final KdcBarcodeManager kdcManager = KdcBarcodeManager.getInstance(this);
		kdcManager.setKdcManagerListener(new KdcBarcodeManagerListener() {
			@Override
			public void onKdcData(String data) {
				// Scanned data goes straight to the controller without passing through the
				// handler.
				mFrmMdcAppController.onKdcBarcodeData(data);
			}

			@Override
			public void onKdcConnected() {
				setKdcUIHandler.sendEmptyMessage(0);
			}

			@Override
			public void onKdcDisconnected() {
				setKdcUIHandler.sendEmptyMessage(0);
			}
		});
		// A reader that is still connected while KDC is disabled is closed here.
		if (!BarcodeManager.isKdcBarcodeEnabled()) {
			if (kdcManager.isConnected()) {
				kdcManager.close();
			}
		}

		// The status views are refreshed right away, in addition to the updates from the
		// callbacks.
		setKdcUI();
	}

	private void startIpBarcode() {
		IpBarcodeManager ipManager = IpBarcodeManager.getInstance();
		if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
			ipManager.open();
		}
	}

	private void stopIpBarcode() {
		IpBarcodeManager.getInstance().close();
	}

	private void setIpBarcode() {
		final IpBarcodeManager ipManager = IpBarcodeManager.getInstance();
		// The listener is attached only when the integrated IP barcode is enabled; startIpBarcode
		// opens the reader under the same condition.
		if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
			ipManager.setIpBarcodeManagerListener(new IpBarcodeManagerListener() {
				@Override
				public void onIpBarcodeData(String data) {
					mFrmMdcAppController.onIpBarcodeData(data);
				}
			});
		}
	}

	private boolean navigationViewMenuItemSelected(MenuItem menuItem) {
		// The extra entry opens the messenger and returns false, so it is not shown as selected.
		// All other entries are handled by the choice fragment.
		if (menuItem.getItemId() == MDCM_MENU_ITEM_ID) {
			GuiUtils.openMdcMessenger(this, null);
			return false;
		} else {
			return mFrgDataCollectionChoice.navigationItemSelected(menuItem);
		}
	}

	/**
	 * Saves the scrollY of the panel currently shown, under its question's "idq-idd" key. Errors
	 * are ignored.
	 */
	private void storeScrollPosition() {
		try {
			if (mHsStoreScrollPosition == null) {
				mHsStoreScrollPosition = new HashMap<String, Integer>();
			}
			if (getCurrentPanelQuestion() != null) {
				Question question = getCurrentPanelQuestion().getQuestion();
				String key = question.getIdq() + "-" + question.getIdd();
				mHsStoreScrollPosition.put(key, mScrollViewQuestionContainer.getScrollY());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scrolls back only when both maps exist, the restore flag for this question's key is true and
	 * a position was stored.
	 */
	private void restoreScrollPosition() {
		if (mHsRestoreScrollPosition != null && mHsStoreScrollPosition != null) {
			try {
				Question question = getCurrentPanelQuestion().getQuestion();
				String key = question.getIdq() + "-" + question.getIdd();

				int scrollTo = 0;
				if (mHsRestoreScrollPosition.containsKey(key) && mHsRestoreScrollPosition.get(key) && mHsStoreScrollPosition.containsKey(key)) {
					scrollTo = mHsStoreScrollPosition.get(key);
				}
				// A position of 0 needs no scroll, because setQuestion already scrolled to the
				// top. The scroll is deferred by 250 ms, since scrollTo is clamped to the content
				// size and content that has just been added may not be measured yet.
				if (scrollTo > 0) {
					final int finalScrollTo = scrollTo;
					MdcHandler scrollHandler = new MdcHandler() {
						@Override
						public void handleMessage(Message msg) {
							mScrollViewQuestionContainer.scrollTo(0, finalScrollTo);
						}
					};
					scrollHandler.sendEmptyMessageDelayed(0, 250);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds the current question with forward and isRendering both false, so no slide animation
	 * runs.
	 */
	void refresh() {
		setQuestion(mCurrentDataCollection.getCurrentQuestion(), false, false);
	}

	/**
	 * Metodo richiamato in caso di indietro (forward=false) oppure di avanti (forward=true)
	 * Tale metodo e' il metodo centrale che definisce quale domanda mostrare in base alle condizioni
	 * @param question
	 * @param forward
	 * @param isRendering
	 */
	void setQuestion(Question question, boolean forward, boolean isRendering) {

		// Tears down the previous question's views and panel, builds the panel that matches the
		// question's macro type (and, for some macro types, its tipo), then fills the header, the
		// containers and the action buttons.
		long ts = System.currentTimeMillis();

		// Must run before the scroll container is reset and before the current panel changes,
		// because it reads the old panel's question and the old scrollY.
		storeScrollPosition();

		mLlMainQuestionContainer.setVisibility(View.INVISIBLE);

		mLlFixedQuestionContainer.removeAllViews();

		mScrollViewQuestionContainer.scrollTo(0, 0);
		mLlScrollQuestionContainer.removeAllViews();

		mLlFixedQuestionActionButton.setVisibility(View.GONE);
		mLlScrollQuestionActionButton.setVisibility(View.GONE);
		mLlScrollQuestionBottomSpacer.setVisibility(View.GONE);

		// Se la domanda contiene un titolo lo attiva
		if (!question.getTitle().isEmpty()) {
			setTitle(question.getTitle());
		}

		PanelQuestion panelQuestion = getCurrentPanelQuestion();
		if (panelQuestion != null) {
			// The old panel is notified of its removal before the new one is created.
			panelQuestion.onRemoved();
			Logger.d(panelQuestion.getClass().getName() + " Removed.");
		}

		// LOAD VIEW
		PanelQuestionComponent newPanelQuestionComponent = null;
		// A macro type not listed here, or 10004 with a tipo other than 13 or 14, leaves
		// newPanelQuestionComponent null. In that case the container stays invisible and no new
		// panel becomes current.
		if (question.getMacroTipo() == 10001) {// Domanda a scelta multipla

			panelQuestion = new PanelQuestionAnswerClosed(this, mInflater, question);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10003) {// Domanda a griglia

			panelQuestion = new PanelQuestionAnswerGrid(this, mInflater, question);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10002) {// Domanda testuale

			if (question.getTipo() == 63){// Gestisce il tipo per la raccolta pagamenti
				panelQuestion = new PanelQuestionAnswerPayment(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}else{
				panelQuestion = new PanelQuestionAnswerText(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}

		} else if (question.getMacroTipo() == 10004) {// Acquisizione firma

			if (question.getTipo() == 13) {// Firma
				panelQuestion = new PanelQuestionAnswerSignature(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			} else if (question.getTipo() == 14) {// Scrittura tattile
				panelQuestion = new PanelQuestionAnswerDraw(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}

		} else if (question.getMacroTipo() == 10006) {// Ricerca sincrona

			panelQuestion = new PanelQuestionAnswerLookupClosedSearch(this, mInflater, question, true);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10007) {//Lookup di tipo lista chiusa

			if(question.getTipo() == 18){// Calendario

				panelQuestion = new PanelQuestionAnswerCalendar(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}else if(question.getTipo() == 134){// Raccolta pagamenti

				panelQuestion = new PanelQuestionAnswerLookupPayment(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}else{// lookup di tipo lista chiusa
				panelQuestion = new PanelQuestionAnswerLookupClosedSearch(this, mInflater, question, false);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}

		} else if (question.getMacroTipo() == 10009) {

			// Lookup di tipo griglia
			panelQuestion = new PanelQuestionAnswerLookupGrid(this, mInflater, question, false);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10008) {

			// Lookup di tipo griglia di tipo ASYNC
			panelQuestion = new PanelQuestionAnswerLookupGrid(this, mInflater, question, true);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10010) {

			// Lookup di tipo configurabile
			panelQuestion = new PanelQuestionAnswerLookupAcq(this, mInflater, question);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10013) {

			// Lookup di tipo configurabile
			panelQuestion = new PanelQuestionAnswerLookupAcq(this, mInflater, question);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10005) {

			// Documenti multimediali
			if(question.getTipo() == 17){
				panelQuestion = new PanelQuestionAnswerFileUpload(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}else {
				panelQuestion = new PanelQuestionAnswerPhoto(this, mInflater, question);
				newPanelQuestionComponent = panelQuestion.addComponents();
			}

		} else if (question.getMacroTipo() == 10012) {

			// Riepilogo
			panelQuestion = new PanelQuestionAnswerSummary(this, mInflater, question, mHtmlSummaryJsInterface);
			// The summary panel receives the main drawer's bridge, which is null in the app bar
			// layout.
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10015) {

			// Domanda di tipo LOOKUP JS
			MdcAppJSMEventListenerImpl jsmListener = new MdcAppJSMEventListenerImpl(this, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
			// Both JS question types get a fresh listener in the form context.
			panelQuestion = new PanelQuestionAnswerLookupHtml(this, mInflater, question, jsmListener);
			newPanelQuestionComponent = panelQuestion.addComponents();

		} else if (question.getMacroTipo() == 10016) {

			// Domanda di tipo Input JS
			MdcAppJSMEventListenerImpl jsmListener = new MdcAppJSMEventListenerImpl(this, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
			panelQuestion = new PanelQuestionAnswerHtml(this, mInflater, question, jsmListener);
			newPanelQuestionComponent = panelQuestion.addComponents();
		}

		// The panel becomes current first, so the header, container and action-button code see it.
		// isFixedMatchAllParent forces the buttons into the fixed container.
		if (newPanelQuestionComponent != null) {
			setCurrentPanelQuestion(panelQuestion);
			setQuestionHeaderUI(question, newPanelQuestionComponent);
			setQuestionContainerUI(question, newPanelQuestionComponent, forward, isRendering);
			setQuestionActionsButton(newPanelQuestionComponent.isFixedMatchAllParent());
		}

		Logger.d("FrmMdcApp.setQuestion timeSpent: " + (System.currentTimeMillis() - ts));

	}

	private void showWaitingDialog() {
		ProgressDialog.showWaitingDialog(this);
	}

	private void hideWaitingDialog() {
		ProgressDialog.dismissWaitingDialog();
	}

	/**
	 * Starts from an all-hidden header. The image part is shown only if the question asks for it
	 * and has a header image; the text part only if both the question and the component want it.
	 * The container is visible if either part is.
	 */
	private void setQuestionHeaderUI(Question question, PanelQuestionComponent newPanelQuestionComponent) {
		mCurrentQuestionShowHeaderContainer = false;
		mRlImgQuestionHeader.setVisibility(View.GONE);
		mPrgImgQuestionHeader.setVisibility(View.GONE);
		mImgQuestionHeader.setVisibility(View.GONE);
		mLlTxtQuestionHeader.setVisibility(View.GONE);
		mTxtQuestion.setVisibility(View.GONE);

		if (question.isShowQuestionImageHeader()) {
			QImageHeader imageHeader = question.getQuestionImageHeader();
			if (imageHeader != null) {
				mCurrentQuestionShowHeaderContainer = true;
				mRlImgQuestionHeader.setVisibility(View.VISIBLE);
				mPrgImgQuestionHeader.setVisibility(View.VISIBLE);

				AppImage appImage = AppImage.with(this);
				appImage.loadDefault(imageHeader.getPath());
				appImage.progress(mPrgImgQuestionHeader);
				// The progress bar is shown before loading and handed to AppImage along with the
				// target image view.
				appImage.into(mImgQuestionHeader);
			}
		}
		if (question.isShowQuestionText() && newPanelQuestionComponent.isShowQuestionText()) {
			mCurrentQuestionShowHeaderContainer = true;
			mLlTxtQuestionHeader.setVisibility(View.VISIBLE);
			mTxtQuestion.setVisibility(View.VISIBLE);
			setFormText(Html.fromHtml(question.getDesc()), TextView.BufferType.SPANNABLE);
		}

		if (mCurrentQuestionShowHeaderContainer) {
			mLlHeaderQuestionContainer.setVisibility(View.VISIBLE);
			// Resetting to MATCH_PARENT by WRAP_CONTENT clears any fixed height left on the header
			// container.
			mLlHeaderQuestionContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			mLlHeaderQuestionContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Setto la UI dei contenitori fixed e scroll
	 * @param question
	 * @param newPanelQuestionComponent
	 * @param forward
	 * @param isRendering
	 */
	private void setQuestionContainerUI(
			Question question,
			PanelQuestionComponent newPanelQuestionComponent,
			boolean forward, boolean isRendering) {

		// Multicard components get the default container background. Single cards get the dark or
		// light card background. The component's fixed and scroll parts are then added to the
		// matching containers.
		LinearLayout scrollPanelQuestion = newPanelQuestionComponent.getScrollPanelConent();
		LinearLayout fixedPanelQuestion = newPanelQuestionComponent.getFixedPanelConent();

		if (newPanelQuestionComponent.isMulticard()) {
			if (fixedPanelQuestion != null) {
				fixedPanelQuestion.setBackgroundResource(R.drawable.bg_ll_question_container_default);
			}
			if (scrollPanelQuestion != null) {
				scrollPanelQuestion.setBackgroundResource(R.drawable.bg_ll_question_container_default);
			}
		} else {
			if (fixedPanelQuestion != null) {
				if (newPanelQuestionComponent.isSingleCardDarkBackground()) {
					fixedPanelQuestion.setBackgroundResource(R.drawable.bg_card_dark);
				} else {
					fixedPanelQuestion.setBackgroundResource(R.drawable.bg_card);
				}
			}
			if (scrollPanelQuestion != null) {
				if (newPanelQuestionComponent.isSingleCardDarkBackground()) {
					scrollPanelQuestion.setBackgroundResource(R.drawable.bg_card_dark);
				} else {
					scrollPanelQuestion.setBackgroundResource(R.drawable.bg_card);
				}
			}
		}

		// Add panel question to the container(s)
		if (fixedPanelQuestion != null) {
			mLlFixedQuestionContainer.setVisibility(View.VISIBLE);
			mLlFixedQuestionContainer.addView(fixedPanelQuestion);
			// The fixed container gets an 8 dp bottom margin when the component asks for it and 0
			// otherwise, applied to its existing layout params.
			int bottomSpacer = newPanelQuestionComponent.isShowFixedBottomSpacer() ? GuiUtils.dipToPixel(this, 8) : 0;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLlFixedQuestionContainer.getLayoutParams();
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, bottomSpacer);
			// With match-all-parent, both the fixed container and the panel fill the available
			// height; otherwise the container wraps its content.
			if (newPanelQuestionComponent.isFixedMatchAllParent()) {
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
				fixedPanelQuestion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			} else {
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			mLlFixedQuestionContainer.setLayoutParams(lp);
		} else {
			mLlFixedQuestionContainer.setVisibility(View.GONE);
		}
		if (scrollPanelQuestion != null) {
			mLlScrollQuestionContainer.addView(scrollPanelQuestion);
			if (newPanelQuestionComponent.isShowScrollBottomSpacer()) {
				mLlScrollQuestionBottomSpacer.setVisibility(View.VISIBLE);
			}
		}

		// Animations run only while rendering: moving forward slides with slide_left, moving back
		// with slide_right.
		if (isRendering) {
			if (forward) {
				mLlMainQuestionContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
			} else {
				mLlMainQuestionContainer.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
			}
		}

		mLlMainQuestionContainer.setVisibility(View.VISIBLE);

		// Runs once the new content has been added and the container is visible.
		restoreScrollPosition();


		// The accent color is applied across the whole question container after it is filled.
		ColorHelper.applyAccentColor(mLlMainQuestionContainer, AppGuiCustomization.getInstance().getAccentColor());
	}

	/**
	 * Sets menu visibility, icons and titles for the given question. Items are null-checked
	 * because the options menu may not exist yet.
	 */
	void setActionBarMenuItem(Question question) {

		AppGuiCustomization custom = AppGuiCustomization.getInstance();
		boolean isFirstQuestion = mCurrentDataCollection.isFirstQuestion();

		// Setto il menu indietro
		if (mnuPrev != null) {
			// Reset state
			mnuPrev.setVisible(true);
			if (question.isStopBack()) {
				mnuPrev.setVisible(false);
			}

			// On the first question, back is hidden in app bar mode. Otherwise it becomes an abort
			// item, matching onOptionsItemSelected, which aborts there.
			if (isFirstQuestion) {
				if (mAppBarEnable) {
					mnuPrev.setVisible(false);
				} else {
					mnuPrev.setIcon(custom.getMenuIconAbort());
					mnuPrev.setTitle(getString(R.string.abort));
				}
			} else {
				mnuPrev.setIcon(custom.getMenuIconBack());
				mnuPrev.setTitle(getString(R.string.previousMenu));
			}
		}

		// Setto il menu salva/next
		if (mnuSave != null && mnuNext != null) {
			// stopNext hides both items. On the last question save shows and next hides; otherwise
			// next shows and save hides.
			if (question.isStopNext()) {
				mnuSave.setVisible(false);
				mnuNext.setVisible(false);
			} else if (mCurrentDataCollection.isLastQuestion()) {
				mnuSave.setVisible(true);
				mnuNext.setVisible(false);
			} else {
				mnuSave.setVisible(false);
				mnuNext.setVisible(true);
			}

			mnuSave.setIcon(custom.getMenuIconSave());
			mnuSave.setTitle(getString(R.string.save));
			mnuNext.setIcon(custom.getMenuIconForward());
			mnuNext.setTitle(getString(R.string.nextMenu));

			Drawable actionDrawable = null;
			String actionTitle = "";

			// A next/save button type other than those listed keeps the default icons; a listed
			// type puts the same icon and title on both save and next.
			switch (question.getNextSaveButtonType().getType()) {
				case SAVE:
					actionDrawable = custom.getMenuIconSave();
					actionTitle = getString(R.string.save);
					break;
				case SEND:
					actionDrawable = custom.getMenuIconSend();
					actionTitle = getString(R.string.sendMenu);
					break;
				case CONFIRM:
					actionDrawable = custom.getMenuIconConfirm();
					actionTitle = getString(R.string.confirmMenu);
					break;
				case REFRESH:
					actionDrawable = custom.getMenuIconRefresh();
					actionTitle = getString(R.string.refreshMenu);
					break;
				case PHOTO:
					actionDrawable = custom.getMenuIconPhoto();
					actionTitle = getString(R.string.photoMenu);
					break;
				case SEARCH:
					actionDrawable = custom.getMenuIconSearch();
					actionTitle = getString(R.string.searchMenu);
					break;
				case DELETE:
					actionDrawable = custom.getMenuIconDelete();
					actionTitle = getString(R.string.deleteMenu);
					break;
				default:
					break;
			}

			if (actionDrawable != null) {
				mnuSave.setIcon(actionDrawable);
				mnuSave.setTitle(actionTitle);
				mnuNext.setIcon(actionDrawable);
				mnuNext.setTitle(actionTitle);
			}

		}


		// Setto il menu di condivisione riepilogo
		if (mnuShare != null) {
			if (question.isSummarySharing()) {
				mnuShare.setVisible(true);
			} else {
				mnuShare.setVisible(false);
			}
		}

		// Setto il menu di debug javascript
		if (mnuJsConsole != null) {
			// The debug item follows the questionnaire's isJsDebug flag, and is left as it was
			// when there is no extended questionnaire data.
			if (mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt() != null) {
				mnuJsConsole.setVisible(mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isJsDebug());
			}
		}

		// Setto il menu di salva bozza
		if (mnuSaveDraft != null) {
			// Save-as-draft is offered only after the first question and only when the extended
			// questionnaire data enables drafts.
			mnuSaveDraft.setVisible(false);
			if (!mCurrentDataCollection.isFirstQuestion()) {
				if (mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt() != null) {
					if (mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isSaveAsDraftEnabled()) {
						mnuSaveDraft.setVisible(true);
					}
				}
			}
		}

		// Setto il menu per lookup di tipo sort
		if (mnuLookupSort != null) {
			if (question.isLookupSortEnable()) {
				mnuLookupSort.setVisible(true);
			} else {
				mnuLookupSort.setVisible(false);
			}
		}

	}

	/**
	 * Chiede conferma e avanza direttamente alla domanda con l'IDD indicato
	 *
	 * @param iddQuestionIdentifier
	 */
	private void confirmMoveToQuestion(int iddQuestionIdentifier) {
		// Does nothing when the target is the current question or no raw question has that idd.
		// Otherwise it remembers the target and asks for confirmation.
		closeFabDrawerKeyboard();

		if (iddQuestionIdentifier != mCurrentDataCollection.getCurrentQuestion().getIdd()) {

			mRequestedMoveToQuestionIdd = iddQuestionIdentifier;

			Question question = mCurrentDataCollection.getRawQuestion(iddQuestionIdentifier);
			if (question != null) {

				DialogCallback dialogCallback = new DialogCallback() {
					@Override
					public void onPositiveButton(String value) {
						asyncMoveToQuestion(mRequestedMoveToQuestionIdd, false);
					}

					@Override
					public void onNegativeButton() {
					}

					@Override
					public void onNeutralButton() {
					}
				};
				// Dots are removed from the description in the prompt, so "Step 1." becomes "Step
				// 1".
				showDialog(getString(R.string.msgGotoQuestion) + " \"" + StringUtils.replace(question.getDesc(), ".", "") + "\"?", getString(R.string.yes), getString(R.string.no), dialogCallback);

			}
		}
	}

	/**
	 * Esegue lo spostamento alla domanda indicata liberando il thread chiamante.
	 *
	 * @param idd
	 * @param skipValidation
	 */
	private void asyncMoveToQuestion(final int idd, final boolean skipValidation) {
		// Posts the move instead of running it, so the controller's moveToQuestion runs after the
		// current callback, such as the dialog's button handler, has returned.
		MdcHandler asyncHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				mFrmMdcAppController.moveToQuestion(idd, skipValidation);
			}
		};
		asyncHandler.sendEmptyMessage(0);

	}

	/**
	 * Mostro il riepilogo domande completata
	 */
	void setSummary() {

		// Works only in the drawer layout: it returns at once in app bar mode or when either
		// summary web view is missing.
		if(navWebViewSummary == null) return;
		if(navSlWebViewSummary == null) return;
		if (mAppBarEnable) return;

		try {

			Question question =  mCurrentDataCollection.getCurrentQuestion();

		    double minInches = AppParams.getInstance().getDoubleValue("guiminincheslandsummary");
		    double screenInches = App.getInstance().getScreenInches();

            QuestionnaireExt questionnaireExt = mCurrentDataCollection.getCurrentQuestionnaire().getQuestionnaireExt();
            boolean isSummaryPresentInPortrait = questionnaireExt != null && questionnaireExt.isSummaryPresentInPortrait();

			Configuration configuration = getResources().getConfiguration();

			// Same orientation rule as onConfigurationChanged. Below it, a summary question in
			// landscape on a screen above the minimum also shows the fixed summary.
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(isSummaryPresentInPortrait){
				    disableLeftMenuAndShowFixedSummary();
                }else{
                    enableLeftMenuAndHideFixedSummary();
                }
			} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(screenInches < minInches){
                    enableLeftMenuAndHideFixedSummary();
                }else{
                    disableLeftMenuAndShowFixedSummary();
                }
            }

			// In landscape mode se stiamo su riepilogo mostriamo sempre il riepilogo fisso
			if (question.getMacroTipo() == 10012 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && screenInches > minInches) {
				disableLeftMenuAndShowFixedSummary();
			}

			AppDataCollectionSummary summary = new AppDataCollectionSummary(this);
			// Rows are collected from every question shown so far, and null rows are skipped.
			for(Question item : mCurrentDataCollection.getVisualizedQuestion()){
				for (AppDataCollectionSummary.SummaryRow row : item.getSummaryRow()){
					if(row != null){
						summary.addContent(row);
					}
				}

			}

			// With no rows, the web views turn invisible and the "not found" views show in both
			// places.
			if (summary.hasContent()) {
				navWebViewSummary.setVisibility(View.VISIBLE);
				navSlWebViewSummary.setVisibility(View.VISIBLE);
				navLlSummaryNotFound.setVisibility(View.GONE);
				navSlLlSummaryNotFound.setVisibility(View.GONE);
			} else {
				navWebViewSummary.setVisibility(View.INVISIBLE);
				navSlWebViewSummary.setVisibility(View.INVISIBLE);
				navLlSummaryNotFound.setVisibility(View.VISIBLE);
				navSlLlSummaryNotFound.setVisibility(View.VISIBLE);
			}

			File htmlSummaryFile = summary.getSummary().getHtmlSummaryFile();
			if (htmlSummaryFile != null) {
				String url = "file://" + htmlSummaryFile.getAbsolutePath();
                // The fixed column's web view is loaded only on a large enough screen or when the
                // summary is shown in portrait. The drawer's web view is loaded in every case,
                // with its cache cleared first.
                if (screenInches >= minInches || isSummaryPresentInPortrait) {
                    navWebViewSummary.clearCache(true);
                    navWebViewSummary.loadUrl(url);
                }
				navSlWebViewSummary.clearCache(true);
				navSlWebViewSummary.loadUrl(url);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Locks the drawer behind a home button. The fixed summary column and separator are hidden on
	 * a summary question, where the panel already shows the summary, and shown otherwise.
	 */
	private void disableLeftMenuAndShowFixedSummary() {
		// navigationDrawer
		if (mAppBarEnable) return;
		closeFabDrawerKeyboard();
		hideDrawerIndicatorAndShowHomeButton();
		if(mCurrentDataCollection.getCurrentQuestion().getMacroTipo() == 10012){
			navMainContentLl.setVisibility(View.GONE);
			mLlleftSeparator.setVisibility(View.GONE);
		}else{
			navMainContentLl.setVisibility(View.VISIBLE);
			mLlleftSeparator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the drawer indicator and hides the fixed summary column and separator; it does
	 * nothing in app bar mode.
	 */
	private void enableLeftMenuAndHideFixedSummary() {
		// navigationDrawer
		if (mAppBarEnable) return;
		showDrawerIndicatorAndHideHomeButton();
		navMainContentLl.setVisibility(View.GONE);
		mLlleftSeparator.setVisibility(View.GONE);
	}

	private void collapseFabActionsMenu() {
		// close(false) closes the menu without animation.
		mFabActionMenu.close(false);
	}

	void expandFabActionsMenu() {
		// The menu opens 500 ms after the call, through the handler built in init.
		mFabQActionExpandHandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Maps an index to one of ten color resources. Indexes 11 to 20 wrap to 1 to 10, so 12 gives
	 * fab_qaction_2; any other value outside 1 to 10, such as 21 (which becomes 11), returns 0.
	 */
	private int getFabActionColor(int index) {
		int color = 0;
		index = index > MAX_ACTIONS_COUNT ? index - MAX_ACTIONS_COUNT : index;
		switch (index) {
			case 1:
				color = getResources().getColor(R.color.fab_qaction_1);
				break;
			case 2:
				color = getResources().getColor(R.color.fab_qaction_2);
				break;
			case 3:
				color = getResources().getColor(R.color.fab_qaction_3);
				break;
			case 4:
				color = getResources().getColor(R.color.fab_qaction_4);
				break;
			case 5:
				color = getResources().getColor(R.color.fab_qaction_5);
				break;
			case 6:
				color = getResources().getColor(R.color.fab_qaction_6);
				break;
			case 7:
				color = getResources().getColor(R.color.fab_qaction_7);
				break;
			case 8:
				color = getResources().getColor(R.color.fab_qaction_8);
				break;
			case 9:
				color = getResources().getColor(R.color.fab_qaction_9);
				break;
			case 10:
				color = getResources().getColor(R.color.fab_qaction_10);
				break;
		}
		return color;
	}

    /**
     * Colors the FAB menu and the single button with fab_qaction_menu, falling back to the accent
     * color when that resource lookup throws. The pressed color is a darker shade.
     */
    private void intiQuestionActions() {

		AppGuiCustomization customApp = AppGuiCustomization.getInstance();
		int menuBg;
		int primaryColor = customApp.getAccentColor();
		try {
			menuBg = getResources().getColor(R.color.fab_qaction_menu);
		} catch (Exception e) {
			menuBg = primaryColor;
		}

		mFabActionMenu.setMenuButtonColorNormal(menuBg);
		mFabActionMenu.setMenuButtonColorRipple(menuBg);
		mFabActionMenu.setMenuButtonColorPressed(ColorHelper.getDarkerColor(menuBg));

		mFabActionButton.setColorNormal(menuBg);
		mFabActionButton.setColorRipple(menuBg);
		mFabActionButton.setColorPressed(ColorHelper.getDarkerColor(menuBg));
    }

	/**
	 * Builds floating controls for actions of type ACTION and returns how many it made. One action
	 * with "guicustomcompactaction" uses the single button and returns 1 while the menu stays
	 * hidden. Otherwise up to ten mini buttons are added, each colored by its position, and the
	 * menu shows only if at least one was added.
	 */
	int setQuestionActions() {

		mFabActionMenu.setVisibility(View.GONE);
		mFabActionMenu.removeAllMenuButtons();
		mFabActionButton.setVisibility(View.GONE);

		int count = 0;
		try {
			AppParams appParams = AppParams.getInstance();
			Question question = mCurrentDataCollection.getCurrentQuestion();
			Vector<QuestionAction> questionActions = AppDb.getInstance().getDAOFactory().getDAOQuestionsActions().getQuestionsActionsOfQuestion(question.getIdq(), question.getIdd());

			Vector<QuestionAction> buttonActions = new Vector<QuestionAction>();
			for (QuestionAction qAction : questionActions) {
				if (qAction.getType() == QuestionAction.ActionType.ACTION) {
					buttonActions.add(qAction);
				}
			}

			final int size = buttonActions.size();
			if (size == 1 && appParams.getBooleanValue("guicustomcompactaction")) {
				final QuestionAction qAction = buttonActions.get(0);

				// The icon is drawn from the first character of the action description.
				Drawable iconDrawable = GuiUtils.getFirstCharAsDrawable(this, qAction.getDescrizione(), (int) getResources().getDimension(R.dimen.fab_icon_size));
				mFabActionButton.setImageDrawable(iconDrawable);
				mFabActionButton.setVisibility(View.VISIBLE);
				mFabActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onQuestionActionItemClick(qAction.getIda());
					}
				});

				// Azione singola compatta: il menu azioni resta nascosto
				count = 1;
				return count;

			} else {
				for (int i = 0; i < size && i < MAX_ACTIONS_COUNT; i++) {

					final QuestionAction qAction = buttonActions.get(i);

					String actionDesc = qAction.getDescrizione();
					// The icon is drawn from the first character of the description, while
					// getActionLabelText strips that character from the label when its code is
					// above 255.
					Drawable iconDrawable = GuiUtils.getFirstCharAsDrawable(this, actionDesc, (int) getResources().getDimension(R.dimen.fab_min_icon_size), getResources().getColor(R.color.fab_qaction_textforeground));

					int actionColor = getFabActionColor((count + 1));

					FloatingActionButton fabButton = new FloatingActionButton(this);
					fabButton.setLabelText(getActionLabelText(actionDesc));
					fabButton.setVisibility(View.VISIBLE);
					fabButton.setImageDrawable(iconDrawable);
					fabButton.setColorNormal(actionColor);
					fabButton.setColorPressed(ColorHelper.getDarkerColor(actionColor));
					fabButton.setButtonSize(FloatingActionButton.SIZE_MINI);
					fabButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onQuestionActionItemClick(qAction.getIda());
						}
					});

					mFabActionMenu.addMenuButton(fabButton);

					// The label colors are set separately, and a missing color resource is
					// ignored.
					try {
						fabButton.setLabelTextColor(getResources().getColor(R.color.fab_qaction_label_textforeground));
					} catch (Exception e) {
					}

					try {
						int textBackgroundColor = getResources().getColor(R.color.fab_qaction_label_textbackground);
						fabButton.setLabelColors(textBackgroundColor, textBackgroundColor, textBackgroundColor);
					} catch (Exception e) {
					}

					count++;
				}
			}

			if(count > 0) {
				mFabActionMenu.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			Logger.e(e);
		}

		return count;
	}

	/**
	 * Restituisce il valore in px (se >0) della larghezza in base alla dimensione del percent passato come parametro
	 * @param linearContainerOfButton
	 * @param linearWrapButton
	 * @param percent
	 * @return
	 */
	private int getActionButtonWidthPx(LinearLayout linearContainerOfButton, LinearLayout linearWrapButton, int percent) {
		// Turns a percent into a pixel width. It takes the container's width minus its padding,
		// applies the percent, then subtracts the wrapper's padding. With a width of 1000, padding
		// of 16 on each side, 50 percent and wrapper padding of 8 on each side: 968 becomes 484,
		// then 468. A percent of 0 or 100 and above returns 0, and so does an unmeasured
		// container, because the result is not positive.
		int width = 0;
		if (percent > 0 && percent < 100) {
			try {
				int paddingContainerSize = linearContainerOfButton.getPaddingLeft() + linearContainerOfButton.getPaddingRight();
				int allSpace = linearContainerOfButton.getWidth() - paddingContainerSize;
				int currentSpace = percent * allSpace / 100;
				width = currentSpace - (linearWrapButton.getPaddingLeft() + linearWrapButton.getPaddingRight());
			} catch (Exception e) {
			}
		}
		return width;
	}

	/**
	 * Setta i pulsanti nei container ssociati dopo esser stata caricata la UI della domanda
	 *
	 * @param forceFixed : Forza la rappresenzaxione fissata dei pulsanti azione
	 */
	private void setQuestionActionsButton(final boolean forceFixed) {

		// Runs the helper 10 ms later rather than inline; the helper reads container widths, which
		// are 0 until a layout pass has run.
		try {
			MdcHandler handler = new MdcHandler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setQuestionActionsButtonHelper(forceFixed);
				}
			}, 10);

		} catch (Exception e) {
			Logger.e(e);
		}

	}

	/**
	 * Clears both button containers and records the layout for rotation. It then builds buttons
	 * for actions of type BUTTON in the container chosen by the question's definition.
	 */
	private void setQuestionActionsButtonHelper(boolean forceFixed) {
		mLastHasActionButton = false;
		mLastActionButtonForceFixed = forceFixed;
		mLlFixedQuestionActionButton.setVisibility(View.GONE);
		mLlFixedQuestionActionButton.removeAllViews();
		mLlScrollQuestionActionButton.setVisibility(View.GONE);
		mLlScrollQuestionActionButton.removeAllViews();
		try {
			Question question = mCurrentDataCollection.getCurrentQuestion();
			int idq = question.getIdq();
			int idd = question.getIdd();

			Vector<QuestionAction> questionActions = AppDb.getInstance().getDAOFactory().getDAOQuestionsActions().getQuestionsActionsOfQuestion(idq, idd);

			// Recupera l'elenco dei pulsanti
			Vector<QuestionAction> buttonActions = new Vector<QuestionAction>();
			for (QuestionAction qAction : questionActions) {
				if (qAction.getType() == QuestionAction.ActionType.BUTTON) {
					buttonActions.add(qAction);
				}
			}

			int count = buttonActions.size();

			// Recupera e applica il layout dinamico partendo dal layout base dei pulsanti
			if (count > 0) {

				// Recupera la definizione impostata dall'admin
				QActionButton actionButtonDefinition = question.getActionButtonDefinition();

				// In base alle specifiche dell'admin seleziona il container dei pulsanti
				LinearLayout linearContainerOfButton = mLlScrollQuestionActionButton;
				// Position 1, or a forced fixed layout, puts the buttons in the fixed container;
				// otherwise they go in the scrolling one.
				if (actionButtonDefinition.getPosition() == 1 || forceFixed) {
					linearContainerOfButton = mLlFixedQuestionActionButton;
				}

				// Disposizione dei pulsanti (orientation)
				if (actionButtonDefinition.getOrientation() == 1) {
					// Orientation 1 lays the buttons out in a row and any other value in a column;
					// both take the full width and wrap their height.
					linearContainerOfButton.setOrientation(LinearLayout.HORIZONTAL);
					linearContainerOfButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					linearContainerOfButton.setOrientation(LinearLayout.VERTICAL);
					linearContainerOfButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}

				linearContainerOfButton.setVisibility(View.VISIBLE);

				mLastHasActionButton = true;

				// Costruisce i pulsanti
				for (final QuestionAction qAction : buttonActions) {

					// Setta le specifiche custom del bottone se esistono
					QuestionAction.ActionButtonSpecs actionButtonSpecs = qAction.getActionButtonSpecs();

					// Se esiste setta il colore di sfondo del bottone
					if (actionButtonSpecs != null) {

						// Only actions that have button specs produce a button, each inflated from
						// frm_question_action_button.
						String actionDesc = qAction.getDescrizione();

						LinearLayout linear = (LinearLayout) mInflater.inflate(R.layout.frm_question_action_button, null);
						FancyButton button = (FancyButton) linear.findViewById(R.id.bb);

						int fgColor = actionButtonSpecs.getFgColor();
						int bgColor = actionButtonSpecs.getBgColor();

						// Se presente applica la dimensione custom in base alla percentuale indicata dell'admin
						int width = getActionButtonWidthPx(linearContainerOfButton, linear, actionButtonSpecs.getWidth());
						// A width of 0 or less keeps the width from the layout.
						if (width > 0) {
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
							lp.width = width;
						}

						button.setBackgroundColor(bgColor);
						// The focus color is a darker shade of the background, using a step of 5.
						button.setFocusBackgroundColor(ColorHelper.getDarkerColor(bgColor, 5));
						button.setTextColor(fgColor);
						button.setIconPosition(1);

						boolean showIcon = false;
						// When the description starts with a Unicode symbol, that character is
						// drawn as an icon in the bundled icon font and colored like the text.
						if (GuiUtils.isFirstCharUnicode(actionDesc)) {
							showIcon = true;
							button.setIconPadding(0, 0, 0, 0);
							button.setCustomIconFont("fonts/segmdl2.ttf");
							button.setIconResource(actionDesc.substring(0, 1));
							button.setIconColor(fgColor);
						}

						// A leading space separates the label from the icon.
						button.setText(showIcon ? " " + getActionLabelText(actionDesc) : getActionLabelText(actionDesc));

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onQuestionActionItemClick(qAction.getIda());
							}
						});

						linearContainerOfButton.addView(linear);
					}
				}
			}


		} catch (Exception e) {
			Logger.e(e);
		}

	}

	/**
	 * Trims the description and drops a first character whose code is above 255, then trims again;
	 * "★ Save" gives "Save", while "Save" is unchanged.
	 */
	private String getActionLabelText(String actionDesc) {
		String buttonText = StringUtils.trim(actionDesc);
		if (buttonText.length() > 0) {
			if (buttonText.substring(0, 1).charAt(0) > 255) {
				buttonText = StringUtils.trim(buttonText.substring(1));
			}
		}
		return buttonText;
	}

	/**
	 * Viene richiamato al click su un'azione della domanda
	 *
	 * @param ida
	 */
	private void onQuestionActionItemClick(int ida) {

		// Checks run in order: close the overlays, reject double clicks, then reject while busy.
		// The action is loaded by ida, idd and idq, and its name is matched case-insensitively;
		// unknown names do nothing.
		closeFabDrawerKeyboard();

		if (!PreventDblClick.canClick("FrmMdcApp.onQuestionActionItemClick")) return;

		if (AppStatus.isBusy("FrmMdcApp.onQuestionActionItemClick")) return;

		final Question question = mCurrentDataCollection.getCurrentQuestion();

		try {

			QuestionAction questionAction = AppDb.getInstance().getDAOFactory().getDAOQuestionsActions().getRecord(ida, question.getIdd(), question.getIdq());
			if (questionAction != null) {

				if (questionAction.getAction().equalsIgnoreCase("SAVE_AND_CLOSE")) {
					boolean suppressValidation = questionAction.isSkipValidation();
					boolean suppressLeaving = questionAction.isSkipExitScript();
					asyncNextUI(FrmMdcAppController.NextForceIsLast.FROM_ACTION, suppressValidation, suppressLeaving);

				} else if (questionAction.getAction().equalsIgnoreCase("SAVE")) {

					boolean suppressValidation = questionAction.isSkipValidation();
					boolean suppressLeaving = questionAction.isSkipExitScript();
					// SAVE differs from SAVE_AND_CLOSE only in marking the questionnaire's idq to
					// be reopened before the same forced next.
					App.getInstance().addForceReopenQuestionnaireIdq(mCurrentDataCollection.getCurrentQuestionnaire().getIdq());
					asyncNextUI(FrmMdcAppController.NextForceIsLast.FROM_ACTION, suppressValidation, suppressLeaving);

				} else if (questionAction.getAction().equalsIgnoreCase("GOTO_Q")) {

					boolean suppressValidation = questionAction.isSkipValidation();
					boolean suppressLeaving = questionAction.isSkipExitScript();
					int iddOfGoto = questionAction.getIddOfGoto();
					// GOTO_Q moves to the action's target idd without forcing the end.
					asyncNextUI(FrmMdcAppController.NextForceIsLast.NONE, suppressValidation, iddOfGoto, suppressLeaving);

				} else if (questionAction.getAction().equalsIgnoreCase("SCRIPT")) {
					mFrmMdcAppController.actionScript(question, questionAction);
				}

			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Strips a "[NEXT]" marker and everything after it, writes the rest into the barcode target,
	 * and returns true when the marker was present and the view kept the text. "ABC[NEXT]" sets
	 * "ABC" and returns true. A marker at position 0 is not stripped and never requests next.
	 */
	boolean setBarcodeValue(String content) {
		boolean sendNextEvent = false;
	    int idxNext = content.indexOf("[NEXT]");
        if (idxNext > 0){
            content = content.substring(0, idxNext);
        }

		if (mTxtBarcode != null) {
			mTxtBarcode.setText(content);
			String checkContent = StringUtils.trim(mTxtBarcode.getText().toString());
			// If the text read back from the view differs from what was set, the field could not
			// take the code and a toast reports it.
			if (content.length() > 0 && !checkContent.equals(content)) {
				showToast(getString(R.string.msgBarcodeIncompatibleWithField));
			} else {
				if (idxNext > 0) {
					sendNextEvent = true;
				}
			}
		}
		return sendNextEvent;
	}

    /**
     * Trims the value and writes it into the NFC target. A mismatch when reading it back shows the
     * same incompatible-field toast as barcodes.
     */
    void setNfcValue(@NonNull String content) {
        content = StringUtils.trim(content);
        if (mTxtNfcCapture != null) {
            mTxtNfcCapture.setText(content);
            String checkContent = StringUtils.trim(mTxtNfcCapture.getText().toString());
            if (content.length() > 0 && !checkContent.equals(content)) {
                showToast(getString(R.string.msgBarcodeIncompatibleWithField));
            }
        }
    }

	/**
	 * Writes the address into the maps target and warns when the view's text differs from it.
	 * Nothing happens without a target.
	 */
	private void setMapsAddressValue(String strAddress) {
		if (mTxtMapsAddressChoice != null) {
			mTxtMapsAddressChoice.setText(strAddress);
			String checkContent = StringUtils.trim(mTxtMapsAddressChoice.getText().toString());
			if (strAddress.length() > 0 && !checkContent.equals(strAddress)) {
				showToast(getString(R.string.msgAddressIncompatibleWithField));
			}
		}
	}

	/**
	 * Mostra il pannello di output javascript
	 * @param height
	 * @param percentualHeight
	 * @param resizeLmc
	 */
	void showJSPanel(int height, boolean percentualHeight, boolean resizeLmc) {
		// Stores the arguments, then converts the height. A percent of 100 or more fills the
		// parent without animation, a lower percent takes that share of the main content (30
		// percent of 1500 px gives 450 px), and a plain value is converted from dp to pixels.
		mJsPanelValue = height;
		mJsPanelPercentualHeight = percentualHeight;
		if (percentualHeight) {
			if (height >= 100) {
				resizeLmc = false;
				height = LinearLayout.LayoutParams.MATCH_PARENT;
			} else {
				height = (int) (mLlMainContent.getHeight() * ((double) height / 100));
			}
		} else {
			height = GuiUtils.dipToPixel(this, height);
		}

		LinearLayout.LayoutParams lyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		mLlScriptOutput.setLayoutParams(lyParams);

		mLlScriptOutput.setAnimation(null);
		if (resizeLmc) {
			mLlScriptOutput.setAnimation(AnimationFactory.inFromBottomAnimation(500, null));
		}
		// A full-height panel resizes the window for the keyboard and keeps it hidden; a partial
		// panel pans and leaves the keyboard state unchanged.
		if (height == LinearLayout.LayoutParams.MATCH_PARENT) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		}

		mLlScriptOutput.setVisibility(View.VISIBLE);

	}

	/**
	 * Slides the panel out only if it was visible. The soft input mode is reset to resize on every
	 * call, visible or not.
	 */
	void hideJSPanel(boolean resizeLmc) {
		if (mLlScriptOutput.getVisibility() == View.VISIBLE) {
			mLlScriptOutput.setAnimation(null);
			if (resizeLmc) {
				mLlScriptOutput.setAnimation(AnimationFactory.outToBottomAnimation(500, null));
			}
			mLlScriptOutput.setVisibility(View.GONE);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * Object exposed to the summary web views. Its JavaScript methods run on a WebView background
	 * thread, so each one only packs its arguments into a Message and posts it to a handler
	 * instead of touching views.
	 */
	private class HtmlSummaryJsInterface extends WebviewJsInterface {

		/**
		 * Unpacks the table name and key and opens the record detail.
		 */
		private MdcHandler handlerShowDetail = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				String strTableName = msg.getData().getString("tabname");
				String strKey = msg.getData().getString("key");
				showDetail(strTableName, strKey);
			}
		};

		/**
		 * Reads the idd from arg1 and asks the user to confirm the move.
		 */
		private MdcHandler handlerConfirmGoToQuestion = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				int iddQuestionIdentifier = msg.arg1;
				confirmMoveToQuestion(iddQuestionIdentifier);
			}
		};

		public HtmlSummaryJsInterface() {
		}

		@JavascriptInterface
		public void showRecordDetail(String strTableName, String strKey) {
			// The table name and key travel in the message's data bundle.
			Bundle bundle = new Bundle();
			bundle.putSerializable("tabname", strTableName);
			bundle.putSerializable("key", strKey);

			Message msg = Message.obtain();
			msg.setData(bundle);
			handlerShowDetail.sendMessage(msg);
		}

		@JavascriptInterface
		public void goToQuestion(int iddQuestionIdentifier) {
			// The idd travels in arg1, so no bundle is needed.
			Message msg = Message.obtain();
			msg.arg1 = iddQuestionIdentifier;
			handlerConfirmGoToQuestion.sendMessage(msg);
		}


		/**
		 * Name under which the object is visible to page scripts, as passed to
		 * addJavascriptInterface in init.
		 */
		@Override
		public String getJsInterfaceNameSpace() {
			return "htmlsummary";
		}
	}

	private void startBeaconIfNeeded(){
	}

	private void stopBeaconIfNeeded(){
	}

	/**
	 * Shows the single-form dialog only while the window has focus; otherwise the call does
	 * nothing. Positive, negative and neutral buttons report 1, 2 and 3 to
	 * dismissSingleFormDialog.
	 */
	public void showSingleFormAsDialog(int idq, String title, String desc){

		if(hasWindowFocus()){
			closeFabDrawerKeyboard();
			mDlgMdcApp = new DlgMdcApp(this);
			mDlgMdcApp.show(idq, title, desc, new DialogCallback() {
				@Override
				public void onPositiveButton(String value) {
					dismissSingleFormDialog(idq, 1);
				}

				@Override
				public void onNegativeButton() {
					dismissSingleFormDialog(idq, 2);
				}

				@Override
				public void onNeutralButton() {
					dismissSingleFormDialog(idq, 3);
				}
			});
		}

	}

    /**
     * Returns null when no single-form dialog is showing.
     */
    DlgMdcApp getCurrentSingleFormDialog(){
		return mDlgMdcApp;
	}

	/**
	 * Reports the chosen button to the controller first, then forgets the dialog.
	 */
	private void dismissSingleFormDialog(int idq, int resultButton){
		closeFabDrawerKeyboard();
		mFrmMdcAppController.exitFromShowSingleFormAsDialog(idq, resultButton);
		mDlgMdcApp = null;
	}

}
