/*
 * An activity that shows either a remote web page or a local HTML file in a WebView, with an
 * optional menu item to share a PDF. onCreate reads the intent extras, configures the WebView and
 * loads the URL when one is given, otherwise the HTML file. The page's JavaScript reaches the app
 * in two ways. Window close and alert events go through the chrome client to handlers created in
 * onCreate. In file mode only, calls to the "htmlsummary" bridge go to a handler that looks up a
 * record in AppDb and opens FrmRecordDetail.
 */
package com.belsaro.mdc.android.gui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.WebviewJsInterface;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FrmWebView extends FrmModel {
	
	/**
	 * Intent extra keys read in onCreate. A non-empty URL takes precedence over the HTML file, and
	 * the PDF path matters only when an HTML file is shown.
	 */
	public static final String KEY_EXTRA_URL = "url";
	public static final String KEY_EXTRA_TITLE = "title";
	public static final String KEY_EXTRA_HTML_FILE_TO_VIEW = "filehtml";
	public static final String KEY_EXTRA_PDF_FILE_TO_SHARE = "filetoshare";
	public static final String KEY_EXTRA_BUILT_IN_ZOOM_CONTROL = "builtinzoom";
	
	private WebView webView = null;
	private LinearLayout msgPanel = null;
	private MenuItem mnuOpenBrowser = null;
	private MenuItem mnuShare = null;
	private FileDownloadDialog fdd = null;
	
	private String url = "";
	private String viewHtmlFileName = "";
	private String sharePdfFileName = ""; 
	/**
	 * Set only in the HTML-file branch of onCreate and read later by onCreateOptionsMenu to decide
	 * whether the share item is added.
	 */
	private boolean showShareMenu = false;
	
	/**
	 * Created at the end of onCreate; the chrome client posts to them so the activity is closed or
	 * the alert dialog is shown by the handler rather than inside the WebView callback.
	 */
	private MdcHandler mCloseActivityHandler = null;
	private MdcHandler mShowAlertHandler = null;
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_webview);
        setTitle(R.string.frmPreviewSubTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Get arguments
        Bundle extras = getIntent().getExtras();
        // Each extra is read in its own try so one bad value does not stop the others; an absent
        // key yields null, which the later checks treat like an empty string.
        try {
        	url = (String) extras.get(KEY_EXTRA_URL);
        } catch (Exception e) {
        	Logger.e(e);
        }
        
        try {
        	String title = (String) extras.get(KEY_EXTRA_TITLE);
        	setTitle(title);
        } catch (Exception e) {
        	Logger.e(e);
        }
        
        try {
        	viewHtmlFileName = (String) extras.get(KEY_EXTRA_HTML_FILE_TO_VIEW);
        } catch (Exception e) {
        	;
        }
        
        try {
        	sharePdfFileName = (String) extras.get(KEY_EXTRA_PDF_FILE_TO_SHARE);
        } catch (Exception e) {
        	;
        }
        
        // Defaults to true; if the extra is absent, unboxing the null throws NullPointerException,
        // which is swallowed and keeps the default.
        boolean showZoomControl = true;
        try {
        	showZoomControl = (Boolean) extras.get(KEY_EXTRA_BUILT_IN_ZOOM_CONTROL);
        } catch (Exception e) {
        	;
        }
        
        // Initialize panel
        msgPanel = (LinearLayout) findViewById(R.id.msgPanel);
        
        HtmlSummaryJsInterface hsji = new HtmlSummaryJsInterface();
        
        // Initialize webview
        webView = (WebView) findViewById(R.id.webView);
        // The JavaScript bridge is registered only when no URL is given, so only local file
        // content can call it.
        if (url == null || url.length() == 0)
        	webView.addJavascriptInterface(hsji, hsji.getJsInterfaceNameSpace());
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.setWebViewClient(new CCWebViewClient());
        webView.setWebChromeClient(new CCWebViewChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(showZoomControl);
        webView.getSettings().setDomStorageEnabled(true);

        // Any exception from setPluginState is ignored so the rest of the setup and the load still
        // run.
        try {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } catch (Exception e) {
        	;
        }
        
		if (url != null && url.length() > 0) {
			
			if (!url.toLowerCase().startsWith("http"))
				url = "http://" + url;
			
			Logger.d("FrmWebView.onCreate load url: " + url);
			webView.loadUrl(url);
			
		} else if (viewHtmlFileName != null && viewHtmlFileName.length() > 0) {
			
			if (!viewHtmlFileName.toLowerCase().startsWith("file"))
				viewHtmlFileName = "file://" + viewHtmlFileName;

			showShareMenu = sharePdfFileName != null && sharePdfFileName.length() > 0;
			
			Logger.d("FrmWebView.onCreate load file url: " + viewHtmlFileName);
			webView.loadUrl(viewHtmlFileName);
			
		}
		
        // Initialize handlers
        mCloseActivityHandler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				FrmWebView.this.finish();
			}
		};
		
		
		mShowAlertHandler = new MdcHandler() {
			public void handleMessage(Message msg) {
				try {
					String message = (String) msg.obj;
					showDialog(message, getResources().getString(R.string.ok));
				} catch (Exception e) {
					Logger.e(e);
				}
			};
		};
		
    }
	
	
    public void onResume() {
    	
    	super.onResume();
    	
    }
    
    public void onPause() {
    	
    	super.onPause();
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	AppGuiCustomization gc = AppGuiCustomization.getInstance();
    	
    	// Item ids 1 and 2 are matched in onOptionsItemSelected through the stored MenuItem
    	// fields.
    	if (showShareMenu) {
			mnuShare = menu.add(0, 1, 1, R.string.shareMenu);
			mnuShare.setIcon(R.drawable.ab_share);
			mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			mnuShare.setVisible(true);
    	}
    	
		mnuOpenBrowser = menu.add(0, 2, 2, R.string.openWithBrowserMenu);
		mnuOpenBrowser.setIcon(gc.getMenuIconBrowser());
		mnuOpenBrowser.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The browser item is added but hidden.
		mnuOpenBrowser.setVisible(false);
		
    	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, including ones that match no branch.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (mnuOpenBrowser != null && item.getItemId() == mnuOpenBrowser.getItemId()) {
    		openInBrowser();			
    	} else if (mnuShare != null && item.getItemId() == mnuShare.getItemId()) {
    		share();
    	} else if (item.getItemId() == android.R.id.home) {
			backActionPerformed();
		}
    	return true;
    }
    
	/**
	 * The back key closes the activity instead of stepping back through the WebView history.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		backActionPerformed();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void backActionPerformed() {
    	
    	finish();
    	
    }
    
    /**
     * Copies the PDF to a fixed name in the public download folder, overwriting any earlier copy,
     * and shares that copy; any failure is only logged.
     */
    private void share() {
    	
    	try {
    		
    		File src = new File(sharePdfFileName); 
    		File dst = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/share_summary.pdf");
    		FileUtils.copyFile(src, dst);
    		GuiUtils.shareContent(this, "", "", dst, "application/pdf");
    		
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    }
    
    /**
     * The inner catch reports a missing viewer app as a toast, while the outer catch logs failures
     * in building the intent.
     */
    private void openInBrowser() {
    	
    	try {
    		
        	Uri uri = Uri.parse(url);
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	
        	intent.setData(uri);
        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        	try {
				startActivity(Intent.createChooser(intent, getString(R.string.selectApplication)));
			} catch (Exception e) {
				showToast(getString(R.string.msgApplicationUnavailable));
			}
        	
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    }
    

    /**
     * Both the table definition and the record must be found by name and key, otherwise a toast is
     * shown; lookup errors are only logged.
     */
    private void showDetail(String tabgendefName, String tabgenKeyCode) {
    	
    	try {
    		
    		TabGenDef tabgendef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tabgendefName);
    		TabGen tabgen = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabgendefName, tabgenKeyCode);
    		
    		if (tabgendef != null && tabgen != null) {    			
    			showDetail(tabgendef, tabgen);    			
    		} else {
    			showToast(getString(R.string.msgTabgenDetailNotFpound));
    		}
    		
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    }
    
    /**
     * Passes both objects as serializable extras under the keys "tabgendef" and "tabgen".
     */
    private void showDetail(TabGenDef tabgendef, TabGen tabgen) {
    	
    	try {
    		
    		Bundle b = new Bundle();
    		b.putSerializable("tabgendef", tabgendef);
    		b.putSerializable("tabgen", tabgen);
			showForm(FrmRecordDetail.class, FrmRecordDetail.REQUEST_CODE_SHOW_RECORD_DETAIL, b, true, false);
    		
    	} catch (Exception e) {
    		Logger.e(e);
    	}
    	
    }
 
    
	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

	
	/**
	 * Tracks redirects so the waiting dialog is dismissed only after the last page of a redirect
	 * chain; firstTime limits the dialog to the first page start.
	 */
	private class CCWebViewClient extends WebViewClient {
		
		private boolean loadingFinished = true;
		private boolean redirect = false;
		private boolean firstTime = true;
		
		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingFinished = false;
			if (firstTime) {
				ProgressDialog.showWaitingDialog(FrmWebView.this);
				firstTime = false;
	        }
			Logger.d("OnPage Started");
		}
		
		/**
		 * Every navigation is loaded inside this WebView, and returning true stops the default
		 * handling. A new URL requested while a load is still running is marked as a redirect.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			if (!loadingFinished) {
				redirect = true;
	        }
			loadingFinished = false;
			view.loadUrl(urlNewString);
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {

		}
		
		/**
		 * Example: page A starts, so loadingFinished is false, and A redirects to B, which sets
		 * redirect to true. When A finishes, redirect is true, so loadingFinished stays false and
		 * redirect is reset. When B finishes, loadingFinished becomes true and the dialog is
		 * dismissed.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if(!redirect){
				loadingFinished = true;
	        }
			if (loadingFinished && !redirect) {
				ProgressDialog.dismissWaitingDialog();
			} else {
				redirect = false;
			}
			Logger.d("OnPage Finisched");
		}
		
		/**
		 * Any load error hides the WebView and shows the message panel for the rest of the
		 * activity, posted to the UI thread.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			FrmWebView.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.GONE);
					msgPanel.setVisibility(View.VISIBLE);
				}
			});
		};
		
	   @Override
	   public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		   // Returning null lets the WebView fetch every resource itself.
		   return null;
	   }
		
	}
	
	
	private class CCWebViewChromeClient extends WebChromeClient {
		
		@Override
		public void onCloseWindow(android.webkit.WebView window) {
			// A page calling window.close() finishes the activity.
			mCloseActivityHandler.sendEmptyMessage();
		};
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			
			Logger.d("FrmWebView.onConsoleMessage: " + consoleMessage.message());
			String cmsg = consoleMessage.message().toLowerCase();
			// A console message with this text, matched in lower case, also finishes the activity,
			// so a script's refused close() still ends the screen.
			if (cmsg.indexOf("scripts may close only the windows that were opened by it") >= 0) {
				mCloseActivityHandler.sendEmptyMessage();
			}
			// Returning true marks the message as handled; it has already been written to Logger.
			return true;
			
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			
			// The alert is shown as an app dialog. The JsResult is confirmed at once, so the
			// script continues without waiting for the user to press OK.
			Message msg = mShowAlertHandler.obtainMessage();
			msg.obj = message;
			mShowAlertHandler.sendMessage(msg);
			result.confirm();
			return true;
			
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
	}
	
	/**
	 * Bound to the page as "htmlsummary", so page scripts call htmlsummary.showRecordDetail(name,
	 * key).
	 */
	private class HtmlSummaryJsInterface extends WebviewJsInterface {
		
		@Override
		public String getJsInterfaceNameSpace() {
			return "htmlsummary";
		}
		
		@JavascriptInterface
		public void showRecordDetail(String tabgenDefName, String tabgenKeyCode) {
			Bundle b = new Bundle();
			b.putSerializable("tabname", tabgenDefName);
			b.putSerializable("key", tabgenKeyCode);
			Message msg = Message.obtain();
			msg.setData(b);
			handlerShowDetail.sendMessage(msg);
		}
		
		private MdcHandler handlerShowDetail = new MdcHandler() {
			public void handleMessage(Message msg) {
				String tabgendefName = msg.getData().getString("tabname");
				String tabgenKeyCode = msg.getData().getString("key");
				// The record is opened only while the WebView is showing a file: URL, so a page
				// loaded later through navigation cannot open record details.
				String currentUrl = webView.getUrl();
				if (currentUrl != null && currentUrl.toLowerCase().startsWith("file:"))
					showDetail(tabgendefName, tabgenKeyCode);
			};
		};
		
	}
	
}
