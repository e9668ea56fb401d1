/*
 * Renders a question as a scripted HTML page inside a WebView driven by a JSEvaluator.
 * onAddComponents inflates the fixed layout, adds a hidden WebView and calls initWebView.
 * initWebView registers the JSM bridge objects and reads the app and question library lists from
 * JSON. It then downloads any question library whose stored timestamp is missing or older, and
 * afterwards builds and loads the page. getHtmlData assembles that page from the question's stored
 * HTML, head, CSS and script parts, library tags, static type definitions and generated q_html*
 * wrapper functions. onExit, messageCallback and fireHtmlPanelEvent call those wrappers by name
 * through jsEvaluator, so initWebView must have run first.
 */
package com.belsaro.mdc.android.gui.panel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSEvaluator;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMBeacon;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMCache;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMConfig;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMDataCollection;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMExternalDb;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMIoT;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMLocation;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMLog;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSecurity;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMSystem;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMTabGen;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMUi;
import com.belsaro.mdc.android.advancedfeatures.script.js.JSMUtil;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSBeacon;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSForm;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValue;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExt;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSFormValueExtra;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIoTMessage;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGen;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGenAcq;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSTabGenFirstSegment;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.MdcScript;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionExt;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.util.FinishCallback;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

/**
 * The panel keeps no answer of its own: the answer, extended answer and summary getters all return
 * empty values, and validation always passes.
 */
public class PanelQuestionAnswerHtml extends PanelQuestion implements View.OnClickListener  {

	/**
	 * Delay in milliseconds before the injected page script resets a failed image's src to fetch
	 * it again; it is written into the page as mImageReloadTimeout.
	 */
	private final static int RETRY_RELOAD_IMAGE_MS = 5000;
	/**
	 * Only its length is used: times 3 gives the 12-space indent for generated functions and user
	 * scripts, times 2 gives the 8-space indent for user HTML and CSS.
	 */
	private final static String INDENT_SPACES = "    ";

	/**
	 * Single-slot counter shared by the download listener: element 0 holds how many downloads have
	 * finished in the current batch, and it is cleared and reset to 0 before each batch starts.
	 */
	private final Vector<Integer> mResourceIdx = new Vector<Integer>();

	/**
	 * Question-level libraries parsed from the question's panel JSON, downloaded into the question
	 * folder and linked by bare filename; they must be set before downloadLibIfNecessary and
	 * getUserLibsContent read them.
	 */
	private IncludedLibFile[] mQuestionlibFiles = null;
  	private IncludedLibFile[] mApplibFiles = null;

	/**
	 * Created in initWebView; onExit, messageCallback and fireHtmlPanelEvent dereference it
	 * without a check.
	 */
	private JSEvaluator jsEvaluator = null;

	/**
	 * Passed unchanged to every JSM bridge object built in initWebView.
	 */
	private JSMEventListener jsmEventListener = null;
  	
  	protected LinearLayout panelContent = null;
	protected LinearLayout llWebViewContent = null;
  	protected WebView webViewContent = null;

	/**
	 * Only stores the listener; views and the WebView are built later, in onAddComponents.
	 */
	public PanelQuestionAnswerHtml(FrmMdcApp frmMdcApp, LayoutInflater inflater, Question currentQuestion, JSMEventListener jsmEventListener) {
		super(frmMdcApp, inflater, currentQuestion);
		this.jsmEventListener = jsmEventListener;
	}
	
	@SuppressLint("JavascriptInterface")
	@Override 	
	public PanelQuestionComponent onAddComponents() {

		// It always requires a "fixed" panel, so we inflate it
		panelContent = (LinearLayout) mInflater.inflate(R.layout.panel_question_html, null);
		// The WebView is added into this container in code rather than declared in the layout.
		llWebViewContent = (LinearLayout) panelContent.findViewById(R.id.llWebViewContent);
		
		// Create layoutparams to attach view
		webViewContent = new WebView(mFrmMdcApp);
		// Stays invisible until the evaluator's ready callback sends a message to the handler
		// built in initWebView, which sets it visible.
		webViewContent.setVisibility(View.INVISIBLE);
		// Fills the container in both directions.
		llWebViewContent.addView(webViewContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Init webview debugging on KITKAT device for debuggable builds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (mFrmMdcApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			WebView.setWebContentsDebuggingEnabled(true);
		
		// Needs webViewContent to exist, so it must follow the creation above; it may also start
		// downloads and request the page load.
		initWebView();

		// Reads views from panelContent, so the layout must already be inflated.
		setNavBar();

		// new PanelQuestionComponent whose component does not reside within a scroller.
		PanelQuestionComponent panelQuestionComponent = new PanelQuestionComponent(null, false, false);
		// The inflated layout, holding both the WebView container and the navigation bar, is
		// handed over as the panel's fixed content.
		panelQuestionComponent.setFixedPanelConent(panelContent, false, true);
		return panelQuestionComponent;
	}

    @Override
    public void onRemoved() {
		// Adds no cleanup of its own to the base behaviour.
		super.onRemoved();
	}

	@Override
	public Vector<AnswerExt> getCurrentAnswerExtValue(String answer) {
		// Returns an empty vector for any input, since the HTML panel records no extended answers
		// here.
		return new Vector<AnswerExt>();
	}

	@Override
	public String getCurrentAnswerValue() {
		// Empty string for every call; the page stores nothing through this path.
		return "";
	}

	@Override
	public Vector<AppDataCollectionSummary.SummaryRow> getCurrentAnswerSummaryValue() {
			// No summary rows are produced for this question type.
			return new Vector<AppDataCollectionSummary.SummaryRow>();
	}

	@Override
	public void onActivityConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Returns false for every activity result, so none is consumed by this panel.
	 */
	@Override
	public boolean setDataFromActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	} 

	@Override 	
	public boolean onValidate() {
		// Returns true whatever the page state is.
		return true;
	}

	@Override
	public void onExit(boolean validate, boolean save) {
		// When save is true the method returns at once, so the exit script runs only on exits that
		// do not save.
		if(save)
			return;
		int currentQuestionIdd = mCurrentQuestion.getIdd();
		String jsFunctionName = null;
		// For question idd 42 this gives q_htmlexit_42, the same name getHtmlData generates for
		// the exit script.
		jsFunctionName = "q_htmlexit_"+currentQuestionIdd;
		// Arguments are passed as strings, for example "42" and "true", matching the generated
		// signature (currentIdd, back).
		String fnArray[] = {String.valueOf(currentQuestionIdd),String.valueOf(validate)};
		// getHtmlData generates this function from the same loader script, so the call is skipped
		// when the loader has no exit script.
		if(AppDataCollectionScript.getInstance().getScriptLoader().getQuestionHtmlExitScript(
				currentQuestionIdd)!=null){
			// A null callback is passed, so any value the function returns is ignored.
			jsEvaluator.callFunction(jsFunctionName,null, fnArray);
		}
		Logger.d("JS PanelQuestionHtml Call: htmlExit");
	}

	public WebView getWebView(){
		return webViewContent;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Calls q_htmlmessagecallback_<idd> with currentIdd, idRef and btnSelected as strings,
	 * matching the generated (currentIdd,idRef,buttonClick) signature. When no script exists it
	 * answers onReturn(1, false) itself, mirroring the "return 1" that getHtmlData appends.
	 * jsReturnCallBack is used on both paths, so callers must pass one.
	 */
	public void messageCallback(int currentIdd, int idRef, int btnSelected,  JSReturnCallBack jsReturnCallBack){
		String jsFunctionName = null;
		jsFunctionName = "q_htmlmessagecallback_"+currentIdd;
		String fnArray[] = {String.valueOf(currentIdd),String.valueOf(idRef),String.valueOf(btnSelected)};
		if(AppDataCollectionScript
				.getInstance()
				.getScriptLoader()
				.getQuestionHtmlMessageCallbackScript(currentIdd) != null 
				)
		{
			jsEvaluator.callFunction(jsFunctionName,jsReturnCallBack, fnArray);
		}
		else
			jsReturnCallBack.onReturn(1, false);
		Logger.d("JS PanelQuestionHtml Call: messageCallback");
	}
	
	/**
	 * Same pattern as messageCallback, targeting q_htmlpanelevent_<idd>. param is first passed
	 * through JSUtils.escapeJsonParameter before it becomes a call argument. Without a panel event
	 * script the callback receives onReturn(1, false) directly.
	 */
	public void fireHtmlPanelEvent(int currentIdd, String param,  JSReturnCallBack jsReturnCallBack){
		String jsFunctionName = null;
		jsFunctionName = "q_htmlpanelevent_"+currentIdd;
		String fnArray[] = {String.valueOf(currentIdd),JSUtils.escapeJsonParameter(param)};
		if(AppDataCollectionScript
				.getInstance()
				.getScriptLoader()
				.getQuestionHtmlPanelEventScript(currentIdd) != null 
				)
		{
			jsEvaluator.callFunction(jsFunctionName,jsReturnCallBack, fnArray);
		}
		else
			jsReturnCallBack.onReturn(1, false);
		Logger.d("JS PanelQuestionHtml Call: fireHtmlPanelEvent");
	}

	/**
	 * Prefixes the first line and every line after a newline with the blanks built by
	 * StringUtils.getStringOf. For example "a\nb" with 2 gives "  a\n  b". A trailing newline
	 * leaves a final line made only of blanks.
	 */
	protected final String indent(String content, int space) {
		String indentString = StringUtils.getStringOf(' ', space);
		return indentString+content.replace("\n", "\n"+indentString);
	}

	/**
	 * Parses the questionnaire's app library JSON into an array. It starts from an empty array and
	 * keeps it when there is no questionnaire extension or when parsing throws; the exception is
	 * only logged. Gson can yield null for empty input, which is why getUserLibsContent checks for
	 * null.
	 */
	protected IncludedLibFile[] getAppIncludeLibFiles(){
		String libFiles = "";
		IncludedLibFile[] result = new IncludedLibFile[0];
		try{
			QuestionnaireExt questionnaireExt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
			if(questionnaireExt != null){
				libFiles = questionnaireExt.getAppJSLibs();
				Gson gson = new Gson();
				result = gson.fromJson(libFiles, IncludedLibFile[].class);
			}
			Logger.d("PanelHTML libFiles: "+libFiles);
		}
		catch(Exception e){
			Logger.e(e);
		}
		return result;
	}

	/**
	 * Same flow as getAppIncludeLibFiles, but it reads the question extension record and its panel
	 * library JSON.
	 */
	protected IncludedLibFile[] getQuestionIncludeLibFiles(){
		String libFiles = "";
		IncludedLibFile[] result = new IncludedLibFile[0];
		try{
			// Reads the record with last argument 1, while getHtmlData reads the same question's
			// record with 0.
			QuestionExt questionExt = AppDb.getInstance().getDAOFactory().getDAOQuestionExt().getRecord(mCurrentQuestion.getIdd(), mCurrentQuestion.getIdq(), 1);
			if(questionExt != null) {
				libFiles = questionExt.getPanelJSLibs();
				Gson gson = new Gson();
				result = gson.fromJson(libFiles, IncludedLibFile[].class);
			}

			Logger.d("PanelHTML libFiles: "+libFiles);
		}
		catch(Exception e){
			Logger.e(e);
		}
		return result;
	}

	/**
	 * Shows the navigation bar only when the question asks for it, and wires both buttons to the
	 * WebView's history.
	 */
	private void setNavBar(){
		LinearLayout navBar = (LinearLayout) panelContent.findViewById(R.id.pnlNavBar);

		if(mCurrentQuestion.isHtmlShowNavigationBar()){

			navBar.setVisibility(View.VISIBLE);

			ImageButton btnPrev = (ImageButton)navBar.findViewById(R.id.btnPrev);
			btnPrev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back and forward are no-ops at either end of the history, because canGoBack
					// and canGoForward are checked first.
					if(webViewContent.canGoBack())
						webViewContent.goBack();
				}
			});

			ImageButton btnNext = (ImageButton)navBar.findViewById(R.id.btnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(webViewContent.canGoForward())
						webViewContent.goForward();
				}
			});

		}

	}

	private File getMdcGlobalLibFolder(){
		File folder = new File(AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME +"/appsdata");
		if (!folder.exists()){
			folder.mkdirs();
		}
		return folder;
	}

	private String getAppLibFolderName(){
		return String.valueOf(mCurrentQuestion.getIdq());
	}

	/**
	 * Absolute <root>/appsdata/<idq>, created on demand; it is used only to check whether app
	 * library files exist.
	 */
	private String getAppLibFolderPath(){
		String absPath = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME+"/appsdata/"+mCurrentQuestion.getIdq();
		File folder = new File(absPath);
		if (!folder.exists()){
			folder.mkdirs();
		}
		return absPath;
	}

	/**
	 * Absolute <root>/appsdata/<idq>_<idd>, created on demand. It is the page's base URL and the
	 * place where question libraries and their .ts files live. For idq 7 and idd 42 it is
	 * appsdata/7_42, so ../x.css resolves into appsdata and ../7/x.css into the app folder.
	 */
	private String getQuestionLibFolderPath(){
		String absPath = AppGlobalConstant.PRIVATE_ROOT_DOWNLOAD_FOLDER_NAME+"/appsdata/"+mCurrentQuestion.getIdq()+"_"+mCurrentQuestion.getIdd();
		File folder = new File(absPath);
		if (!folder.exists()){
			folder.mkdirs();
		}
		return absPath;
	}

	/**
	 * Returns the long on the first line of the file. The result is 0 when the file is missing,
	 * when reading throws, or when the text does not convert, because convertStringToLong is given
	 * the default 0L. downloadLibIfNecessary treats 0 as never downloaded.
	 */
	private long getTsFromDateFile(String dateFile){
		File file = new File(dateFile);
		long ret = 0;
		if(file.exists()) {
			try {
				BufferedReader buf = new BufferedReader(new FileReader(file));
				ret = NumberUtils.convertStringToLong(buf.readLine(), 0L);
				buf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Overwrites the file, since append is false, with the timestamp and a newline. A write
	 * failure is only printed, so the next load sees no timestamp and downloads the file again.
	 */
	private void setTsToDateFile(String dateFile, long tsFile){
		File file = new File(dateFile);
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(file,false));
			buf.write(String.valueOf(tsFile)+"\n");
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads stale question libraries one at a time and then reports the outcome once through
	 * callbackFinish. If nothing is stale, or there are no question libraries, it reports true at
	 * once.
	 */
	private void downloadLibIfNecessary(final FinishCallback callbackFinish){

		try {
			if (mQuestionlibFiles != null && mQuestionlibFiles.length>0){
				final Vector<IncludedLibFile> downloadFileList = new Vector<IncludedLibFile>();

				// Builds the list of files that need a download before any network work starts, so
				// totalCount is fixed for the whole chain.
				for (IncludedLibFile questionLibIncluded: mQuestionlibFiles) {
					//Download the file when no timestamp is stored for it or when its timestamp is newer than the stored one
					long tsFile = getTsFromDateFile(getQuestionLibFolderPath()+"/"+questionLibIncluded.getFilename()+".ts");
					// Example: stored 0 or no file means download; stored 1000 with library
					// date_ts 1200 means download; stored 1200 with 1200 means skip.
					if (tsFile <= 0 || questionLibIncluded.getDate_ts()>tsFile) {
						downloadFileList.add(questionLibIncluded);
					}

				}

				final int totalCount = downloadFileList.size();
				if ( totalCount > 0){
					// One waiting dialog covers the whole chain; it is dismissed on the last
					// success or on the first failure.
					ProgressDialog.showWaitingDialogMessage(mFrmMdcApp, 200, mFrmMdcApp.getResources().getString(R.string.msgJSDownloadingResources));

					mResourceIdx.clear();
					// The counter is reset here because the listener below reads and updates it
					// across asynchronous callbacks.
					mResourceIdx.add(0,0); //insert at the beginning of the array
					AppResources.Callback listener = new AppResources.Callback() {
						@Override
						public void onFinish(boolean resultSuccess, Uri uri, Object obj) {
							// The counter goes up on every finish, success or not. With three
							// files: finish one gives 1, so index 1 starts; finish two gives 2, so
							// index 2 starts; finish three gives 3, so the chain ends with
							// success.
							int actualCount = mResourceIdx.get(0)+1;
							mResourceIdx.set(0,actualCount);
							if (resultSuccess){
								//Download succeed
								try {
									IncludedLibFile fileDownloaded = (IncludedLibFile)obj;
									String tsFile = getQuestionLibFolderPath()+"/"+fileDownloaded.getFilename()+".ts";
									// The timestamp is written only after a successful download,
									// so a file that failed is tried again on the next load.
									setTsToDateFile(tsFile, fileDownloaded.getDate_ts());
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(actualCount < totalCount){
									//Download other files
									IncludedLibFile fileToDownload = downloadFileList.get(actualCount);
									// listener(this) reuses this same callback, which is what
									// chains the downloads one after another instead of running
									// them in parallel.
									AppResources.with(mFrmMdcApp).loadDefault(fileToDownload.getSource()).forceDownload(true).tag(fileToDownload).listener(this).getResource();
								}
								else{
									//All resources downloaded successfully
									ProgressDialog.dismissWaitingDialog();
									callbackFinish.onFinish(true);
								}
							}
							else{
								// The first failure ends the chain. Later files are not attempted,
								// and timestamps already written for earlier successes stay in
								// place.
								ProgressDialog.dismissWaitingDialog();
								//Resource not downloaded: stop downloading and report the failure
								callbackFinish.onFinish(false);
							}
						}
					};

					IncludedLibFile fileToDownload = downloadFileList.get(0);
					// Starts the chain at index 0; every later download is started from inside the
					// listener.
					AppResources.with(mFrmMdcApp).loadDefault(fileToDownload.getSource()).forceDownload(true).tag(fileToDownload).listener(listener).getResource();
				}
				else{
					callbackFinish.onFinish(true);
				}

			}
			else{
				callbackFinish.onFinish(true);
			}
		} catch (Exception e) {
			// An exception here is only logged, and callbackFinish is not called, so
			// setHtmlContent is not reached from this path.
			Logger.e(e);
		}

	}

	/**
	 * Builds the bridge between page script and app, loads the library lists, and starts the
	 * download-then-render sequence. The page load may happen before this method returns, when
	 * nothing needs downloading, or later from the download listener.
	 */
	public final void initWebView() {
		long timeStart = System.currentTimeMillis();
		try {

			// Ignores the message contents; any message makes the WebView visible.
			final MdcHandler msgHandler = new MdcHandler() {

				@Override
				public void handleMessage(Message msg) {
					webViewContent.setVisibility(View.VISIBLE);
				}
			};

			webViewContent.setHorizontalScrollBarEnabled(false);
			webViewContent.setVerticalScrollBarEnabled(false);
			// Hardware layer on KitKat and later, software layer on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				webViewContent.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
			else{
				webViewContent.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}

			// Every bridge object gets the same activity and event listener, so events from any of
			// them reach the listener passed to the constructor.
			JSMDataCollection jsmObjDataCollection = new JSMDataCollection(mFrmMdcApp,jsmEventListener);

			JSMLog jsmObjLog = new JSMLog(mFrmMdcApp, jsmEventListener);

			JSMUi jsmObjUi = new JSMUi(mFrmMdcApp, jsmEventListener);

			JSMTabGen jsmObjTabGen = new JSMTabGen(mFrmMdcApp, jsmEventListener);

			JSMCache jsmObjCache = new JSMCache(mFrmMdcApp, jsmEventListener);

			JSMSystem jsmObjSystem = new JSMSystem(mFrmMdcApp, jsmEventListener);

			JSMIoT jsmObjIoT = new JSMIoT(mFrmMdcApp, jsmEventListener);

			JSMUtil jsmObjUtil = new JSMUtil(mFrmMdcApp, jsmEventListener);

            JSMLocation jsmObjLocation = new JSMLocation(mFrmMdcApp, jsmEventListener);

			JSMConfig jsmObjConfig = new JSMConfig(mFrmMdcApp, jsmEventListener);

			JSMExternalDb jsmObjExternalDb = new JSMExternalDb(mFrmMdcApp, jsmEventListener);

			JSMSecurity jsmObjSecurity = new JSMSecurity(mFrmMdcApp, jsmEventListener);

			JSMBeacon jsmObjBeacon = new JSMBeacon(mFrmMdcApp, jsmEventListener);

			// Always false here; it is logged and passed to JSEvaluator.
			boolean usingCache = false;

			Logger.d("UsingCache: "+usingCache);

			// Show the webview once the evaluator signals it is ready
			jsEvaluator = new JSEvaluator(mFrmMdcApp, webViewContent, usingCache, () -> msgHandler.sendEmptyMessage(0));

			// Each object is registered under its class's getName(). Registration happens before
			// setHtmlContent loads the page further down this method.
			jsEvaluator.addJavascriptInterface(jsmObjDataCollection, JSMDataCollection.getName());
			jsEvaluator.addJavascriptInterface(jsmObjLog, JSMLog.getName());
			jsEvaluator.addJavascriptInterface(jsmObjUi, JSMUi.getName());
			jsEvaluator.addJavascriptInterface(jsmObjTabGen, JSMTabGen.getName());
			jsEvaluator.addJavascriptInterface(jsmObjCache, JSMCache.getName());
			jsEvaluator.addJavascriptInterface(jsmObjSystem, JSMSystem.getName());
			jsEvaluator.addJavascriptInterface(jsmObjIoT, JSMIoT.getName());
			jsEvaluator.addJavascriptInterface(jsmObjUtil, JSMUtil.getName());
            jsEvaluator.addJavascriptInterface(jsmObjLocation, JSMLocation.getName());
			jsEvaluator.addJavascriptInterface(jsmObjConfig, JSMConfig.getName());
			jsEvaluator.addJavascriptInterface(jsmObjExternalDb, JSMExternalDb.getName());
			jsEvaluator.addJavascriptInterface(jsmObjSecurity, JSMSecurity.getName());
			jsEvaluator.addJavascriptInterface(jsmObjBeacon, JSMBeacon.getName());

			//check if there are resources to download and download them if necessary
			mApplibFiles = getAppIncludeLibFiles();
			mQuestionlibFiles = getQuestionIncludeLibFiles();

			downloadLibIfNecessary(new FinishCallback() {
				@Override
				public void onFinish(boolean success) {
					//whether the download succeeded or not, render the html anyway
					setHtmlContent();
					if(!success){
						// The error dialog is shown after the page load has been requested.
						JSUtils.showJSDownloadResourcesErrorDialog(mFrmMdcApp);
					}
				}
			});

		} catch (Exception e) {
			Logger.e(e);
		}
		// Measures only the synchronous part; downloads that are still running are not included.
		Logger.d(PanelQuestionAnswerHtml.class.getSimpleName()+".initWebView timespent:" + (System.currentTimeMillis() - timeStart));
	}

	/**
	 * Makes html and the template body fill the view with no margin or padding; !important lets
	 * these rules win over user CSS placed earlier in the same style block.
	 */
	protected String getMainStyleSheet(){
		StringBuffer css = new StringBuffer();

		css.append("        html {\n");
		css.append("            height: 100% !important;\n");
		css.append("            width: 100% !important;\n");
		css.append("        }\n");
		css.append("\n");

		css.append("        .MDC_template_body {\n");
		css.append("            margin: 0 !important;\n");
		css.append("            padding: 0 !important;\n");
		css.append("            height: 100% !important;\n");
		css.append("            width: 100% !important;\n");
		css.append("        }\n");
		css.append("\n");

		return css.toString();
	}

	/**
	 * Returns the user HTML with one newline appended.
	 */
	protected String getUserContent(String userContent){

		StringBuffer content = new StringBuffer();

		userContent += "\n";
		content.append(userContent);
		
		return content.toString();

	}

	/**
	 * Emits link and script tags in a fixed order: all CSS first (global, app, form), then all JS
	 * in the same order. Filenames are lowercased both for the tag and for the existence check. A
	 * file that is missing on disk still gets its tag, followed by an HTML comment marking it as
	 * not downloaded.
	 */
	private String getUserLibsContent() {

		StringBuilder builder = new StringBuilder();

		IncludedLibFile[] globalLibFiles = null;
		// Global libraries come from the global script's custom1 JSON. A blank value, or a value
		// that fails to parse, leaves the list null and skips both global sections.
		MdcScript mdcGlobalScript = AppDataCollectionScript.getInstance()
				.getScriptLoader().getMdcGlobalScript();
		if(mdcGlobalScript!=null){
			String globalLibFilesString=StringUtils.trim(mdcGlobalScript.getCustom1());
			if(!globalLibFilesString.isEmpty())
				try{
					Gson gson = new Gson();
					globalLibFiles = gson.fromJson(globalLibFilesString, IncludedLibFile[].class);
				}catch(final Exception e){
					Logger.e(e);
				}
		}

		// These calls create their folders as a side effect, so the paths exist even before any
		// download.
		String absLibPathQuestion = getQuestionLibFolderPath();
		String relLibPathApp = getAppLibFolderName();
		String absLibPathApp = getAppLibFolderPath();
		String absLibPathGlobal = getMdcGlobalLibFolder().getAbsolutePath();


		if(globalLibFiles!=null){
			builder.append("<!-- Global css -->\n");
			for (IncludedLibFile libFile : globalLibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css"))
				{
					String linkURI = absLibPathGlobal+"/"+filename;
					// "../" is resolved against the question folder base URL, so the link points
					// into the global appsdata folder.
					builder.append("<link href=\""+ "../" +filename + "\" rel=\"stylesheet\" type=\"text/css\"/> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}

		if(mApplibFiles!=null){
			builder.append("<!-- App css -->\n");
			for (IncludedLibFile libFile : mApplibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css"))
				{
					String linkURI = absLibPathApp+"/"+filename;
					builder.append("<link href=\""+ "../" +relLibPathApp+"/"+filename + "\" rel=\"stylesheet\" type=\"text/css\"/> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}

		if(mQuestionlibFiles!=null){
			builder.append("<!-- Form css -->\n");
			for (IncludedLibFile libFile : mQuestionlibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".css"))
				{
					String linkURI = absLibPathQuestion+"/"+filename;
					// A bare filename resolves directly inside the question folder, because that
					// folder is the page's base URL.
					builder.append("<link href=\""+ filename +"\" rel=\"stylesheet\" type=\"text/css\"/> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}

		if(globalLibFiles!=null){
			builder.append("<!-- Global js -->\n");
			for (IncludedLibFile libFile : globalLibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				// Global JS is included only when the library is flagged for app HTML forms;
				// global CSS carries no such check.
				if(filename.endsWith(".js") && libFile.isIncludeinapphtmlform())
				{
					String linkURI = absLibPathGlobal+"/"+filename;
					builder.append("<script src=\""+ "../" +filename + "\" type=\"text/javascript\"></script> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}

		if(mApplibFiles!=null){
			builder.append("<!-- App js -->\n");
			for (IncludedLibFile libFile : mApplibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".js"))
				{
					String linkURI = absLibPathApp+"/"+filename;
					builder.append("<script src=\""+ "../" +relLibPathApp+"/"+filename + "\" type=\"text/javascript\"></script> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}
		
		if(mQuestionlibFiles!=null){
			builder.append("<!-- Form js -->\n");
			for (IncludedLibFile libFile : mQuestionlibFiles) {
				String filename = libFile.getFilename().toLowerCase();
				if(filename.endsWith(".js"))
				{
					String linkURI = absLibPathQuestion+"/"+filename;
					builder.append("<script src=\""+ filename +"\" type=\"text/javascript\"></script> "+(new File(linkURI).exists()?"":" <!-- file not downloaded -->")+"\n");
				}
			}
			builder.append("\n");
		}

		return builder.toString();
	}

	/**
	 * Concatenates the script of each model type in a fixed order, then the lookup separator
	 * constants, all wrapped in section banner comments. The result is placed in the head before
	 * any user or generated script, so those scripts can rely on these definitions.
	 */
	private String getStaticScript() {
		StringBuffer b = new StringBuffer();

		b.append("/*" + "\n");
		b.append(" *  -------------- OBJECT TYPE DEFINITION --------------   " + "\n");
		b.append(" */" + "\n");
		b.append("\n");

		b.append(new JSForm().getScript());
		b.append(new JSTabGenAcq().getScript());
		b.append(new JSFormValue().getScript());
		b.append(new JSFormValueExt().getScript());
		b.append(new JSFormValueExtra().getScript());
		b.append(new JSTabGen().getScript());
		b.append(new JSTabGenFirstSegment().getScript());
		b.append(new JSIoTMessage().getScript());
		b.append(new JSBeacon().getScript());

		b.append("/*" + "\n");
		b.append(" *  -------- END - OBJECT TYPE DEFINITION - END --------  " + "\n");
		b.append(" */" + "\n");
		b.append("\n");
		b.append("/*" + "\n");
		b.append(" *  --------------------- CONSTANTS --------------------  " + "\n");
		b.append(" */" + "\n");
		b.append("\n");
		// The separator values are emitted verbatim as JavaScript const declarations.
		b.append("const LOOKUP_KEY_FIELD_VALUE_SEPARATOR='||';" + "\n");
		b.append("const LOOKUP_APP_SEPARATOR='<<>>';" + "\n");
		b.append("const LOOKUP_RECORD_SEPARATOR='/^0^/';" + "\n");
		b.append("const LOOKUP_RECORD_KEY_START='/^TGK=';" + "\n");
		b.append("const LOOKUP_RECORD_KEY_END='TGK^/';" + "\n");
		b.append("\n");
		b.append("/*" + "\n");
		b.append(" *  ------------------ END - CONSTANTS  ---------------- " + "\n");
		b.append(" */");
		return b.toString();
	}
	
	/**
	 * Builds the full page as text. The head holds asset links, library tags, user head content,
	 * static types, generated wrappers, user script, image retry helpers, the DOMContentLoaded
	 * renderer, the noscript template and styles. The body is left empty and is filled by script
	 * at load time.
	 */
	private StringBuffer getHtmlData(){
		String HTML_TAG = "";
        String CSS_TAG = "";
        String SCRIPT_TAG = "";
        String SCRIPT_DOC_READY_TAG = "";
        String HTML_HEAD_TAG = "";
        
       	try{
    	    //Load mdc tags
        	QuestionExt questionExt = AppDb.getInstance().getDAOFactory().getDAOQuestionExt().getRecord(mCurrentQuestion.getIdd(), mCurrentQuestion.getIdq(), 0);
			HTML_TAG = questionExt.getPanelHtmlContent();
			CSS_TAG = questionExt.getPanelCSSContent();
			SCRIPT_TAG = questionExt.getPanelScriptContent();
			SCRIPT_DOC_READY_TAG = questionExt.getPanelScriptDocumentReadyContent();
			HTML_HEAD_TAG = questionExt.getPanelHtmlHeadContent();
       	}
		catch(Exception e){
			Logger.e(e);
		}

       	//Build html
       	StringBuilder builder = new StringBuilder();
		AppDataCollectionScript appDataCollectionScript = AppDataCollectionScript.getInstance();
		MdcScript messageCallbackScript = appDataCollectionScript.getScriptLoader().getQuestionHtmlMessageCallbackScript(mCurrentQuestion.getIdd());
		// A missing script and an all-blank script both trim to empty and skip the wrapper.
		String messageCallback = StringUtils.trim(messageCallbackScript!=null?messageCallbackScript.getScript():"");
		if(!messageCallback.isEmpty()){
			// For idd 42 this produces function
			// q_htmlmessagecallback_42(currentIdd,idRef,buttonClick) { with the user body indented
			// 12 spaces, then return 1; and }.
			builder.append("\n"+"function q_htmlmessagecallback_"+mCurrentQuestion.getIdd()+"(currentIdd,idRef,buttonClick) {");
			builder.append("\n"+indent(messageCallback, INDENT_SPACES.length() * 3));
			// return 1 is appended after the user body, so the function yields 1 when the body
			// finishes without returning earlier.
			builder.append("\n"+INDENT_SPACES+"return 1;");
			builder.append("\n}");
			builder.append("\n\n  ");
		}

		MdcScript panelEventScript = appDataCollectionScript.getScriptLoader().getQuestionHtmlPanelEventScript(mCurrentQuestion.getIdd());
		String panelEvent = StringUtils.trim(panelEventScript!=null?panelEventScript.getScript():"");
		if(!panelEvent.isEmpty()){
			builder.append("\n"+"function q_htmlpanelevent_"+mCurrentQuestion.getIdd()+"(currentIdd,param) {");
			builder.append("\n"+indent(panelEvent, INDENT_SPACES.length() * 3));
			builder.append("\n"+INDENT_SPACES+"return 1;");
			builder.append("\n}");
			builder.append("\n\n  ");
		}

		MdcScript htmlExitScript = appDataCollectionScript.getScriptLoader().getQuestionHtmlExitScript(mCurrentQuestion.getIdd());
		String htmlExit = StringUtils.trim(htmlExitScript!=null?htmlExitScript.getScript():"");
		if(!htmlExit.isEmpty()){
			builder.append("\n"+"function q_htmlexit_"+mCurrentQuestion.getIdd()+"(currentIdd, back) {");
			builder.append("\n" + indent(htmlExit, INDENT_SPACES.length() * 3));
			builder.append("\n" + INDENT_SPACES + "return 1;");
			builder.append("\n}");
			builder.append("\n\n  ");
		}

		//-------------------------------------------------------------------------------

		StringBuffer document = new StringBuffer();
		
		document.append("<!DOCTYPE html>"+"\n");
		
		document.append("<html>"+"\n");
			
		document.append("    <head>"+"\n");
		document.append("    <title></title>"+"\n");
		document.append("\n");
		
		// ------------- Predefined content --------------- //
		
		document.append("    <link href=\"file:///android_asset/mdcscript/panelhtml.css\" rel=\"stylesheet\" type=\"text/css\"/>"+"\n");
		document.append("    <script src=\"file:///android_asset/mdcscript/ejs.min.js\" type=\"text/javascript\"></script>"+"\n");
		document.append("\n");
		// ------------- User predefined head content --------------- //
		
		document.append(indent(getUserLibsContent(), 4)+"\n");

		// ------------- User content --------------- //

		document.append(indent(HTML_HEAD_TAG, 4)+"\n");
		
		// ------------- Predefined content --------------- //
		// JS static 

		document.append("    <script>"+"\n");
		// Static types and constants come before the generated wrappers and the user script, which
		// may refer to them.
		document.append(indent(getStaticScript(), 8)+"\n");
		document.append("    </script>"+"\n");
		document.append("\n");		

		// ------------- Predefined content --------------- //
		// JS process

		if(builder.length()>0){
			document.append("    <script>"+"\n");
			document.append(indent(builder.toString(), 8)+"\n");
			document.append("    </script>"+"\n");
			document.append("\n");
		}
		
		// ------------- User content --------------- //
		
		if(SCRIPT_TAG.length()>0){
			document.append("    <script>"+"\n");
			document.append(indent(SCRIPT_TAG, INDENT_SPACES.length() * 3)+"\n");
			document.append("    </script>"+"\n");
			document.append("\n");
		}
		
		// ------------- Predefined content --------------- //

		document.append("    <script>"+"\n");
		// Injects the Java retry delay into the page.
		document.append("        var mImageReloadTimeout = "+RETRY_RELOAD_IMAGE_MS+";"+"\n");
		document.append("\n");		
		// On an image's first error it tags the image with a random token in data-spinner, hides
		// it with mdc-hidden, and inserts a spinner carrying the same token in data-error. Every
		// error, first or not, schedules a reload after mImageReloadTimeout, so a failing image
		// keeps retrying.
		document.append("        function internalImageError(img){"+"\n");
		document.append("           if(!img.dataset.spinner){"+"\n");
		document.append("               img.dataset.spinner = Math.random().toString(36).substring(7);"+"\n");
		document.append("               img.className += \" mdc-hidden\";"+"\n");
		document.append("               var spinner = document.createElement(\"div\");"+"\n");
		document.append("               spinner.className = \"mdc-spinner\";"+"\n");
		document.append("               spinner.dataset.error = img.dataset.spinner;"+"\n");
		document.append("               spinner.innerHTML = '<div class=\"mdc-spinner-container\"><div class=\"mdc-spinner-layer\"><div class=\"mdc-circle-clipper left\"></div><div class=\"mdc-circle-clipper right\"></div></div></div>';"+"\n");
		document.append("               img.parentNode.insertBefore(spinner, img.nextSibling);"+"\n");
		document.append("           }"+"\n");
		document.append("           setTimeout(function(){"+"\n");
		document.append("               internalImageReload(img);"+"\n");
		document.append("           }, mImageReloadTimeout);"+"\n");
		document.append("       }"+"\n");
		document.append("\n");		
		// On load, it finds the spinner whose data-error matches the image's token, removes it,
		// unhides the image and clears the token.
		document.append("       function internalImageLoad(img){"+"\n");
		document.append("           var spinner = document.querySelector('[data-error=\"' + img.dataset.spinner + '\"]');"+"\n");
		document.append("           if(spinner) spinner.remove();"+"\n");
		document.append("           img.className = img.className.replace(\" mdc-hidden\", \"\");"+"\n");
		document.append("           delete img.dataset.spinner;"+"\n");
		document.append("       }"+"\n");
		document.append("\n");		
		// Clearing src and setting it back makes the browser request the image again.
		document.append("       function internalImageReload(img){"+"\n");
		document.append("           var src = img.src;"+"\n");
		document.append("           img.src = \"\";"+"\n");
		document.append("           img.src = src;"+"\n");
		document.append("       }"+"\n");
		document.append("\n");		
		document.append("    </script>"+"\n");
		document.append("\n");
		
		document.append("    <script>"+"\n");
		document.append("\n");
		// innerHTML returns the noscript contents as escaped text, so &lt; and &gt; are turned
		// back into < and > before EJS renders the template with an empty data object into the
		// body.
		document.append("       document.addEventListener(\"DOMContentLoaded\", function(event) {"+"\n");
		document.append("           var mDocumentBody = document.getElementById(\"MDC_html_content\");"+"\n");
		document.append("           var mNoScriptContent = document.getElementById(\"MDC_noscript_content\");"+"\n");
		document.append("           var mDocumentHtml = mNoScriptContent.innerHTML.replace(/\\&lt;/gi,\"<\").replace(/\\&gt;/gi,\">\");"+"\n");
		document.append("           var render = ejs.render(mDocumentHtml, {}, null);"+"\n");
		document.append("           mDocumentBody.innerHTML = render;"+"\n");
		// Handlers are attached after rendering, so images produced by the template get the
		// spinner and retry behaviour.
		document.append("           var mImages = document.querySelectorAll(\"img\");"+"\n");
		document.append("           for(a in mImages){"+"\n");
		document.append("               mImages[a].onerror = function(e){"+"\n");
		document.append("                   internalImageError(e.target);"+"\n");
		document.append("               }"+"\n");
		document.append("               mImages[a].onload = function(e){"+"\n");
		document.append("                   internalImageLoad(e.target);"+"\n");
		document.append("               }"+"\n");
		document.append("           }"+"\n");
		document.append("\n");		
		
		// ------------- User content --------------- //

		document.append(indent(SCRIPT_DOC_READY_TAG, INDENT_SPACES.length() * 3)+"\n");

		// ------------- Predefined content --------------- //
		
		document.append("\n");
		document.append("        });"+"\n");		
		document.append("\n");
		document.append("    </script>"+"\n");
		document.append("\n");
		
		// ------------- User content --------------- //
		
		document.append("    <noscript id=\"MDC_noscript_content\">"+"\n");
		document.append(indent(getUserContent(HTML_TAG), INDENT_SPACES.length() * 2)+"\n");
		document.append("    </noscript>"+"\n");
		document.append("\n");
		
		// ------------- User content CSS --------------- //
		
		document.append("    <style>"+"\n");
		// User CSS comes first and the built-in rules follow it, so at equal specificity the
		// built-in rules win.
		document.append(indent(CSS_TAG, INDENT_SPACES.length() * 2)+"\n");
		document.append("\n");
		
		// ------------- Predefined content CSS --------------- //
		
		document.append(getMainStyleSheet());

		// The app's accent colour is turned into a hex string and used as the image spinner's
		// border colour.
		String accentColor = ColorHelper.getHexColor(AppGuiCustomization.getInstance().getAccentColor());
		document.append("        .mdc-spinner {\n");
		document.append("            width: 40px;\n");
		document.append("            height: 40px;\n");
		document.append("        }\n");
		document.append("\n");
		document.append("        .mdc-spinner .mdc-spinner-layer::after, .mdc-spinner .mdc-circle-clipper::after {\n");
		document.append("            border-width: 4px;\n");
		document.append("        }\n");
		document.append("\n");
		document.append("        .mdc-spinner .mdc-spinner-layer {\n");
		document.append("            border-color: "+accentColor+";\n");
		document.append("        }\n");

		document.append("    </style>"+"\n");
		document.append("\n");

		document.append("    </head>"+"\n");

		// The id must match the getElementById call in the load listener, which fills this empty
		// body.
		document.append("    <body class=\"MDC_template_body MDC_template_android\" id=\"MDC_html_content\">"+"\n");
		document.append("    </body>"+"\n");

		document.append("</html>"+"\n");

		return document;
	}
	
	/**
	 * A non-empty external URL is loaded as it is, skipping getHtmlData entirely; otherwise the
	 * page is built in memory.
	 */
	private void setHtmlContent() {
		
		String urlPath = mCurrentQuestion.getHtmlExternalUrl();

		if(urlPath.isEmpty()){
			
			//Set predefined html
			String html = getHtmlData().toString();
			try {

				QuestionnaireExt qnt = AppDataCollection.getInstance().getCurrentQuestionnaire().getQuestionnaireExt();
				boolean debug= qnt!=null && qnt.isJsDebug(); 
				// In JS debug mode the generated page is also written to <public
				// root>/tmp/htmlpanel.html, replacing the previous copy. A write failure is only
				// printed, and loading continues.
				if(debug){
					File dbFilesTmpPath = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/tmp");
					if (!dbFilesTmpPath.exists()) {
						dbFilesTmpPath.mkdirs();
					}
					File tmpFile = new File(dbFilesTmpPath, "htmlpanel.html");
					FileWriter fw = new FileWriter(tmpFile);
					fw.write(html);
					fw.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String customScriptFolder = getQuestionLibFolderPath();
			// The question folder is the base URL, which is what makes the bare and ../ library
			// links from getUserLibsContent resolve.
			String strUrlPath = "file://" + customScriptFolder + "/";
			jsEvaluator.loadDataWithBaseURL(strUrlPath, html, "text/html", "utf8",null);
		}
		else{
			//Load html file
			jsEvaluator.loadUrl(urlPath);			
		}

	}

}
