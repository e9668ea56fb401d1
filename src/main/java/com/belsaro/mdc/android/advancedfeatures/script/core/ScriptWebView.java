/*
 * Runs scripts in an Android WebView and tells a listener when a page has loaded and when the
 * console prints something. The WebView is either created here as a hidden view or taken from the
 * caller. Every load method clears mReady, and only the page-finished handler sets it again.
 * callJavascriptFuncion keeps retrying until mReady is set, so a call made during a load waits for
 * that load to finish. Link clicks are routed to the dialer, an email app or a download-and-open
 * step by URL scheme or file extension; any other link stays in this same view.
 */
package com.belsaro.mdc.android.advancedfeatures.script.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.FrmPdfView;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialogListener;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("SetJavaScriptEnabled")
class ScriptWebView {

	private static final boolean DEBUG_ONLY_CODE_WEBVIEW = true;

	/**
	 * Milliseconds between retries of a call made while no page is ready. Retries have no limit: a
	 * page that never finishes loading keeps rescheduling the call every two seconds.
	 */
	private static final int DELAY_RETRY_IF_NOT_READY = 2000;
	private static final int CACHE_SIZE_MB = 50;

	/**
	 * Starts false and is set back to false by each load method, so a javascript: call can never
	 * run against a page that is still loading. Being atomic, a write is seen by any thread that
	 * reads it.
	 */
	private AtomicBoolean mReady = new AtomicBoolean(false);
	private boolean mISOnlyCodeWebView = false; // True se questa istanza di ScriptWebView ha istanziato un WebView per se stessa, false se ha ricevuto un WebView esterno di cui gestire lo script
	private WebView mWebView;
	private Context mContext;
	private ScriptWebViewListener mSwvListener;

	/**
	 * With a null webView a private hidden WebView is built; otherwise the caller's WebView is
	 * adopted, and its settings, chrome client and web view client are all replaced by the ones
	 * set below.
	 */
	ScriptWebView(Context context, WebView webView, boolean useCache) {
		mContext = context;
		mReady.set(false);

		if (webView == null) {
			// Istanzio un WebView che utilizzerà solo per il codice SCRIPT
			mWebView = new WebView(context);

			// Imposto il livello della vista
			@SuppressLint("ObsoleteSdkInt") int currentapiVersion = android.os.Build.VERSION.SDK_INT;

			if (currentapiVersion >= Build.VERSION_CODES.KITKAT){
				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else {
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			mWebView.setWillNotDraw(true);
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mISOnlyCodeWebView = true; // Sara' true perche' l'oggetto WebView e' stato istanziato da questa ScriptWebView
		} else {
			mWebView = webView;
			mISOnlyCodeWebView = false;
		}

		// Imposto il listener alla caricamento della pagina Web
		final MdcHandler pageFinishHandler  = new MdcHandler() {
			// Setting mReady here lets the next retry of any pending callJavascriptFuncion go
			// through. The listener is told afterwards, so it may call functions right away.
			@Override
			public void handleMessage(Message msg) {
				// Set the JS loaded and call back
				mReady.set(true);
				if (mSwvListener != null)
					mSwvListener.onScriptLoaded();
			}			
		};

		// Impongo le impostazioni del WebView 
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowContentAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);

		if (Build.VERSION.SDK_INT >= 17)
			webSettings.setMediaPlaybackRequiresUserGesture(false);

		// Imposto la gestione della cache
		if (useCache) {
			// The network is checked only once, at construction. For example, with useCache true
			// and no network, the mode becomes LOAD_CACHE_ELSE_NETWORK and cached copies are used
			// even if stale, and it stays that way after the network returns.
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			if (!App.getInstance().isNetworkAvailable()) {
				// Senza rete, con la cache abilitata, il WebView carica dalla cache
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		// Imposto il cromo proprio del WebView 
		mWebView.setWebChromeClient(
				new WebChromeClient() {
					public boolean onConsoleMessage (ConsoleMessage consoleMessage) {

						logln("ScriptView.onConsoleMessage: " + consoleMessage.message());

						// Only ERROR-level messages count as errors. JSEvaluator fails a running
						// call when the text starts with "Uncaught", so the console text must stay
						// at the front of the message.
						boolean error = (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR);

						String message = null;
						if (error)
							message = consoleMessage.message()+"\n\t\tlineNumber: "+consoleMessage.lineNumber();
						else
							message = consoleMessage.message();

						// Registro l'errore nel'oggetto globale AppDataCollectionScript
						AppDataCollectionScript.getInstance().addJsLogMessage(error ? "CONSOLE ERROR: "+message : "CONSOLE LOG: "+message);

						if (mSwvListener != null)
							mSwvListener.onConsoleMessage(message, error);

						// Returning true marks the message as handled, so the WebView does not
						// print it to the log itself.
						return true;
					}
					public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { 
						// Geolocation is granted to the requesting origin for this request only;
						// the false means the grant is not remembered.
						callback.invoke(origin, true, false);        
					} 
				}
				);

		// Imposto il client del WebView
		mWebView.setWebViewClient(
				new WebViewClient() {
					public void onPageFinished(WebView view, String url) {
						logln("ScriptView.constructor.WebViewClient.onPageFinished: " + url);
						pageFinishHandler.sendEmptyMessage();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						logln("ScriptView.constructor.WebViewClient.shouldOverrideUrlLoading: " + url);
						// Starts empty so that, if trimming throws, the checks in the catch block
						// see no scheme and the URL is still loaded below.
						String lowerUrl = "";
						try {
							lowerUrl = StringUtils.trim(url).toLowerCase();

							// Hands the number to the dialer and reloads the current page.
							// Returning true stops the WebView from navigating to the tel: URL.
							if (lowerUrl.startsWith("tel:")) {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								mContext.startActivity(intent);
								view.reload();
								return true;
							}

							// Copies the recipient, body, subject and optional cc into an
							// ACTION_SEND intent; the message/rfc822 type limits the chooser to
							// email apps.
							if (lowerUrl.startsWith("mailto:")) {
								MailTo mt = MailTo.parse(url);
								Intent i = new Intent(Intent.ACTION_SEND);
								i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() } );
								i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
								i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
								if (mt.getCc() != null)
									i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() } );
								i.setType("message/rfc822");
								mContext.startActivity(i);
								view.reload();
								return true;
							}

							// Se l'URI è un PDF, invoco la funzione che gestisce il download del file
							// per cui si può usare la libreria di funzioni pdf per poi visualizzare il contenuto
							if (lowerUrl.endsWith(".pdf")) {
								// Starts a download of the file but does not return, so execution
								// falls through and the same URL is also loaded in the view.
								downloadAndShowPdf(url);
							// Se l'URI è un DOC, invoco la funzione che gestisce il download del file
							// per poi visualizzare il contenuto lanciando un intent di default
							} else if (lowerUrl.endsWith(".doc") || lowerUrl.endsWith(".docx") ||
									lowerUrl.endsWith(".xls") || lowerUrl.endsWith(".xlsx") ||
									lowerUrl.endsWith(".ppt") || lowerUrl.endsWith(".pptx")) {
								downloadAndShowOfficeDoc(url);
							}

						} catch (Exception e) {
							Logger.e(e);
							// If building the intent fails, tel: and mailto: links are dropped
							// rather than loaded as pages; any other URL still reaches loadUrl
							// below.
							if (lowerUrl.startsWith("tel:") || lowerUrl.startsWith("mailto:"))
								return true;
						}

						// Every other URL is loaded in this same view, so links never open in an
						// external browser.
						view.loadUrl(url);
						return true;
					}
				}
				);
	}

	ScriptWebView(Context context) {
		this(context, null, false);
	}

	public void setScriptWebViewListener(ScriptWebViewListener listener) {
		mSwvListener = listener;
	}

	public void loadFile(File file) {
		mReady.set(false);

		String fullFilePathName = file.getAbsolutePath();
		mWebView.loadUrl("file://" + fullFilePathName);
	}

	public void loadUrl(String url, Map<String, String> headers) {
		mReady.set(false);

		mWebView.loadUrl(url,headers);
	}

	public void loadUrl(String url) {
		mReady.set(false);

		mWebView.loadUrl(url);		
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		mReady.set(false);

		mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);		
	}

	public void loadData(String data, String mimeType, String encoding) {
		mReady.set(false);

		mWebView.loadData(data,mimeType,encoding);
	}

	@JavascriptInterface 
	@SuppressLint("JavascriptInterface") 
	public void addJavascriptInterface(Object object, String name) {
		mWebView.addJavascriptInterface(object,name);
	}

	/**
	 * Synchronized, and each delayed retry enters through this same method. The call is not
	 * dropped: it is re-posted every DELAY_RETRY_IF_NOT_READY ms until a page has finished
	 * loading.
	 */
	public synchronized void callJavascriptFuncion(final String call) {
		if (mReady.get()) {
			logln("ScriptView.callJavascriptFuncion: " + call);
			mWebView.loadUrl(call);
		} else {
			logln("ScriptView.callJavascriptFuncion skip not ready: " + call + " (retry in "+DELAY_RETRY_IF_NOT_READY+" ms)"); 
			new MdcHandler().postDelayed(() -> callJavascriptFuncion(call), DELAY_RETRY_IF_NOT_READY);
		}
	}

	/**
	 * Logs only for a WebView this instance created, so the traffic of an adopted WebView is not
	 * debug-logged here; Logger.e calls elsewhere still log either way.
	 */
	private void logln(String message) {
		if (mISOnlyCodeWebView)
			Logger.d(message);
	}

	private void downloadAndShowPdf(String url) {
		FileDownloadDialog dl = new FileDownloadDialog(mContext, url, false);
		dl.setFileDownloadDialogListener(new FileDownloadDialogListener() {
			@Override
			public boolean onFileDownloadAlreadyExist(File fileOnDisk) {
				return false;
			}
			@Override
			public void onFileDownloadCreateFolderError(File folderOnDisk) {
				logln("Downlaod ScriptWebView.downloadAndShowPdf.onFileDownloadCreateFolderError");
			}			
			@Override
			public void onFileDownloadCompleted(File fileOnDisk) {
				// File scaricato: lo visualizzo ora
				try {
					// The context must be a FrmModel. With any other context the cast throws
					// ClassCastException, which the catch only logs, so no viewer opens.
					Bundle bundle = new Bundle();
					bundle.putSerializable("pdffilepath", fileOnDisk.getAbsolutePath());
					((FrmModel)mContext).showForm(FrmPdfView.class, 0, bundle, true, false); // Carico il form per il PDF e lo visualizzo
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			// Aborts and download errors are ignored: nothing is opened and nothing is logged.
			@Override
			public void onFileDownloadAbort() {
			}
			@Override
			public void onFileDownloadError(String errorMessage, File fileOnDisk) {
			}
		});
		dl.startDownload(false);
	}

	private void downloadAndShowOfficeDoc(String url) {
		FileDownloadDialog dl = new FileDownloadDialog(mContext, url, false);
		dl.setFileDownloadDialogListener(new FileDownloadDialogListener() {
			@Override
			public boolean onFileDownloadAlreadyExist(File fileOnDisk) {
				return false;
			}
			@Override
			public void onFileDownloadCreateFolderError(File folderOnDisk) {
				logln("Downlaod ScriptWebView.downloadAndShowOfficeDoc.onFileDownloadCreateFolderError");
			}			
			@Override
			public void onFileDownloadCompleted(File fileOnDisk) {
				// File scaricato: lo visualizzo ora
				try {
					// Any failure to find or start an app for the downloaded file is caught and
					// only logged.
					GuiUtils.openLocalContentWithExternalApp(mContext, fileOnDisk, null);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
			@Override
			public void onFileDownloadAbort() {
			}
			@Override
			public void onFileDownloadError(String errorMessage, File fileOnDisk) {
			}
		});
		dl.startDownload(false);
	}
}
