package com.belsaro.mdc.android.advancedfeatures.script.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventCallback;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class JSMUi extends AJSM {

	public final static int BUTTON_POSITIVE = 1;
	public final static int BUTTON_NEGATIVE = 2;

	private final static int WAITING_UI_THREAD_MS = 200;	// millisecondi
	
	
	/**
	 * Add methods of the JSM
	 */
	public JSMUi(FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
		super(frmMdcApp, jsmEventListener);
	}
	
	/**
	 * Attende che il metodo per il gestore eventi si concluda (interfaccia utente)
	 */
	private void waitingUi(SyncUI syncUI) {
		// Blocks the calling script thread, polling every 200 ms, until the handler calls
		// uiDone(). There is no timeout, and an interrupt is swallowed and polling goes on.
		while (syncUI.isWaitinigUI() == true) {
			//Attende che l'interfaccia utente abbia eseguito l'operazione
			try { Thread.sleep(WAITING_UI_THREAD_MS); } catch (Exception e) {}
		}
	}

	/**
	 * Show a toast message
	 */
	@JavascriptInterface
	public void showToast(String message) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_TOAST, null, message);
	}

	/**
	 * Show a message in UI Thread
	 */
	@JavascriptInterface
	public void showMessageSimple(String title, String message) {
		// Uses the same event code as showMessage but passes no callback and no button label, so
		// the script does not wait for the dialog.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE, null, title, message);
	}

	/**
	 * Show a message in UI Thread
	 */
	@JavascriptInterface
	public int showMessage(String title, String message, String messageButton) {
		// A fresh SyncUI per call means each concurrent blocking call waits on its own flag and
		// reads its own return value.
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE, syncUI, title, message, messageButton);
		
		//Attende che l'interfaccia utente abbia eseguito l'operazione
		waitingUi(syncUI);
		
		// This is the value the handler passed to setUIValue, or 0 if it never set one before
		// calling uiDone().
		return syncUI.getUiValue();
	}

    /**
     * Show a message in UI Thread with callback.
     * idCallback = reference script, messageTitle = title, messageText = text, messageButtons = buttons
     */
    @JavascriptInterface
    public void showMessageCallback(int idCallback, String messageTitle, String messageText, String messageButtons) {
        fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK, null, idCallback, messageTitle, messageText, messageButtons);
    }

	/**
	 * Show a message in UI Thread with callback.
     * idCallback = reference script, messageTitle = title, messageText = text, labelButton = positive button, negativeLabelButton = negative button, neutralLabelButton, positiveButtonCode, negativeButtonCode
	 */
	@JavascriptInterface
	public void showMessageCallback(int idCallback, String messageTitle, String messageText, String labelButton, String negativeLabelButton, String neutralLabelButton, int positiveButtonCode, int negativeButtonCode) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK_TIMEOUT, null, idCallback, messageTitle, messageText, labelButton, negativeLabelButton, neutralLabelButton, positiveButtonCode, negativeButtonCode);
	}

	/**
	 * Show a panel with the script text
	 */
	@JavascriptInterface
	public void showFormScriptPanel(int idq) {
		// The id is sent as a String here, while showApp sends an Integer.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL, null, String.valueOf(idq));
	}

	/*
	 * Show a panel with the script text in percentual properties
	 */
	@JavascriptInterface
	public void showFormScriptPanelPerc(int idq) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL_PERC, null, String.valueOf(idq));
	}

	/**
	 * Hide the panel with the script text
	 */
	@JavascriptInterface
	public void hideFormScriptPanel() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_HIDE_JSPANEL, null);
	}

	/**
	 * Write the script html to a file in the public download folder
	 */
	@JavascriptInterface
	public void writeFormScriptPanel(String scriptHtmlCurrentForm) {
		try {
		    // The file name is fixed, so each call overwrites the previous file.
		    File newfile = new File(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME, "wrscript.html");
		    FileOutputStream fileout = new FileOutputStream(newfile);
		    try {
		    	// getBytes() encodes with the platform default charset.
		    	fileout.write(scriptHtmlCurrentForm.getBytes());
		    } finally {
		    	fileout.close();
		    }
			// Fired only after the file is written, so a failure never reports a path.
			fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_WRITE_JSPANEL, null, newfile.getAbsolutePath());
		} catch (Exception ex) {
			// On any failure the error is reported to the script and logged, and nothing is
			// rethrown.
			printJsExceprion(getClass().getName(), "writeFormScriptPanel(String htmlText)", ex);

			Logger.e(ex);
		}
	}

	/**
	 * Select all checkbox
	 */
	@JavascriptInterface
	public void selectAllCheckBox() {
		SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SELECT_ALL_CHECKBOX, syncUI);

		//Attende che l'interfaccia utente abbia eseguito l'operazione
		waitingUi(syncUI);
	}
	
	/**
	 * Unselect all checkbox
	 */
	@JavascriptInterface
	public void unselectAllCheckBoxOrRadioButton() {
		SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UNSELECT_ALL_CHECKBOX_OR_RADIOBUTTON, syncUI);
		
		//Attende che l'interfaccia utente abbia eseguito l'operazione
		waitingUi(syncUI);
	}
	
	/**
	 * Select the single checkbox passed as parameter
	 */
	@JavascriptInterface
	public void selectCheckBoxOrRadioButton(String imageCHK_OR_RADNames) {
		
		SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SELECT_CHECKBOX_OR_RADIOBUTTON, syncUI, imageCHK_OR_RADNames);

		//Attende che l'interfaccia utente abbia eseguito l'operazione
		waitingUi(syncUI);
	}
	
	/**
	 * Unselect the single checkbox passed as parameter
	 */
	@JavascriptInterface
	public void unselectCheckBoxOrRadioButton(String imageCHK_OR_RADNames) {
		SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UNSELECT_CHECKBOX_OR_RADIOBUTTON, syncUI, imageCHK_OR_RADNames);

		//Attende che l'interfaccia utente abbia eseguito l'operazione
		waitingUi(syncUI);
	}
	
	/**
	 * Refresh current form
	 */
	@JavascriptInterface
	public void refresh() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_REFRESH, null);
	}
	
	/**
	 * Open external url
	 */
	@JavascriptInterface
	public void showExternal(String urlExternal) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlExternal));
		// Starts the viewer in a new task. An unparsable or unhandled URL surfaces as an exception
		// from startActivity to the calling script.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getFrmMdcApp().startActivity(intent);
	}
	
	/**
	 * Open specified APP (idapplication)
	 */
	@JavascriptInterface
	public void showApp(int idApplication) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_APP, null, Integer.valueOf(idApplication));
	}
	
	/**
	 * Mark the APP to be reopened upon opening (AppBar mode only)
	 */
	@JavascriptInterface
	public void restartAppUponOpening(int idApplication) {
		// Only queues the app when the app bar is enabled; otherwise the script gets an error and
		// nothing is queued.
		if (AppParams.getInstance().getBooleanValue("guicustomenableappbar") == true) {
			App.getInstance().addForceReopenQuestionnaireIdq(Integer.valueOf(idApplication));
		} else {
			printJsError(getClass().getName(), "restartAppUponOpening.restartAppUponOpening(int idApp)", "Work in AppBar mode only");
		}
	}
	
	/**
	 * Show the detail of the given program type and code
	 */
	@JavascriptInterface
	public void showTgDetail(String typeProgram, String code) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_TG_DETAIL, null, typeProgram, code);
	}
	
	/**
	 * Move to previus form
	 */
	@JavascriptInterface
	public void prev() {
		// Unlike the other argument-less events, this one passes two explicit null arguments.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_PREV, null, null, null);
	}
	
	/**
	 * Move to next form
	 */
	@JavascriptInterface
	public void next() {
		// Moves forward without requiring all passes.
		next(false);
	}
	
	/**
	 * Move to next form with possibly validation
	 */
	@JavascriptInterface
	public void next(boolean requireAllPasses) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_NEXT, null, Boolean.valueOf(requireAllPasses));
	}

	/**
	 * Close any waiting modal dialog
	 */
	@JavascriptInterface
	public void hideWaitingDialog() {
		ProgressDialog.dismissWaitingDialog();
	}

	/**
	 * Display waiting modal dialog
	 */
	@JavascriptInterface
	public void showWaitingDialog(boolean enableText) {
		// True shows the dialog variant with text; false shows the plain one.
		if (enableText == true) {
			ProgressDialog.showWaitingDialogMessage(getFrmMdcApp());
		} else {
			ProgressDialog.showWaitingDialog(getFrmMdcApp());
		}
	}

	/**
	 * Display waiting modal dialog
	 */
	@JavascriptInterface
	public void showWaitingDialog(boolean enableText, String message) {
		if (enableText == true) {
			ProgressDialog.showWaitingDialogMessage(getFrmMdcApp(), message);
		} else {
			ProgressDialog.showWaitingDialog(getFrmMdcApp());
		}
	}
	
	@JavascriptInterface
	public void updateBadgeCounter(int recordCounter) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UPDATE_BADGE_COUNTER, null, Integer.valueOf(recordCounter));
	}

	/**
	 * Open camera
	 */
	@JavascriptInterface
	public void captureCameraBarcode() {
		// Rear camera, single-scan mode, no skip codes.
		captureCameraBarcode(false, false, "");
	}

	/**
	 * Open camera
	 */
	@JavascriptInterface
	public void captureCameraBarcode(boolean useFrontCamera, boolean bulkMode) {
		captureCameraBarcode(useFrontCamera, bulkMode, "");
	}

	/**
	 * Open camera passing json with array string on invalid skip codes
	 */
	@JavascriptInterface
	public void captureCameraBarcode(boolean useFrontCamera, boolean bulkMode, String jsonArraySkipCodes) {
		// Defaults: torch on, sound off.
		captureCameraBarcode(useFrontCamera,  bulkMode, jsonArraySkipCodes, true, false);
    }
	
	/**
	 * Open camera passing json with array string on invalid skip codes
     */
    @JavascriptInterface
	public void captureCameraBarcode(boolean useFrontCamera, boolean bulkMode, String jsonArraySkipCodes, boolean enableTorch, boolean enableSound) {
    	// Defaults for the shorter overloads: the scanner closes itself, with a timeout of 2000.
    	captureCameraBarcode(useFrontCamera, bulkMode, jsonArraySkipCodes, enableTorch, enableSound, true, 2000);
    }
    
    /**
     * Open camera passing json with array string on invalid skip codes
     */
	@JavascriptInterface
	public void captureCameraBarcode(boolean useFrontCamera, boolean bulkMode, String jsonArraySkipCodes, boolean enableTorch, boolean enableSound, boolean autoCloseScanner, int scannerTimeout) {
		final Gson objGson = new Gson();
		Vector<String> arraySkipCodes = new Vector<String>();
		try {
			// With an empty string, as the shorter overloads pass, Gson returns null, so the event
			// receives null rather than an empty list. With the raw Vector type, JSON numbers
			// arrive as Double, not String.
			arraySkipCodes = objGson.fromJson(jsonArraySkipCodes, Vector.class);
		} catch (Exception e) {
			// On malformed JSON the empty Vector created above is kept, and the scanner is still
			// opened.
			printJsExceprion(getClass().getName(), "captureCameraBarcode(boolean frontCamera, boolean bulkMode, String jsonArraySkipCodes...)", e);
		}
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE, null, useFrontCamera, bulkMode, arraySkipCodes, enableTorch, enableSound,  autoCloseScanner, scannerTimeout);
    }
	
	/**
	 * Close camera
	 */
	@JavascriptInterface
	public void closeCaptureCameraBarcode() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_CLOSE_CAPTURE_CAMERA_BARCODE, null);
    }
	

	/**
	 * Enable-disable current form restore last scroll position
	 */
	@JavascriptInterface
	public void setCurrentFormRestoreScrollPosition(boolean restore) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_RESTORE_SCROLL_POSITION, null, Boolean.valueOf(restore));
	}

	/**
	 * Logout
	 */
	@JavascriptInterface
	public void logout() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_LOGOUT, null);
    }

	/*
 	* Open single form as a dialog
 	*/
	@JavascriptInterface
	public void showSingleFormAsDialog(int idPlan, String tgProg, String tgCode) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_FORM_AS_DIALOG, null, idPlan, tgProg, tgCode);
	}


	
// =============================================================================	
// Statics method
// =============================================================================	
	public final static String getName() { return "JSMUi"; }
	
	
	/**
	 * Class SyncUI
	 */
	private class SyncUI implements JSMEventCallback {
		/**
		 * A single-use latch: it starts as waiting, and uiDone() only ever clears it, so each
		 * blocking call creates its own instance.
		 */
		private volatile boolean waitinigUI 	= true;	// Attende l'esecuzione da parte dell'interfaccia utente
		private int 	uiValue 	= 0;	// Valore restituito dall'uiInterface
		
		
		public SyncUI() {
			super();
			waitinigUI = true;
		}
		
		@Override
		public void uiDone() {
			//Indica che il processo ha concluso l'esecuzione dell'interfaccia utente
			waitinigUI = false;
		}
		
		@Override
		public void setUIValue(int value) {
			//Imposta il valore di ritorno per l'uiThread
			uiValue = value;
		}
		
		public boolean isWaitinigUI() {
			return waitinigUI;
		}
		
		public int getUiValue() {
			return uiValue;
		}
	}


}
