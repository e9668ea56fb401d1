/*
 * Exposes device and app utilities to JavaScript running in the app's web view, via methods marked
 * as JavaScript interfaces. Scripts can open maps, the dialer, the browser, other apps and
 * documents, send broadcasts, play beeps, make HTTP requests and server function calls, print a
 * record over Bluetooth, and save or delete files in the public download folder. Most of these
 * methods catch their own exceptions, report them through printJsExceprion and the logger, and
 * return a fallback value. Methods that return data serialize a response object to pretty-printed
 * JSON. A few methods only raise events through fireJSMEvent for the registered listener to
 * handle.
 */
package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintListener;
import com.belsaro.mdc.android.advancedfeatures.btprint.BtPrintManager;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSBroadcastSpecs;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSCallFunctionResponse;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSHttpRequestResponse;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.dao.AExtDAOTabGen;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialog;
import com.belsaro.mdc.android.gui.dialog.FileDownloadDialogListener;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.sound.BeepManager;
import com.belsaro.mdc.android.sync.SyncProcessCallFunctionListener;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class JSMUtil extends AJSM implements AppParams.ParamsKeys {
	
	/**
	 * Created once in the constructor and shared by vibrate and playTone.
	 */
	private BeepManager mBeepManager = null;
	
	public JSMUtil(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
		super(frmMdcApp, jsmEventListener);
		mBeepManager = new BeepManager(getFrmMdcApp());
	}
	
	/**
	 * Targets only the Google Maps package, so the URI must use a scheme that app accepts, such as
	 * geo: or google.navigation:. If no activity resolves, the call silently does nothing.
	 */
	private void launchExternalMaps(String geoLatlang) {
		//"geo:lat,lon?q=lat,lon(title)"
		Uri gmmIntentUri = Uri.parse(geoLatlang);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
		if (mapIntent.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
			getFrmMdcApp().startActivity(mapIntent);
		}
	}

	/**
	 * Lets any app that handles ACTION_VIEW open the URL. Nothing happens when no handler
	 * resolves.
	 */
	private void launchExternalWeb(String webUrl) {
		Uri gmmIntentUri = Uri.parse(webUrl);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (webIntent.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
			getFrmMdcApp().startActivity(webIntent);
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. There
	 * is no resolve check here, so a missing dialer raises an exception that the caller catches.
	 */
	private void launchExternalCall(String callUrl) {
		Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse(callUrl));
		intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getFrmMdcApp().startActivity(intentCall);
	}
	
	/**
	 * Opens a local file through a system chooser. The file is exposed through a FileProvider
	 * content URI with a one-off read grant rather than a raw path.
	 */
	private void showChooser(File file) {
		try {			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String title = getResources().getString(R.string.openWithMenu);
			// The extension is lowercased before the MIME lookup, so "DOC.PDF" and "doc.pdf" map
			// to the same type. An unknown extension yields a null MIME type.
			String extension = FileNameUtils.getExtension(file.getAbsolutePath()).toLowerCase();
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			
			//Set Uri from file
			Uri uri = FileProvider.getUriForFile(getFrmMdcApp(), "com.belsaro.mdc.android.gui.smmob.provider", file);				
			intent.setDataAndType(uri, mime);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			Intent chooser = Intent.createChooser(intent, title);
			// The resolve check runs on the plain view intent, not on the chooser, so the chooser
			// is shown only when some app can open this type.
			if (intent.resolveActivity(getFrmMdcApp().getPackageManager()) != null) {
				getFrmMdcApp().startActivity(chooser);
			}
		} catch (Exception e) {
			// Any failure, such as a file outside the provider's configured paths, ends in a "no
			// app found" toast. Errors from the toast itself are ignored.
			Logger.e(e);
			
			try {
				getFrmMdcApp().showToast(getResources().getString(R.string.msgChooserAppNotFound));
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Opens a document from either a URL or a local path. Remote files go through the download
	 * dialog, whose listener decides what is shown.
	 */
	private void showFileWithExternalViewer(String url) {
		
		FileDownloadDialog fileDownloadDialog = new FileDownloadDialog(getFrmMdcApp(), url, false);
		fileDownloadDialog.setFileDownloadDialogListener(new FileDownloadDialogListener() {			
			@Override
			public void onFileDownloadError(String url, File file) {
				
				// On a failed download, a copy already on disk is still shown, with a toast saying
				// a newer version could not be checked. Without a copy, an error dialog is shown.
				if (file.exists()) {
					//Notify last version not found
					getFrmMdcApp().showToast(getResources().getString(R.string.msgUnableVerifyMoreRecentDoc));
					//Show old file
					showChooser(file);
				} else {
					//unable to open file
					getFrmMdcApp().showDialog(getResources().getString(R.string.msgUnableDownloadDoc), getResources().getString(com.belsaro.appupdater.R.string.ok));
				}
			}
			
			@Override
			public void onFileDownloadCreateFolderError(File folder) {
				Logger.d("Downlaod onFileDownloadCreateFolderError");
			}
			
			@Override
			public void onFileDownloadCompleted(File file) {
				//Show chooser
				showChooser(file);
			}
			
			@Override
			public void onFileDownloadAbort() {
			}

			
			@Override
			public boolean onFileDownloadAlreadyExist(File file) {
				return false;
			}
			
		});
		
		// Any string beginning with "http" (including "https") is downloaded. Everything else is
		// treated as a local file path and opened directly.
		if (url.startsWith("http")) {
			//Download file
			fileDownloadDialog.startDownload(false);  
			
		} else {
			//Show chooser
			File file = new File(url);
			showChooser(file);
		}
	}	

	@JavascriptInterface
	public void makeCall(String phone) {
		try {
			launchExternalCall("tel:" + phone);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "makeCall(String phoneNumber)", e);
			Logger.e(e);
		}
	}

	/**
	 * The free-text query is URI-encoded and paired with a 0,0 placeholder position. For example,
	 * "Main St 1" becomes "geo:0,0?q=Main%20St%201".
	 */
	@JavascriptInterface
	public void showMap(String query) {
		try {
			launchExternalMaps("geo:0,0?q=" + Uri.encode(query));
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "showMap(String address)", e);
			Logger.e(e);
		}
	}
	
	/**
	 * Uses the coordinates both as the map position and as the query so a pin is dropped. For
	 * example, 45.5 and 9.2 give "geo:45.5,9.2?q=45.5,9.2".
	 */
	@JavascriptInterface
	public void showMap(double lat, double lng) {
		try {
			launchExternalMaps("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "showMap(double lat, double lng)", e);
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public void showMdcMessenger(String roomname) {
		try {
			GuiUtils.openMdcMessenger(getFrmMdcApp(), roomname);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "showMdcMessenger(String roomName)", e);
			Logger.e(e);
		}
	}


    /**
     * Shorthand overload that offers the store when the app is missing and passes an empty private
     * store URL.
     */
    @JavascriptInterface
    public void showMdcApp(String packageName) {
        try {
            GuiUtils.openMdcApp(getFrmMdcApp(), packageName, true, "");
        } catch (Exception e) {
            printJsExceprion(this.getClass().getName(), "showMdcApp(String appName, boolean openStoreIfNotInstalled, String privateStoreUrl)", e);
            Logger.e(e);
        }
    }

	@JavascriptInterface
	public void showMdcApp(String packageName, boolean openStoreIfNotInstalled, String privateStoreUrl) {
		try {
			GuiUtils.openMdcApp(getFrmMdcApp(), packageName, openStoreIfNotInstalled, privateStoreUrl);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "showMdcApp(String appName, boolean openStoreIfNotInstalled, String privateStoreUrl)", e);
			Logger.e(e);
		}
	}

	/**
	 * Starts turn-by-turn navigation in Google Maps. The address text is URI-encoded the same way
	 * as in showMap.
	 */
	@JavascriptInterface
	public void navigateTo(String query) {
		try {
			launchExternalMaps("google.navigation:q=" + Uri.encode(query));
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "navigateTo(String address)", e);
			Logger.e(e);
		}
	}
	
	@JavascriptInterface
	public void navigateTo(double lat, double lng) {
		try {
			launchExternalMaps("google.navigation:q=" + lat + "," + lng);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "navigateTo(double lat, double lng)", e);
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public void openWebUrl(String url) {
		try {
			launchExternalWeb(url);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "openWebUrl(String webUrl)", e);
			Logger.e(e);
		}
	}

	@JavascriptInterface
	public void openDocument(String url) {
		try {
			showFileWithExternalViewer(url);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "openDocument(String documentUrl)", e);
			Logger.e(e);
		}		
	}

	/**
	 * Expects JSON that Gson maps onto JSBroadcastSpecs, with an intent action, an extras table
	 * and a flags list. Malformed JSON, or a missing extras or flags collection, ends in the catch
	 * block and no broadcast is sent.
	 */
	@JavascriptInterface
	public void sendBroadcast(String jsonBroadcastSpecs) {
		try {
			JSBroadcastSpecs broadcastSpecs = new Gson().fromJson(jsonBroadcastSpecs, JSBroadcastSpecs.class);
			Intent intent = new Intent(broadcastSpecs.getIntentName());

			//Set Intent extras
			Hashtable<String, Object> intentExtras = broadcastSpecs.getIntentExtras();
			// Only string, integer, boolean and numeric extras are copied. Null values and nested
			// objects or arrays match no branch and are skipped.
			for (String key : intentExtras.keySet()) {
				Object value = intentExtras.get(key);
				if (value instanceof String) {
					intent.putExtra(key, (String) value);
				} else if (value instanceof Integer) {
					intent.putExtra(key, (int) value);
				} else if (value instanceof Boolean) {
					intent.putExtra(key, (boolean) value);
				} else if (value instanceof Double && (double) value == ((Double) value).intValue()) {
					// Gson reads every JSON number as a Double: a whole one goes as an int
					intent.putExtra(key, ((Double) value).intValue());
				} else if (value instanceof Double) {
					intent.putExtra(key, (double) value);
				}
			}

			//Set Intent flags
			Vector<Integer> intentFlags = broadcastSpecs.getIntentFlags();
			// The flags are raw integer Intent flag values supplied by the script and are OR-ed
			// onto the intent.
			for (Integer flag : intentFlags) {
				intent.addFlags(flag);
			}

			//Send broadcast
			getApplicationContext().sendBroadcast(intent);
		} catch (Exception e) {
			printJsExceprion(this.getClass().getName(), "sendBroadcast(String jsonBroadcastSpecs)", e);
			Logger.e(e);
		}
	}	
	
	
	@JavascriptInterface
	public void vibrate(int milliseconds) {
		mBeepManager.vibrate(milliseconds);
	}
	
	/**
	 * Maps 1 to OK and 2 to NOTIFICATION. Both 3 and any other value give the ERROR beep. Failures
	 * are ignored, so a script never sees an error from this call.
	 */
	@JavascriptInterface
	public void playTone(int toneType) {
		try {
			BeepManager.BeepType beepType = BeepManager.BeepType.ERROR;
			switch (toneType) {
			case 1:
				beepType = BeepManager.BeepType.OK;
				break;
			case 2:
				beepType = BeepManager.BeepType.NOTIFICATION;
				break;
			case 3:
				beepType = BeepManager.BeepType.ERROR;
				break;				
			}
			mBeepManager.beep(beepType);
		} catch (Exception e) {}
	}
	
	/**
	 * Parses a flat JSON object of string pairs. Parse errors are logged and give null, which the
	 * caller treats as "no extra headers".
	 */
	private HashMap<String, String> getHashmapFromJson(String json) {
		HashMap<String, String> map = null;
		try {
			Type type = new TypeToken<HashMap<String, String>>() {}.getType();
			map = new Gson().fromJson(json, type);
		} catch (Exception e) {
			Logger.e(e);
		}
		return map;
	}

	/**
	 * Convenience overload that always issues a POST request without custom headers.
	 */
	@JavascriptInterface
	public String httpRequest(String url, String params, String username, String password, String mimeType, int timeout) {
		return httpRequest("POST", url, null, params, username, password, mimeType, timeout);
	}

	/**
	 * Send a request to a web server.
	 */
	@JavascriptInterface
	public String httpRequest(String method, String url, String headersEncoded, String params, String username, String password, String mimeType, int timeout) {
		// These defaults are what the script receives when there is no network or the request
		// fails before a status is read: code -1 and an empty body.
		int responseCode = -1;
		StringBuffer body = new StringBuffer();
		
		String paramsToSend = StringUtils.trim(params);		

		
		if (App.getInstance().isNetworkAvailable()) {
			InputStream in = null;
			
			try {
				// Headers arrive as a JSON object string. A null or empty string skips parsing.
				HashMap<String, String> headers = ((headersEncoded != null) && (headersEncoded.length() > 0)) ? getHashmapFromJson(headersEncoded) : null;
				// The single timeout value is passed for both timeout arguments of the helper.
				HttpURLConnection con = HttpURLConnectionHelper.getHttpURLConnection(method, url, headers, username, password, timeout, timeout);
				
				if (con != null) {
					if ((mimeType != null) && (mimeType.length() > 0)) {
						con.setRequestProperty("Content-Type", mimeType);
					}

					OutputStream out = null;

					try {				
						// The output stream is opened only when there are trimmed parameters, so
						// an empty params string sends a request without a body.
						if (paramsToSend.length() > 0) {
							//Write parameters
							out = new BufferedOutputStream(con.getOutputStream());
							out.write(paramsToSend.getBytes());
							out.flush();
						}

						//Request done
						responseCode = con.getResponseCode();

						//Read response
						in = con.getInputStream();
						// The body is read in chunks of up to 4096 characters, decoded with the
						// platform default charset.
						BufferedReader br = new BufferedReader(new InputStreamReader(in));

						char[] outputChars = new char[4096];
						int readCount;
						while ((readCount = br.read(outputChars)) != -1) {
							body.append(outputChars, 0, readCount);
						}	

					} catch (Exception ex) {
						printJsExceprion(this.getClass().getName(), "httpRequest(String url, String params, String user, String password, String contentType, int timeout)", ex);
						Logger.d("JSMUtil.httpRequest readException: " + ex.getMessage());
					}
					try {in.close();} catch (Exception ex) {}
					try {out.close();} catch (Exception ex) {}
				}

				//Disconnect
				try {con.disconnect();} catch (Exception ex) {}

			} catch (Exception e) {
				printJsExceprion(this.getClass().getName(), "httpRequest(String url, String params, String user, String password, String contentType, int timeout)", e);
				Logger.e(e);
			}
		}

		//Prepare response
		JSHttpRequestResponse jsRet = new JSHttpRequestResponse(responseCode, body.toString());
		// Serializes the status code and body into a JSON string that the JavaScript side parses.
		return new GsonBuilder().setPrettyPrinting().create().toJson(jsRet);
	}

	/**
	 * Call a specific remote function to the server.
	 */
	@JavascriptInterface
	public String callFunction(String functionName, String params) {
		// Starts as code -1 with empty data. Only the listener's end callback overwrites these
		// fields.
		final JSCallFunctionResponse jsCallFunctionResponse = new JSCallFunctionResponse(-1, "");
		
		if (App.getInstance().isNetworkAvailable()) {
			try {
				SyncProcessCallFunctionListener listener = new SyncProcessCallFunctionListener() {
					@Override
					public void onSyncProcessShowMessage(String message) {}

					@Override
					public void onSyncProcessStartSync() {}

					@Override
					public void onSyncProcessEndCallFunction(int responseCode, String responseData) {
						jsCallFunctionResponse.responseCode = responseCode;
						jsCallFunctionResponse.responseData = responseData;
					}
				};
				// The returned JSON reflects whatever the listener has written by the time
				// serialization runs. If onSyncProcessEndCallFunction has not been called by then,
				// the script gets -1 and empty data.
				AppSync.getInstance().callFunction(getFrmMdcApp(), functionName, params, listener);

			} catch (Exception e) {
				printJsExceprion(this.getClass().getName(), "callFunction(String functionName, String functionArgs)", e);
				Logger.e(e);
			}
		}

		//Prepare response
		return new GsonBuilder().setPrettyPrinting().create().toJson(jsCallFunctionResponse);
	}
	
	
	@JavascriptInterface
	public void startSync() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUTIL_START_SYNC, null);
	}

	/**
	 * The panel data string is passed through to the event listener as an extra argument.
	 */
	@JavascriptInterface
	public void fireHtmlPanelEvent(String htmlPanelData) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUTIL_FIRE_HTML_PANEL_EVENT, null, htmlPanelData);
	}

	
	/**
	 * Returns the stored last-sync value, or fourteen zeros when nothing is stored, so scripts
	 * always get a non-empty string.
	 */
	@JavascriptInterface
	public String getLastSyncDate() {
		String lastSync = AppParams.getInstance().getStringValue("lastsyncdatedone");
		if ((lastSync == null) || (lastSync.isEmpty())) {
			lastSync = "00000000000000";
		}
		return lastSync;
	}

	/**
	 * Print TABGEN detail
	 */
	@JavascriptInterface
	public boolean printBtTabgenDetail(String tabname, String key) {
		// The result reports only whether the print job was set up and submitted. The actual
		// printing outcome reaches the script later through btPrintCallback.
		boolean ret = true;

		try {
			//Read columns from DB
			AExtDAOTabGen extDaoTabGen = AppDb.getInstance().getDAOFactory().getDAOTabGen();
			TabGenDef tabGenDef =  AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tabname);
			TabGen tabGen =  extDaoTabGen.getRecord(tabname, key);

			//Read columns to print
			Vector<String> columnLabels = new Vector<String>();
			Vector<String> columnValues = new Vector<String>();

			// Checks the twenty indexed columns of the table definition. Columns with an empty
			// description are skipped, so labels and values stay paired by position. For example,
			// if only columns 2 and 5 are described, two label/value pairs are printed.
			for (int index = 1; index <= 20; index++) {
				String colName = StringUtils.trim(tabGenDef.getDescIdxField(index));
				if (!colName.isEmpty()) {
					columnLabels.add(colName);
					columnValues.add(StringUtils.trim(tabGen.getVal(index)));
				}
			}
			Vector<TabGen> listFieldTabGen = new Vector<TabGen>();
			listFieldTabGen .add(tabGen);

			//Start print process
			FrmMdcApp frmMdcApp = getFrmMdcApp();
			frmMdcApp.showToast(getResources().getString(R.string.msgBTStartPrint));
			BtPrintManager btPrintManager = BtPrintManager.getInstance();
			// The listener is set on the shared print manager before print is called, so that this
			// job's events reach this listener.
			btPrintManager.setBtPrintListener(new BtPrintListener() {
				
				@Override
				public void onStartBtPrint() {}

				// Print events may arrive off the UI thread, so dialogs are posted to the main
				// thread.
				private void showBtMessage(String message) {
					MainThreadUtil.runOnMainThread(() -> {
						FrmMdcApp frmMdcApp1 = getFrmMdcApp();
						frmMdcApp1.showDialog(message, getResources().getString(com.belsaro.appupdater.R.string.ok));
					});
				}
				
				@Override
				public void onErrorBtUnsupported() {
					showBtMessage(getResources().getString(R.string.msgBTUnsupported));
				}

				@Override
				public void onErrorBtPrinterNotFound(String printerName) {
					showBtMessage(StringUtils.replace(getResources().getString(R.string.msgBTPrinterNotFound), "%s", printerName));
				}

				@Override
				public void onErrorBtIsOff() {
					showBtMessage(getResources().getString(R.string.msgBTOff));
				}

				@Override
				public void onEndBtPrint(int printResult) {
					// Passes the print result to the script function btPrintCallback, keyed by the
					// current question's id. The callback's outcome is ignored.
					MainThreadUtil.runOnMainThread(() -> {
						try {
							//Call 'btPrintCallback' javascript function
							int currQuestionIdd = AppDataCollection.getInstance().getCurrentQuestion().getIdd();
							AppDataCollectionScript.getInstance().btPrintCallback(currQuestionIdd, printResult, new JSReturnCallBack() {
								@Override
								public void onReturn(int error, boolean refreshFrmDataCollection) {
								}

								@Override
								public void onError(String errorMessage) {
								}
							});
						} catch (Exception e) {
							printJsExceprion(this.getClass().getName(), "printBtTabgenDetail(String tabname, String key) onEndPrint event", e);
							Logger.e(e);
						}
					});
				}
			});


			// The printer type and target device come from the app parameters, not from the
			// script.
			int printerType = AppParams.getInstance().getIntValue("printertype");
			String deviceDest = AppParams.getInstance().getStringValue("printerid");
			String title = tabGenDef.getPrintTitle();
			String subtitle = tabGenDef.getPrintSubTitle();
			btPrintManager.print(printerType, deviceDest, title, subtitle, columnLabels, columnValues, listFieldTabGen, 1);

		} catch (Exception e) {
			ret = false;
			printJsExceprion(this.getClass().getName(), "printBtTabgenDetail(String tabname, String key)", e);
			Logger.e(e);                
		}

		return ret;
	}

	@JavascriptInterface
	public String getLocalIpV4Address() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    if (inetAddress instanceof Inet4Address) {
	                        return inetAddress.getHostAddress();
	                    }
	                }
	            }
	        }
	    } catch (Exception ex) {}
	    
	    return "";
	}	
	
	/**
	 * Save the file to the download folder
	 */
	@JavascriptInterface
	public String saveFile(String filename, String data) {
		FileOutputStream fos = null;
		String filePath = "";
		
		try {
    	    //Delete old file
    	    File file = getDownloadFolderFile(filename);
    	    if (file.exists()) {
                file.delete();
    	    }
            
            //Store data to file
            fos = new FileOutputStream(file);
			fos.write(Base64Utils.decode(data));
			fos.close();
			
			filePath = "/" + filename;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {fos.close();} catch (Exception ex) {}

		return filePath;
	}
	
	/**
	 * Delete a file
	 */
	@JavascriptInterface
	public boolean deleteFile(String filename) {
		boolean ret = false;
		
		try {
    	    //Delete file
    	    File file = getDownloadFolderFile(filename);
    	    if (file.exists()) {
    	    	ret = file.delete();
    	    }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Resolves a script-supplied name inside the public download folder. It compares canonical
	 * paths and throws for any name that resolves outside the folder, for example "../other.txt".
	 * The separator is appended to the base first so that a sibling folder whose name merely
	 * starts with the same text is not accepted.
	 */
	private static File getDownloadFolderFile(String filename) throws IOException {
		File baseDir = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/");
		File file = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME + "/" + filename);
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return file;
	}

	/**
	 * Fire event to "share" the content.
	 */
	@JavascriptInterface
	public void shareContent() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHARE_CONTENT, null);
	}	
	
	/**
	 * Fire event to "open" the content.
	 */
	@JavascriptInterface
	public void openContent() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_OPEN_CONTENT, null);
	}	
	
	/**
	 * Fixed identifier for this bridge object, independent of the runtime class name.
	 */
	public static final String getName() {
		return "JSMUtil";
	}	
}
