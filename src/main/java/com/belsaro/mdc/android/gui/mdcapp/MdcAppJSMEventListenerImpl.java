package com.belsaro.mdc.android.gui.mdcapp;

import android.os.Message;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode.IpBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventCallback;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventID;
import com.belsaro.mdc.android.advancedfeatures.script.event.JSMEventListener;
import com.belsaro.mdc.android.advancedfeatures.script.model.JSIntentExtra;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerHtml;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.eventbus.ScriptEvent;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives script events, queues them on JSEventHandler and dispatches each by numeric id to the
 * UI of FrmMdcApp. The JSContext given at construction decides how the html panel events are
 * routed.
 */
class MdcAppJSMEventListenerImpl implements AppParams.ParamsKeys, JSMEventListener {

    private FrmMdcApp mFrmMdcApp = null;
    private JSContext mJsContext = null;
    private JSEventHandler mJsEventHandler = null;

    private boolean mAppBarEnable = false;

    /**
     * Constructor
     * @param frmMdcApp
     */
    public MdcAppJSMEventListenerImpl(FrmMdcApp frmMdcApp, JSContext jsContext) {
        this.mFrmMdcApp   = frmMdcApp;
        this.mJsContext   = jsContext;
        // Read once here. The appBar events 1130 and 1180 and the sync routing of 4000 use this
        // value and do not see later changes to the parameter.
        this.mAppBarEnable = AppParams.getInstance().getBooleanValue("guicustomenableappbar");

        mJsEventHandler = new JSEventHandler();
    }

    /**
     * Implements method of JSMEvent Listener, will be call from JavaScript code
     */
    @Override
    public void onJSMEvent(int eventId, JSMEventCallback jsmEventCallback, Object... params)
    {
        // A Message carries one object, so the callback and the arguments travel together in it
        // while the event id goes in arg1. The event is handled later by JSEventHandler, not
        // inside this call.
        JSEventHandlerMessageObj messageObj = new JSEventHandlerMessageObj(jsmEventCallback, params);

        // Invio il messaggio al mainThread
        Message message = mJsEventHandler.obtainMessage();
        message.arg1 = eventId;
        message.obj  = messageObj;
        mJsEventHandler.sendMessage(message);
    }


    private String getJSContextAsString() {
        String jsContextString = "";
        // A null mJsContext throws NullPointerException at this switch. Every constant has a
        // label, so the empty string is returned only if a constant is added without one.
        switch (mJsContext) {
            case JS_CONTEXT_GLOBAL :
                jsContextString = "GLOBAL";
                break;
            case JS_CONTEXT_APP    :
                jsContextString = "APP";
                break;
            case JS_CONTEXT_FORM   :
                jsContextString = "FORM";
                break;
        }
        return jsContextString;
    }

    /**
     * Get a string from res string
     * Note : this is for handler access
     */
    private String getString(int id) {
        return mFrmMdcApp.getString(id);
    }

    /**
     * Get the current dataCollection
     * Note : this is for handler access
     */
    private AppDataCollection getCurrentDataCollection() {
        return mFrmMdcApp.getCurrentDataCollection();
    }

    /**
     * Get the panelQuestion of current question
     * Note : this is for handler access
     */
    private PanelQuestion getCurrentPanelQuestion() {
        return mFrmMdcApp.getCurrentPanelQuestion();
    }

    private FrgDataCollectionChoice getDataCollectionChoiceFragment() {
        return mFrmMdcApp.getDataCollectionChoiceFragment();
    }


    /**
     * Show error info on dialog message
     * Note : this is for handler access
     */
    private void showJSErrorDialog(String message) {
        JSUtils.showJSErrorDialog(mFrmMdcApp, message);
    }

    /**
     * Il metodo viene chiamato per mostrare il pannello JS
     * Note : this is for handler access
     */
    private void showJSPanel(int panelHeight, boolean hasLabel, boolean needScroll) {
        mFrmMdcApp.showJSPanel(panelHeight, hasLabel, needScroll);
    }

    /**
     * load html content in JS panel
     * Note : this is for handler access
     */
    private void loadJSPanel(String fileUrlPage) {
        mFrmMdcApp.loadJSPanel(fileUrlPage);
    }

    /**
     * Hide JS Panel
     * Note : this is for handler access
     */
    private void hideJSPanel(boolean animate) {
        mFrmMdcApp.hideJSPanel(animate);
    }

    /**
     * Switch to detail view
     */
    private void showDetail(TabGenDef tabGenDef, TabGen tabGen) {
        mFrmMdcApp.showDetail(tabGenDef, tabGen);
    }

    /**
     * Show toast
     */
    private void showToast(String message) {
        mFrmMdcApp.showToast(message);
    }

    /**
     * Show dialog sync
     */
    private void showSyncDialog() {
        mFrmMdcApp.showSyncDialog();
    }


    /**
     * Mostra un messaggio con solo pulsante positivo
     */
    private void showDialog(String msg, String positiveBtn) {
        this.showDialog(msg, positiveBtn, null, null, null);
    }

    /**
     * Mostra un messaggio con solo pulsante positivo e callback
     */
    private void showDialog(String msg, String positiveBtn, FrmModel.DialogCallback callback) {
        this.showDialog(msg, positiveBtn, null, null, callback);
    }

    /**
     * Mostra un messaggio con pulsante positivo e negativo
     */
    private void showDialog(String msg, String positiveBtn, String negativeBtn, FrmModel.DialogCallback callback) {
        this.showDialog(msg, positiveBtn, negativeBtn, null, callback);
    }

    /**
     * Mostra un messaggio con pulsante positivo, negativo e neutrale
     */
    private void showDialog(String msg, String positiveBtn, String negativeBtn, String neutralBtn, FrmModel.DialogCallback callback) {
        // The shorter overloads end here with an empty title, timeout 0 and timeout value 0.
        this.showDialog("", msg, positiveBtn, negativeBtn, neutralBtn, 0, 0, callback);
    }


    /**
     * Mostra un messaggio con titolo, pulsante positivo, negativo e neutrale sull'ultima form visualizzata
     */
    private void showDialog(String title, String msg, String positiveBtn, String negativeBtn, String neutralBtn, int timeout, int timeoutValue, FrmModel.DialogCallback callback) {
        // When no form has been shown, nothing is displayed and the callback never runs.
        FrmModel lastShowed = FrmModel.getLastShowedForm();
        if (lastShowed != null) {
            lastShowed.showDialog(title, msg, positiveBtn, negativeBtn, neutralBtn, timeout, timeoutValue, callback);
        }
    }


    /**
     * Abort collection
     */
    private void abortCollection(boolean withConfirmationDialog) {
        mFrmMdcApp.abortCollection(!withConfirmationDialog); // its flag: skip the confirmation
    }

    /**
     * Show next Ui
     */
    private void nextUI(FrmMdcAppController.NextForceIsLast forceIsLast, boolean forwardDirection, int jumpQuestion, boolean isScriptContext) {
        mFrmMdcApp.nextUI(forceIsLast, forwardDirection, jumpQuestion, isScriptContext);
    }


    /**
     * Refresh del form/domanda o dialog (se previsto)  con domanda SinglelookUpMaps corrente
     */
    private void jsRefresh() {
        // getCurrentQuestion is called without a null check, so a current data collection is
        // required.
        AppDataCollection dataCollection    = getCurrentDataCollection();
        PanelQuestion     panelQuestion     = getCurrentPanelQuestion();
        Question          currentQuestion   = dataCollection.getCurrentQuestion();

        // Se la domanda è una singleLookUpMaps con presentazione delegata alla domanda fai la refresh sulla domanda
        if (currentQuestion.getMacroTipo() == 10007 && currentQuestion.isSingleLookupMapsPresentation()) {
            // Se la domanda è visibile esegui il refresh
            if (panelQuestion != null)
                panelQuestion.refresh();

        } else {
            // Altrimenti se è presente un dialog specifico per il singleForm esegui la refresh su di esso,
            // se non è presente un dialog specifico esegui la refresh sul form applicativo mdcApp
            DlgMdcApp dlgMdcApp = mFrmMdcApp.getCurrentSingleFormDialog();
            if (dlgMdcApp != null)
                dlgMdcApp.refresh();
            else
                mFrmMdcApp.refresh();
        }

        System.gc();
    }








    /**
     * Handler class
     */
    private class JSEventHandler extends MdcHandler {

        /**
         * Esegue la callBack in javaScript della domanda messaggio corrente
         */
        private void messageDialogCallBack(final int messageExtCallbackRef, final int userAction) {

            // Recupera il data collection corrente
            Question currentQuestion = getCurrentDataCollection().getCurrentQuestion();

            // JS CallBack
            JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {

                // Only an advance greater than 1 moves the questionnaire, after closing any camera
                // barcode form. An advance of 0 or 1 resumes the barcode capture paused when the
                // dialog opened.
                @Override
                public void onReturn(int jumpAdvancements, boolean withCommiCheckConstraints) {
                    // Se è richiesto un avanzamento
                    if (jumpAdvancements > 1) {

                        // Se è attivo il form di lettura barcode da camera chiudi la view del lettore
                        closeAcquireCameraBarcode();

                        // In tal caso solleva l'avanzamento domanda
                        nextUI(FrmMdcAppController.NextForceIsLast.NONE, true, jumpAdvancements, true);

                    } else {
                        // Altrimenti riprendi l'acquisizione barcode sospesa all'apertura del dialog
                        resumeAcquireBarcode();
                    }
                }

                // The error is shown first and capture is then resumed, so a failing script
                // callback still ends the pause started by the dialog.
                @Override
                public void onError(String error) {
                    // Mostra il messaggio di errore
                    showJSErrorDialog(error);
                    // Riprendi l'acquisizione barcode sospesa all'apertura del dialog
                    resumeAcquireBarcode();
                }
            };



            // Invoca la messageCallback javaScript in funzione del tipo di domanda e del contesto corrente
            if ( (currentQuestion.getTipo() == 190 || currentQuestion.getTipo() == 19) && (mJsContext == JSContext.JS_CONTEXT_FORM) ) {
                // Invoca la messageCallback sul pannello della QuestionAnswerHtml
                PanelQuestionAnswerHtml panelQuestionAnswerHtml = (PanelQuestionAnswerHtml) getCurrentPanelQuestion();
                // For types 190 and 19 in the FORM context the current panel is cast to
                // PanelQuestionAnswerHtml. Any other panel type throws ClassCastException, and a
                // null panel throws NullPointerException.
                panelQuestionAnswerHtml.messageCallback(currentQuestion.getIdd(), messageExtCallbackRef, userAction, jsReturnCallBack);

            } else {
                // Invoca la messageCallback standard in tutti gli altri casi
                AppDataCollectionScript.getInstance().messageCallback(currentQuestion.getIdd(), messageExtCallbackRef, userAction, jsReturnCallBack);
            }
        }


        /**
         * Esegue la callBack di location in javaScript
         */
        private void locationCallBack(final int callbackRef, final boolean timeout, final String cityAddress, final double latitude, final double longitude) {

            // Esegue la callBack su un nuovo Handler con un ritardo di 500ms
            MdcHandler handler = new MdcHandler() {
                // The current question is looked up when this delayed message is handled, 500 ms
                // after the location event, not when the event arrived.
                @Override
                public void handleMessage(Message msg) {
                    // Recupera il data collection corrente
                    Question curQuestion = getCurrentDataCollection().getCurrentQuestion();

                    // JS CallBack
                    JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {

                        @Override
                        public void onReturn(int jumpAdvancements, boolean withCommiCheckConstraints) {
                            // Non prevista nessuna azione
                        }

                        @Override
                        public void onError(String error) {
                            // Mostra il messaggio di errore
                            showJSErrorDialog(error);
                        }
                    };

                    // Invoca la callBack di location sul JS per la domanda corrente
                    AppDataCollectionScript.getInstance().locationCallback(curQuestion.getIdd(), callbackRef, timeout, cityAddress, latitude, longitude, jsReturnCallBack);
                }
            };

            // Invia il messaggio con ritardo di 500ms
            handler.sendEmptyMessageDelayed(0, 500);
        }

        /**
         * Fire un evento di un panel con html
         */
        private void fireHtmlPanelEvent(final String data) {

            // Recupera il data collection corrente
            Question currentQuestion = getCurrentDataCollection().getCurrentQuestion();

            // Solo per domande html/barcode nel contesto APP
            if ( (currentQuestion.getTipo() == 190 || currentQuestion.getTipo() == 19) && (mJsContext == JSContext.JS_CONTEXT_APP) ) {

                // Recupera l'htmlPanel corrente
                PanelQuestionAnswerHtml panelQuestionAnswerHtml = (PanelQuestionAnswerHtml) getCurrentPanelQuestion();

                // Verifica che ci sia un htmlPanel su cui eseguire l'evento
                if (panelQuestionAnswerHtml != null) {
                    // Runs only for types 190 and 19 in the APP context with a panel present.
                    // Other types or contexts drop the event without an error.
                    panelQuestionAnswerHtml.fireHtmlPanelEvent(currentQuestion.getIdd(), data, new JSReturnCallBack() {
                        @Override
                        public void onReturn(int i, boolean b) {
                        }

                        @Override
                        public void onError(String error) {
                            showJSErrorDialog(error);
                        }
                    });
                } else {
                    // Reached when type and context match but no html panel is shown.
                    showJSErrorDialog("HtmlPanel not exist.\nTry to use method in other event.");
                }
            }
        }


        /**
         * Recupera la form del barcode, se FrmModel corrente non è tale forma ritorna null
         */
        private FrmBarcode getBarcodeForm() {
            // Returns null when the last shown form is not a FrmBarcode or when reading it throws,
            // so every caller null-checks.
            FrmBarcode barcodeForm = null;
            try {
                if (FrmModel.getLastShowedForm() instanceof FrmBarcode)
                    barcodeForm = (FrmBarcode)FrmModel.getLastShowedForm();
            } catch (Exception e) {
                Logger.e(e);
            }
            return barcodeForm;
        }


        /**
         * Pause Acquire Barcode e relativa cattura Barcode Manager
         */
        private void pauseAcquireBarcode() {
            // Esegui la PauseAcquire del barcode nella view camera (FrmBarcode)
            FrmBarcode barcodeForm = getBarcodeForm();
            // The IpBarcodeManager capture is paused below whether or not a camera form is shown.
            if (barcodeForm != null)
                barcodeForm.pauseAcquireBarcode();

            // Sospende la cattura dei barcode
            IpBarcodeManager.getInstance().pauseBarcodeCapture();

        }

        /**
         * Resume Acquire Barcode e relativa cattura Barcode Manager
         */
        private void resumeAcquireBarcode() {
            // Esegui la ResumeAcquire del barcode nella view camera (FrmBarcode)
            FrmBarcode barcodeForm = getBarcodeForm();
            if (barcodeForm != null)
                barcodeForm.resumeAcquireBarcode();

            // Riprende la cattura dei barcode
            IpBarcodeManager.getInstance().resumeBarcodeCapture();
        }

        /**
         * Chiudi la view del barcode da camera
         */
        private void closeAcquireCameraBarcode() {
            // Chiudi la form del barcode (FrmBarcode) se visualizzata
            FrmBarcode barcodeForm = getBarcodeForm();
            if (barcodeForm != null)
                barcodeForm.finish();
        }


        /**
         * Invia il risultato del broadcast ricevuto ad AppDataCollectionScript
         */
        private void onBroadcastResult(final String action, final Vector<JSIntentExtra> jsIntentExtras, final int resultCode, final boolean abortBroadcast) {
            // Returns need no action here. Script errors are shown in a dialog.
            AppDataCollectionScript.getInstance().onBroadcastReceiverApp(action, jsIntentExtras, resultCode, abortBroadcast, new JSReturnCallBack() {
                @Override
                public void onReturn(int jumpAdvancements, boolean withCommitCheckConstraints) {
                    // Non prevista nessuna azione
                }

                @Override
                public void onError(String error) {
                    showJSErrorDialog(error);
                }
            });
        }



        /**
         * Se non si è occupati imposta lo stato occupato ed esegue la sincronizzazione
         * @param showSyncingDialog mostra il dialog di sincronizzazione
         */
        private void startSyncUI(boolean showSyncingDialog) {
            // Se occupato esce
            if (!AppStatus.ifFreeSetBusy( "MdcAppJSMEventListenerImpl.startSyncUI" )) return;

            // Reached only when ifFreeSetBusy took the busy state above. A sync request made while
            // busy is dropped without any message.
            startSync(showSyncingDialog);
        }


        /**
         * Esegue la procedura di sincronizzazione tramite AppSync
         * @param showSyncingDialog mostra il dialog di sincronizzazione
         */
        private void startSync(boolean showSyncingDialog) {

            // Esegui la richiesta di sincronizzazione
            // Lo stato occupato verrà rilasciato nel listenerSync al termine della sincronizzazione
            if (AppSync.getInstance().asyncSyncData(mFrmMdcApp, new SyncProcessSyncDataListener() {
                @Override
                public void onSyncProcessStartSync() {
                }

                @Override
                public void onSyncProcessShowMessage(String messageToShow) {
                }

                @Override
                public void onSyncProcessEndSyncData(final boolean syncProcessSuccessfull, final boolean syncProcessFatalError, final boolean forceSyncCompletedHttpSuccessful, final int newMasterCount, final int updateMasterCount, final boolean deviceClearedByFlash) {
                    // Releases the busy state taken in startSyncUI. Only the end-of-sync callback
                    // does this, and it runs on the main thread through MainThreadUtil. The sync
                    // dialog is shown only when asyncSyncData returns true.
                    MainThreadUtil.runOnMainThread(() -> AppStatus.release( MdcAppJSMEventListenerImpl.class.getSimpleName() + ".startSync.onSyncProcessEndSyncData" ));
                }
            })) {
                // Solo se richiesto mostra il dialog di syncing
                if (showSyncingDialog)
                    showSyncDialog();
            }
        }








        /**
         * Il metodo riceve gli eventi di appScript/dataCollectionScript eseguiti sul JavaScript
         */
        @Override
        public void handleMessage(Message msg)
        {
            // Recupera il data collection corrente
            AppDataCollection dataCollection = getCurrentDataCollection();

            // Recupera il panelQuestion corrente
            PanelQuestion mPanelQuestion = getCurrentPanelQuestion();

            // Recupero l'id evento e i parametri associati all'evento
            int jsmEvent = msg.arg1;
            Object[] params;
            JSMEventCallback jsmEventCallback;

            // Only onJSMEvent fills obj, so it is normally set. If it is null, every case that
            // reads params throws, and outside a try block that exception leaves handleMessage.
            if (msg.obj != null) {
                JSEventHandlerMessageObj messageObj = (JSEventHandlerMessageObj) msg.obj;
                params = messageObj.getParams();
                jsmEventCallback = messageObj.getJsmEventCallback();
            } else {
                params = null;
                jsmEventCallback = null;
            }

            // Invia notifica ScriptEvent al subscriber
            EventBus.getDefault().post( new ScriptEvent(jsmEvent) );

            switch( jsmEvent )
            {
                // **********
                // Common event
                // **********

                // app(). Visualizza un toast con il message passato come parametro al metodo
                case JSMEventID.EVENT_ID_JSMUI_SHOW_TOAST :
                    // A non-String params[0] throws ClassCastException, which is not caught here.
                    showToast( (String) params[0] );
                    break;

                // dialog(). Il metodo mostra la message passata come parametro e restituisce il pulsante premuto alla callback
                case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE :
                    // Sospende l'acquisizione barcode durante il dialog
                    pauseAcquireBarcode();
                    // Layout: 0 title, 1 message, 2 button label (optional: showMessageSimple sends
                    // none, and the button reads OK).
                    showDialog(
                            (String) params[0],
                            (String) params[1],
                            params.length > 2 ? (String) params[2] : getString(R.string.ok),
                            null, null, 0, 0,
                            new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String extra) {
                                    // The callback gets 1 for positive and 2 for negative. The
                                    // value is set before uiDone so it is in place when completion
                                    // is signalled.
                                    if (jsmEventCallback != null) {
                                        jsmEventCallback.setUIValue(1);
                                        jsmEventCallback.uiDone();
                                    }
                                    // Paired with the pauseAcquireBarcode at the start of this
                                    // case. Both buttons resume capture whether or not a callback
                                    // was supplied.
                                    resumeAcquireBarcode();
                                }
                                @Override
                                public void onNegativeButton() {
                                    if (jsmEventCallback != null) {
                                        jsmEventCallback.setUIValue(2);
                                        jsmEventCallback.uiDone();
                                    }
                                    resumeAcquireBarcode();
                                }
                                @Override
                                public void onNeutralButton() {}
                            });
                    break;

                // dialog() . Il metodo mostra la message passata come parametro e si pone in ascolto dei bottoni (positivo, negativo o neutrale)
                case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK :
                    // Sospende l'acquisizione barcode durante il dialog
                    pauseAcquireBarcode();
                    // params[0] is the script-side callback reference. messageDialogCallBack gets
                    // 1, 2 or 3 for positive, negative or neutral. Barcode capture is resumed or
                    // the form closed only when that script callback returns.
                    final int idRefMessageCallback = (Integer)params[0];
                    showDialog(
                            (String) params[1],
                            (String) params[2],
                            (String) params[3],
                            null, null, 0, 0,
                            new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String extra) { messageDialogCallBack(idRefMessageCallback, 1); }
                                @Override
                                public void onNegativeButton() { messageDialogCallBack(idRefMessageCallback, 2); }
                                @Override
                                public void onNeutralButton() { messageDialogCallBack(idRefMessageCallback, 3); }
                            });
                    break;

                // dialog() . Il metodo mostra la message passata come parametro con titolo e timeout e si pone in ascolto dei bottoni (positivo, negativo o neutrale)
                case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK_TIMEOUT :
                    // Sospende l'acquisizione barcode durante il dialog
                    pauseAcquireBarcode();
                    // Layout: 0 callback reference, 1 title, 2 message, 3 to 5 positive, negative
                    // and neutral labels, 6 and 7 the codes the callback gets for the positive and
                    // negative buttons (neutral: 3). No timeout. These casts are not inside a try
                    // block.
                    final int idRefMessageCallbackTimeout = (Integer)params[0];
                    final int positiveButtonCode = (Integer) params[6], negativeButtonCode = (Integer) params[7];
                    showDialog(
                            (String) params[1],
                            (String) params[2],
                            (String) params[3],
                            (String) params[4],
                            (String) params[5],
                            0,
                            0,
                            new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String extra) { messageDialogCallBack(idRefMessageCallbackTimeout, positiveButtonCode); }
                                @Override
                                public void onNegativeButton() { messageDialogCallBack(idRefMessageCallbackTimeout, negativeButtonCode); }
                                @Override
                                public void onNeutralButton() { messageDialogCallBack(idRefMessageCallbackTimeout, 3); }
                            });
                    break;


                // webView. Mostra il pannello JS con l'altezza definita per parametri
                case JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL :
                    // Determina l'altezza del pannello JS da mostrare
                    int height = NumberUtils.convertStringToInteger((String) params[0], 0);
                    // A height that does not parse as an integer becomes 0.
                    showJSPanel(height, false, true);
                    break;
                // webView. Mostra il pannello JS con l'altezza definita per parametri e imposta l'etichetta
                case JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL_PERC :
                    // Determina l'altezza del pannello JS da mostrare
                    height = NumberUtils.convertStringToInteger((String) params[0], 0);
                    // Same height rule as 1050, but the panel is shown with its label.
                    showJSPanel(height, true, true);
                    break;

                // webView. Nasconde il pannello JS
                case JSMEventID.EVENT_ID_JSMUI_HIDE_JSPANEL :
                    hideJSPanel(true);
                    break;

                // webView. Load, carica un html in html panel
                case JSMEventID.EVENT_ID_JSMUI_WRITE_JSPANEL :
                    // Determina il percorso del file da caricare
                    String fileUrlPage = StringUtils.trim((String) params[0]);

                    loadJSPanel("file://" + fileUrlPage);
                    break;

                // question. Seleziona tutti i checkBox
                case JSMEventID.EVENT_ID_JSMUI_SELECT_ALL_CHECKBOX :
                    if (mPanelQuestion != null) {
                        mPanelQuestion.onSelectAllCheckBox();
                    }
                    // uiDone is signalled even when no question panel is present, so the callback
                    // completes in both branches.
                    if (jsmEventCallback != null)
                        jsmEventCallback.uiDone();
                    break;

                // question. Deseleziona tutti i checkBox o radioButton
                case JSMEventID.EVENT_ID_JSMUI_UNSELECT_ALL_CHECKBOX_OR_RADIOBUTTON :
                    if (mPanelQuestion != null) {
                        mPanelQuestion.onUnselectAllCheckBoxOrRadioButton();
                    }
                    if (jsmEventCallback != null)
                        jsmEventCallback.uiDone();
                    break;

                // question. Seleziona il checkBox o radioButton indicato dal parametro
                case JSMEventID.EVENT_ID_JSMUI_SELECT_CHECKBOX_OR_RADIOBUTTON :
                    // params[0] is read only when a panel exists. Without a panel, a missing
                    // argument does not throw.
                    if (mPanelQuestion != null) {
                        String labelCheckBoxOrRadioButtonToSelect = (String) params[0];
                        mPanelQuestion.onSelectCheckBoxOrRadioButton(labelCheckBoxOrRadioButtonToSelect);
                    }
                    if (jsmEventCallback != null)
                        jsmEventCallback.uiDone();
                    break;

                // question. Deseleziona il checkBox o radioButton indicato dal parametro
                case JSMEventID.EVENT_ID_JSMUI_UNSELECT_CHECKBOX_OR_RADIOBUTTON :
                    if (mPanelQuestion != null) {
                        String labelCheckBoxOrRadioButtonToUnSelect = (String) params[0];
                        mPanelQuestion.onUnselectCheckBoxOrRadioButton(labelCheckBoxOrRadioButtonToUnSelect);
                    }
                    if (jsmEventCallback != null)
                        jsmEventCallback.uiDone();
                    break;

                // appBar. Mostra l'app indicata dal codice passato come parametro
                case JSMEventID.EVENT_ID_JSMUI_SHOW_APP :
                    // appBar events are ignored when the app bar is disabled. In that case the
                    // camera barcode form is not closed either.
                    if (mAppBarEnable) {
                        closeAcquireCameraBarcode();
                        try {
                            int iCode = (Integer) params[0];
                            // A non-Integer code or a failure in the fragment call is logged, and
                            // no app is shown.
                            getDataCollectionChoiceFragment().asyncShowAppUI(iCode, true);
                        } catch (Exception ex) { Logger.e(ex); }
                    }
                    break;

                // navigator. Apre un dataCollection master detail
                case JSMEventID.EVENT_ID_JSMUI_SHOW_TG_DETAIL :
                    closeAcquireCameraBarcode();
                    mFrmMdcApp.showDetail( (String) params[0], (String) params[1] );
                    break;

                // navigator. Mostra la form/question con i dati corrente (refresh della view)
                case JSMEventID.EVENT_ID_JSMUI_REFRESH :
                    jsRefresh();
                    break;

                // navigator. Esegue il next del questionario
                case JSMEventID.EVENT_ID_JSMUI_NEXT :
                    // A non-Boolean params[0] is logged and no next step is taken. The camera form
                    // is closed before the cast either way.
                    closeAcquireCameraBarcode();
                    try {
                        boolean forceIsLast = (Boolean) params[0];
                        mFrmMdcApp.asyncNext(forceIsLast);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // navigator. Torna alla domanda precedente del questionario
                case JSMEventID.EVENT_ID_JSMUI_PREV :
                    // Going back from the first question aborts the collection without a
                    // confirmation dialog instead of moving back.
                    closeAcquireCameraBarcode();

                    // Se ci troviamo alla prima domanda e si effettua il back.
                    if (dataCollection.isFirstQuestion()) {
                        // Richiedi l'abort
                        mFrmMdcApp.abortCollection(false);
                    } else {
                        // Altrimenti vai indietro di una domanda
                        mFrmMdcApp.asyncBack();
                    }
                    break;

                // appBar. Aggiorna il contatore del badge
                case JSMEventID.EVENT_ID_JSMUI_UPDATE_BADGE_COUNTER :
                    if (mAppBarEnable) {
                        try {
                            int countersCount = (Integer) params[0];
                            getDataCollectionChoiceFragment().updateBadgeCounter(countersCount);
                        } catch (Exception ex) {Logger.e(ex);}
                    }
                    break;


                // app. Mostra la form di scansione dei barcode.
                case JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE :
                    try {

                        // Recupera i parametri passati dal .js
                        boolean useFrontCamera = (Boolean)params[0];
                        // Layout: 0 front camera, 1 bulk mode, 2 skip codes, 3 torch, 4 sound,
                        // 5 auto close, 6 timeout; the capture form takes none of 3 to 6, so
                        // duplicates and the Done button go as for the question's own capture.
                        boolean bulkMode = (Boolean)params[1];
                        Vector<String> skipCodes = (Vector<String>)params[2];

                        // Esegui l'activity di scan barcode
                        mFrmMdcApp.showBarcodeCaptureForm(null, 0, useFrontCamera, bulkMode, skipCodes, !dataCollection.getCurrentQuestion().isBarcodeBulkModeAcceptDuplicateCode(), false);

                    } catch (Exception ex) {
                        Logger.e(ex);
                    }
                    break;

                // navigator. autoRestoreScrollPosition()
                case JSMEventID.EVENT_ID_JSMUI_RESTORE_SCROLL_POSITION :
                    try {
                        boolean enabledAutoRestoreScrollPosition = (Boolean) params[0];
                        mFrmMdcApp.setAutoRestoreScrollPosition(enabledAutoRestoreScrollPosition);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;


                // app. Esegue l'azione di logout del mdcApp
                case JSMEventID.EVENT_ID_JSMUI_LOGOUT :
                    try {
                        mFrmMdcApp.logout();
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // navigator. Esegue l'apertura di un single form all'interno di un dialog
                case JSMEventID.EVENT_ID_JSMUI_SHOW_FORM_AS_DIALOG :
                    try {
                        int idd = (Integer) params[0];
                        String groupName = (String) params[1];
                        String formName = (String) params[2];
                        mFrmMdcApp.showSingleFormAsDialog(idd, groupName, formName);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // share(). Menu Share della domanda corrente
                case JSMEventID.EVENT_ID_JSMUI_SHARE_CONTENT :
                    try {
                        // A null current panel throws here and is only logged. The values 1 and 2
                        // select the share menu entry passed to the panel.
                        mFrmMdcApp.getCurrentPanelQuestion().onShareMenuClick(PanelQuestion.SHARE_MENU_CLICK_SCRIPT_PARAM_SHARE);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // share(). Menu Share della domanda corrente
                case JSMEventID.EVENT_ID_JSMUI_OPEN_CONTENT :
                    try {
                        mFrmMdcApp.getCurrentPanelQuestion().onShareMenuClick(PanelQuestion.SHARE_MENU_CLICK_SCRIPT_PARAM_OPEN);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // collection. Esegue l'abort del questionario
                case JSMEventID.EVENT_ID_JSMDC_ABORT_COLLECTION :
                    closeAcquireCameraBarcode();
                    // The script flag means "without confirmation" and is inverted here, so true
                    // aborts with no dialog.
                    boolean withoutConfirmation = (Boolean) params[0];
                    abortCollection(!withoutConfirmation);
                    break;

                // collection. Imposta il titolo del questionario
                case JSMEventID.EVENT_ID_JSMDC_SET_TITLE :
                    try {
                        String appTitle = (String) params[0];
                        mFrmMdcApp.setTitle(appTitle);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // location. Invia al JS l'indirizzo e le coordinate rilevate
                case JSMEventID.EVENT_ID_JSMLOCATION_ON_LOCATION:
                    // Layout: 0 callback reference, 1 address, 2 latitude and 3 longitude as
                    // Double. The casts are not guarded, so a wrong type throws out of
                    // handleMessage.
                    locationCallBack((Integer)params[0], false, (String)params[1], (Double)params[2], (Double)params[3]);
                    break;

                // location. Invia al JS il timeout della rilevazione
                case JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT :
                    // A timeout is reported with the timeout flag true, an empty address and
                    // coordinates 0.0, 0.0. Scripts must test the flag, since 0.0, 0.0 is also a
                    // valid position.
                    locationCallBack((Integer)params[0], true, "", 0.0, 0.0);
                    break;

                // location. Visualizza un messaggio che comunica all'operatore che la LOCATION non è stata abilitata e che per utilizzarla deve andare nelle opzione di ATTIVAZIONE POSIZIONE.
                case JSMEventID.EVENT_ID_JSMLOCATION_SHOW_DEVICE_LOCATION_SETTINGS :
                    try {
                        AppLocation.getInstance().showMessageDeviceLocationSettings(mFrmMdcApp, null);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;

                // sync. Esegue una sincronizzazione
                case JSMEventID.EVENT_ID_JSMUTIL_START_SYNC :
                    // With the app bar enabled, sync goes through the choice fragment's own
                    // startSyncUI. Otherwise it uses startSyncUI in this handler, which checks the
                    // busy state.
                    if (mAppBarEnable) {
                        try {
                            getDataCollectionChoiceFragment().startSyncUI("MdcAppJSMEventListenerImpl", true);
                        } catch (Exception ex) {Logger.e(ex);}
                    } else
                        startSyncUI(true);
                    break;


                // htmlPanelEvent(). Fire un evento di un pannello html
                case JSMEventID.EVENT_ID_JSMUTIL_FIRE_HTML_PANEL_EVENT :
                    String data = (String) params[0];
                    fireHtmlPanelEvent(data);
                    break;



                // Layout: 0 action, 1 intent extras, 2 result code, 3 abort flag. A wrong type is
                // logged and nothing is forwarded.
                case JSMEventID.EVENT_ID_JSMINTENT_BROADCASTRECEIVER :
                    try {
                        String action = (String)params[0];
                        Vector<JSIntentExtra> jsIntentExtras = (Vector<JSIntentExtra>)params[1];
                        int resultCode = (Integer)params[2];
                        boolean abortBroadcast = (Boolean)params[3];
                        onBroadcastResult(action, jsIntentExtras, resultCode, abortBroadcast);
                    } catch (Exception ex) { Logger.e(ex); }
                    break;
            }
        }
    }

    /** ***************************************************
     * JSEventHandlerMessageObj class
     *************************************************** */
    private class JSEventHandlerMessageObj {
        /**
         * Holds the array as passed to the constructor. It is null when obj was never set by
         * onJSMEvent.
         */
        private Object[] params;
        private JSMEventCallback jsmEventCallback;

        public JSEventHandlerMessageObj(JSMEventCallback jsmEventCallback, Object... params) {
            this.jsmEventCallback = jsmEventCallback;
            this.params = params;
        }
        public Object[] getParams() {
            return params;
        }
        public JSMEventCallback getJsmEventCallback() {
            return jsmEventCallback;
        }

    }

    /** ***************************************************
     * JSContext enumeration
     *************************************************** */
    public enum JSContext {
        /**
         * FORM sends message callbacks of types 190 and 19 to the html panel. APP is the only
         * context where fireHtmlPanelEvent runs.
         */
        JS_CONTEXT_GLOBAL,
        JS_CONTEXT_APP,
        JS_CONTEXT_FORM
    }

}
