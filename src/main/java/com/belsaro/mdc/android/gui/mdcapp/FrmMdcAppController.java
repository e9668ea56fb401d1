/*
 * Drives question-by-question navigation of a data collection screen. It moves forward and back
 * through the current AppDataCollection, runs the script hooks for entering and leaving each
 * question, and ends the collection by storing, aborting or saving a draft. Navigation requests
 * take a global busy flag through AppStatus (nextUI, backUI), then flow through next or back, the
 * script engine's asynchronous callbacks and refresh. The flag is released where each path ends: a
 * vetoed or blocked step, a script error, a closed collection, or the enteredQuestion hook
 * returning without a jump. In most script callbacks a return above 1 is the idd of a question to
 * jump to, and a value below 1 stops the step. Storing a finished collection first resolves the
 * questionnaire's location requirements, then runs the app exit hook, writes the data and closes
 * the screen.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Html;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionScriptListener;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.status.AppStatus;
import com.belsaro.mdc.android.gui.FrmNfcReader;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.PrintDataCollectionSummaryDialog;
import com.belsaro.mdc.android.gui.dialog.PrintDataCollectionSummaryDialogListener;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.util.FinishCallback;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Vector;

/**
 * Keeps almost no navigation state of its own: only the entered and app-bar flags and the static
 * last-refreshed idd. The current question, answers and position live in the AppDataCollection,
 * which is read afresh on each call, and every screen change goes through the owning FrmMdcApp.
 */
class FrmMdcAppController implements AppParams.ParamsKeys {

    /**
     * Idd of the question shown by the latest refresh. It is static, so it outlives this
     * controller and is shared by every instance. refresh compares it with the new question to
     * tell a re-entry of the same question from a real move. Example: after idd 12 is shown, a
     * refresh of idd 7 with moveNext false (once started) gives fromBack true; a second refresh of
     * 7 gives false.
     */
    private static int mLastRefreshedIdd = 0;

    /**
     * Owning screen; the current panel, the current collection and every UI change are reached
     * through it.
     */
    private FrmMdcApp mFrmMdcApp = null;

    /**
     * Becomes true when refresh shows the first question, and nothing here sets it back to false;
     * until then onResume sends no foreground event to the script.
     */
    private boolean mAppEntered = false;
    /**
     * Chooses, in closeCollection, between handing the close to the data collection choice
     * fragment and finishing the activity directly.
     */
    private boolean mAppBarEnable = false;


    /*****************************************************************************
     * 
     * Constructor
     * 
     ****************************************************************************/
    FrmMdcAppController(FrmMdcApp frmMdcApp) {
        mFrmMdcApp = frmMdcApp;
        // Read once here, so later changes to guicustomenableappbar are not seen by an existing
        // controller.
        mAppBarEnable = AppParams.getInstance().getBooleanValue("guicustomenableappbar");
    }


    /*****************************************************************************
     * 
     * Interface
     * 
     ****************************************************************************/
    void onResume() {
        // Skipped until the first question has been refreshed, so resuming before the app is
        // entered fires no foreground hook.
        if (mAppEntered) {
            // Notifica l'applicazione
            AppDataCollectionScript.getInstance().onForegroundApp(
                    new JSReturnCallBack() {
                        @Override
                        public void onReturn(int value, boolean async) {
                            // A return above 1 is the idd to jump to. nextUI takes the busy flag
                            // and runs next with validation and the exit script skipped, so the
                            // jump is dropped if another navigation is in progress.
                            if (value > 1) {
                                // Esegui un next senza eseguire gli event dei titoli
                                nextUI(NextForceIsLast.NONE, true, value, true);
                            }
                        }
                        @Override
                        public void onError(String error) {
                            // onResume takes no busy flag, so an error only needs the dialog.
                            showJSErrorDialog(error);
                        }
                    });
        }
    }


    /*****************************************************************************
     * 
     * Ritorna una stringa dalle risorse
     * 
     ****************************************************************************/
    private String getString(int resId) {
        return mFrmMdcApp.getString(resId);
    }

    /*****************************************************************************
     * 
     * Ritorna l'oggetto DataCollection corrente
     * 
     ****************************************************************************/
    private AppDataCollection getCurrentDataCollection() {
        // Read at call time on every use rather than cached, so each method sees the collection's
        // current position.
        return mFrmMdcApp.getCurrentDataCollection();
    }


    /*****************************************************************************
     * 
     * Ritorna il fragment di scelta della DataCollection
     * 
     ****************************************************************************/
    private FrgDataCollectionChoice getDataCollectionChoiceFragment() {
        return mFrmMdcApp.getDataCollectionChoiceFragment();
    }


    /*****************************************************************************
     * 
     * Mostra una finestra di dialogo che visualizza un errore
     * 
     ****************************************************************************/
    final void showJSErrorDialog(String errorMessage) {
        // The form serves as the dialog's context.
        JSUtils.showJSErrorDialog(mFrmMdcApp, errorMessage);
    }


    /*****************************************************************************
     * 
     * Mostra un pannello HTML nell'area dello stesso
     * 
     ****************************************************************************/
    private void showJSPanel(int rootVarId, boolean forceReload, boolean fullscreen) {
        mFrmMdcApp.showJSPanel(rootVarId, forceReload, fullscreen);
    }

    /*****************************************************************************
     * 
     * Nasconde il panel Html
     * 
     ****************************************************************************/
    private void hideJSPanel(boolean removeFragment) {
        mFrmMdcApp.hideJSPanel(removeFragment);
    }


    /*****************************************************************************
     * 
     * Mostra la finestra del wait
     * 
     ****************************************************************************/
    private void showWaitingDialog() {
        ProgressDialog.showWaitingDialog(mFrmMdcApp);
    }

    /*****************************************************************************
     * 
     * Nasconde la finestra di wait
     * 
     ****************************************************************************/
    private void hideWaitingDialog() {
        ProgressDialog.dismissWaitingDialog();
    }

    /*****************************************************************************
     * 
     * Visualizza il dettaglio di un record generico
     * 
     ****************************************************************************/
    private void showDetail(TabGenDef tabGenDef, TabGen tabGen) {
        mFrmMdcApp.showDetail(tabGenDef, tabGen);
    }


    /*****************************************************************************
     * 
     * Gestisce il BACK async
     *
     ****************************************************************************/
    void asyncBackUI() {
        // The public entry always saves the current answer before stepping back.
        asyncBackUI(true);
    }
    private void asyncBackUI(final boolean storeValue) {
        AppDataCollection dataCollection = getCurrentDataCollection();
        // There is nothing to go back to from the first question. back checks this again because
        // the position can change before the posted message runs.
        if (dataCollection.isFirstQuestion()) {
            return;
        }

        // Posting an empty message defers backUI to a later turn of the handler's message loop
        // instead of running it inside the caller's stack.
        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                backUI(storeValue);
            }
        };
        // Sent without delay, unlike the forward paths, which wait 100 ms.
        handler.sendEmptyMessage(0);
    }

    private void backUI(boolean storeValue) {
        // Takes the global busy flag. If another navigation or store already holds it, the back
        // request is dropped; otherwise the callbacks in back release it when the step ends.
        if (!AppStatus.ifFreeSetBusy("FrmMdcAppController.backUI")) {
            return;
        }
        back(storeValue);
    }

    /*****************************************************************************
     * 
     * Gestisce il BACK async
     *
     ****************************************************************************/
    void asyncBack() {
        // Same as asyncBackUI, with the answer saved first.
        asyncBack(true);
    }
    private void asyncBack(final boolean storeValue) {
        AppDataCollection dataCollection = getCurrentDataCollection();
        if (dataCollection.isFirstQuestion()) {
            return;
        }

        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Unlike asyncBackUI, this path calls back without taking the busy flag, while the
                // end branches of back still release it.
                back(storeValue);
            }
        };
        handler.sendEmptyMessage(0);
    }

    /**
     * Optionally saves the answer, closes the current panel, then asks the exit script whether and
     * where to go back. The move itself happens in the script callback. A return of 1 moves to the
     * previous question, a return above 1 jumps to that idd through nextQuestion and
     * getNextAction, and a return below 1 leaves the question in place. Example: 1 calls
     * prevQuestion then refresh(false); 25 calls nextQuestion(25); 0 releases the busy flag.
     */
    private void back(final boolean storeValue) {
        final AppDataCollection dataCollection = getCurrentDataCollection();
        // May be null when no question panel is shown; each panel call below is guarded.
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

        if (dataCollection.isFirstQuestion()) {
            return;
        }

        // Domanda corrente
        final Question currentQuestion = dataCollection.getCurrentQuestion();

        // Salva le impostazioni correnti
        if (storeValue) {
            // Saved with withSummary false, so the question's summary row is cleared. Callers that
            // pass storeValue false leave the stored answer untouched.
            storeCurrentQuestionAnswerValue(false);
        }

        // Chiama un evento di fine editing
        if (panelQuestion != null) {
            // beforeBack runs before onExit, and both run before the exit script, so the panel is
            // closed before the script hook fires.
            panelQuestion.beforeBack();
        }

        // Evento di uscita dal pannello
        if (panelQuestion != null) {
            // The second argument is false because the exit script is still to be run below. next
            // passes true here when it skips that script.
            panelQuestion.onExit(true, false);
        }

        // Esegui lo script di exit
        AppDataCollectionScript.getInstance().exitQuestion(
                currentQuestion.getIdd(),
                /*back =*/ true,
                new JSReturnCallBack() {
                    @Override
                    public void onError(String error) {
                        // A script failure ends the step: the busy flag is released first, then
                        // the error is shown and the question stays.
                        AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onError");
                        showJSErrorDialog(error);

                    }
                    @Override
                    public void onReturn(int value, boolean async) {
                        if (value >= 1) {
                            // The position may have changed while the script ran; from the first
                            // question no move is made.
                            if (!dataCollection.isFirstQuestion()) {
                                if (value > 1) {
                                    // A return above 1 is taken as a target idd, so back can land
                                    // on any question the script names, not only the previous one.
                                    AppDataCollection.NextAction next = dataCollection.nextQuestion(value);
                                    // getNextAction may itself show a dialog or start storing.
                                    // Here only NEXT triggers a refresh and only STOP a release;
                                    // LAST is left to the work getNextAction has already begun.
                                    NextAction nextAction = getNextAction(next.getNextActionCode());
                                    if (nextAction == NextAction.NEXT) {
                                        // moveNext false makes refresh treat the arrival as coming
                                        // from back when the idd changed.
                                        refresh(/*moveNext =*/ false);
                                    } else if (nextAction == NextAction.STOP) {
                                        AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onReturn("+value+")");
                                    }
                                } else {
                                    // A return of exactly 1 means a plain step to the previous
                                    // question.
                                    dataCollection.prevQuestion();
                                    refresh(/*moveNext =*/ false);
                                }
                            }
                        } else {
                            // Below 1 the script vetoes the back step; the question stays and the
                            // flag is freed.
                            AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onReturn("+value+")");
                        }
                    }
                }
        );
    }


    /*****************************************************************************
     * 
     * Gestisce lo store collection async
     * 
     ****************************************************************************/
    private void asyncStoreCollection() {
        // The waiting dialog is shown before the store is posted, and storeCollection runs 100 ms
        // later through the handler. hideWaitingDialog is called again on each outcome of the
        // location flow.
        showWaitingDialog();
        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                storeCollection();
            }
        };
        handler.sendEmptyMessageDelayed(0, 100);
    }


    /*****************************************************************************
     * 
     * Gestisce lo store collection
     * 
     ****************************************************************************/
    private void storeCollection() {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();

        // Handler per la gestione della localizzazione
        final MdcHandler lastLocationHandler = new MdcHandler() {
            // Collects the outcomes of the location flow as message codes. Code 1 means a required
            // location could not be obtained, code 2 means an optional one is missing, and code 3
            // carries the LocationData in msg.obj. Routing them through one handler gives every
            // outcome the same ending.
            public void handleMessage(android.os.Message msg) {
                // Hidden first on every code, since each one ends the waiting phase.
                hideWaitingDialog();

                switch (msg.what) {
                    // Code 1: the collection is not stored. The busy flag is released and the
                    // current question stays on screen.
                    case 1:
                        // messaggio di impossibilità a recuperare la localizzazione
                        mFrmMdcApp.showDialog(  getString(R.string.msgFrmQuestionEndQNoOkGps),
                                getString(R.string.ok));
                        AppStatus.release("FrmMdcAppController.storeCollection.lastLocationHandler(1)");

                        break;

                    // Code 2: the optional location is missing, so the collection is stored with a
                    // null location.
                    case 2:
                        // Gps opzionale
                        storeCollectionHelper(null);
                        break;

                    // Code 3: the location delivered by onLocationAvailable is stored with the
                    // collection.
                    case 3:
                        storeCollectionHelper((LocationData)msg.obj);
                        break;
                }
            }
        };

        // Recuper le informazioni sulle impostazioni geografiche
        // Esiste qualche impostazione ?
        final QuestionnaireExt curentQuestionnaireExt = dataCollection.getCurrentQuestionnaire().getQuestionnaireExt();
        // A location is sought only when the questionnaire extension exists and sets at least one
        // of the four required or optional flags. Otherwise the collection is stored without a
        // location.
        if (curentQuestionnaireExt != null && (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isGPSLocationOptional() ||
                                               curentQuestionnaireExt.isCoarseLocationRequired() || curentQuestionnaireExt.isCoarseLocationOptional() ))
        {
            // Prerequisito ACCESS_FINE_LOCATION
            mFrmMdcApp.getPermission(   Manifest.permission.ACCESS_FINE_LOCATION, 
                    0,
                    new FrmModel.RequestPermessionCallback() {
                // Runs once fine location permission is granted. The same permission, with request
                // code 0, is asked for both the GPS and the coarse modes.
                @Override
                public void onPermissionGranted(int code) {
                    // verifico sle impostazioni sulla localizzazione sono attive sul dispositivo
                    AppLocation appLocation = AppLocation.getInstance();
                    // If device location services are off, the settings message is shown instead
                    // of attempting a fix.
                    if (appLocation.isDeviceLocationEnabled("")) {
                        // Ho i permessi, avvio la procedura per ottenere la localizzazione
                        ProgressDialog.showWaitingDialogGetLocation(mFrmMdcApp);

                        // recuper il timeout per il recupero della localizzazione
                        int gpsTimeOutSec = curentQuestionnaireExt.getLocationTimeoutSec();
                        // Tipo di localizzazione richiesta
                        int locationType = 2;
                        // GPS flags win. locationType starts at 2 and becomes 1 if GPS is required
                        // or optional. Example: coarse optional alone gives 2; GPS required with
                        // coarse optional gives 1.
                        if (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isGPSLocationOptional()) {
                            locationType = 1;
                        }
                        // Avviale la procedura di localizzazione
                        appLocation.getCurrentLocation(mFrmMdcApp, locationType, gpsTimeOutSec, new AppLocation.LastLocationCallBack() {
                            // The timeout argument is not consulted, and a required flag takes
                            // precedence over an optional one. Example: GPS required with coarse
                            // optional yields code 1. This branch is reached only with one of the
                            // four flags set, so one of the two messages is always sent.
                            @Override
                            public void onLocationNotAvailable(boolean timeout) {
                                // se la localizzazione è obbligatoria, blocco la procedura
                                if (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isCoarseLocationRequired()) {
                                    lastLocationHandler.sendEmptyMessage(1);
                                } else
                                    if (curentQuestionnaireExt.isGPSLocationOptional() || curentQuestionnaireExt.isCoarseLocationOptional()) {
                                        lastLocationHandler.sendEmptyMessage(2);
                                    }
                            }

                            @Override
                            public void onLocationAvailable(LocationData locationData) {
                                // The LocationData travels to the handler in msg.obj with code 3.
                                Message msg = lastLocationHandler.obtainMessage();
                                msg.what = 3;
                                msg.obj = locationData;
                                lastLocationHandler.sendMessage(msg);
                            }
                        });
                    } else {
                        if (!curentQuestionnaireExt.isCoarseLocationOptional()) {
                            if (curentQuestionnaireExt.isGPSLocationOptional()) {
                            }
                        }

                        // messaggio di impossibilità a recuperare la localizzazione
                        appLocation.showMessageDeviceLocationSettings(  mFrmMdcApp,
                                new FrmModel.DialogCallback() {
                            // Positive button: the collection is not stored. The wait dialog
                            // closes and the busy flag is released, leaving the user on the
                            // current question.
                            @Override
                            public void onPositiveButton(String editText) {
                                hideWaitingDialog();
                                AppStatus.release("FrmMdcAppController.storeCollection.showMessageDeviceLocationSettings.onPositiveButton");
                            }

                            @Override
                            public void onNegativeButton() {
                                // Negative button: if neither optional flag is set, the store
                                // stops and the flag is released. Otherwise the collection is
                                // stored without a location through code 2. Example: GPS required
                                // with coarse optional still stores.
                                if (!curentQuestionnaireExt.isGPSLocationOptional() && !curentQuestionnaireExt.isCoarseLocationOptional()) {
                                    hideWaitingDialog();
                                    AppStatus.release("FrmMdcAppController.storeCollection.showMessageDeviceLocationSettings.onNegativeButton");
                                } else {
                                    lastLocationHandler.sendEmptyMessage(2);
                                }
                            }

                            @Override
                            public void onNeutralButton() {
                            }
                        });
                    }
                }
                // A denied permission is handled like a missing fix. Any required flag gives code
                // 1, so nothing is stored and the flag is released; otherwise an optional flag
                // gives code 2, and the collection is stored without a location.
                @Override
                public void onPermissionDenied(int code) {
                    // Se il controllo è obbligatorio, blocco la procedura
                    if (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isCoarseLocationRequired()) {
                        lastLocationHandler.sendEmptyMessage(1);
                    } else
                        if (curentQuestionnaireExt.isGPSLocationOptional() || curentQuestionnaireExt.isCoarseLocationOptional()) {
                            lastLocationHandler.sendEmptyMessage(2);
                        }
                }
            });
        } else {
            // No location is needed, so the wait dialog is hidden and the store proceeds at once
            // with a null location.
            hideWaitingDialog();
            storeCollectionHelper(null);
        }
    }	

    /**
     * The data is written only after the app exit script agrees. exitApp calls back only on a
     * return of 1 or more, and releases the busy flag on a veto or error. A vetoed exit therefore
     * leaves the collection unsaved and the screen open. After a successful write, closing waits
     * for a print dialog or saved message, unless that message is turned off.
     */
    private void storeCollectionHelper(final LocationData locationData) {
        exitApp(new FinishCallback() {
            @Override
            public void onFinish(boolean ok) {
                // Data collection
                AppDataCollection dataCollection = getCurrentDataCollection();

                // Set last questionnaire id
                AppParams.getInstance().setValue("lastquestionnaire", dataCollection.getCurrentQuestionnaire().getIdq());

                // Data collection
                dataCollection.storeDataCollection(AppDateTime.getInstance().getCurrentTimeStamp(), locationData);

                // Verifica se è necessario stampare
                if (dataCollection.getCurrentQuestionnaire().getQuestionnaireExt() != null && dataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isPrintSummaryAfterSaveDataColection()) {
                    // When the extension asks for a printed summary, closing waits for the OK
                    // button of the print dialog instead of the saved message.
                    PrintDataCollectionSummaryDialog mPrintDataCollectionSummaryDialog = new PrintDataCollectionSummaryDialog(mFrmMdcApp);
                    mPrintDataCollectionSummaryDialog.setPrintDataCollectionSummaryDialogListener(new PrintDataCollectionSummaryDialogListener() {
                        @Override
                        public void onBtnOkClick() {
                            // OK on the print summary closes with the sync check, like the saved
                            // message does.
                            closeCollection(true);
                        }
                    });
                    mPrintDataCollectionSummaryDialog.show();

                } else {
                    // Defaults to true, so if reading guicustomshowcollectionsavedmessage throws,
                    // the saved message is still shown.
                    boolean showMessageSaveData = true;
                    try {
                        showMessageSaveData = AppParams.getInstance().getBooleanValue("guicustomshowcollectionsavedmessage");
                    } catch (Exception e) {}
                    // closeCollection(true) lets the close request a sync when synctype is 1.
                    if (!showMessageSaveData) {
                        closeCollection(true);
                    } else {
                        // Only the positive button closes; the negative and neutral callbacks do
                        // nothing.
                        mFrmMdcApp.showDialog(getString(R.string.msgFrmQuestionEndOk), getString(R.string.ok), new FrmModel.DialogCallback() {
                            @Override
                            public void onPositiveButton(String editText) {
                                closeCollection(true);
                            }
                            @Override
                            public void onNegativeButton() {
                            }
                            @Override
                            public void onNeutralButton() {
                            }
                        });
                    }
                }
            }
        });


    }



    /*****************************************************************************
     * 
     * Gestisce il ritorno della form mostrata nel dialog
     * 
     ****************************************************************************/
    void exitFromShowSingleFormAsDialog(final int singleFormIdd, final int singleFormAction) {
        // Reports the result of a single form shown as a dialog to the current question's script.
        // It then clears that single form's answer for the current idgr, on both success and
        // error, so the value is not left set. This method reads the AppDataCollection singleton
        // directly rather than through the form.
        final AppDataCollection adc = AppDataCollection.getInstance();

        Question question = adc.getCurrentQuestion();
        // With no current question, nothing is reported and the single form's answer is not
        // cleared.
        if (question != null) {
            // Scatta il callback
            AppDataCollectionScript.getInstance().singleFormCallback(
                    question.getIdd(),
                    singleFormIdd, 
                    singleFormAction,
                    new JSReturnCallBack() {
                        @Override
                        public void onError(String error) {
                            Question singleFormQuestion = adc.getQuestion(singleFormIdd);
                            if (singleFormQuestion != null) {
                                singleFormQuestion.clearAnswerValue(adc.getCurrentIdgr(), true);
                            }
                        }
                        @Override
                        public void onReturn(int value, boolean async) {
                            // Recupera la question del single form
                            Question singleFormQuestion = adc.getQuestion(singleFormIdd);
                            if (singleFormQuestion != null) {
                                // Cancella il valore impostato 
                                singleFormQuestion.clearAnswerValue(adc.getCurrentIdgr(), true);
                            }

                            // A return above 1 jumps to that idd through asyncNextUI, skipping
                            // validation and the exit script. That path takes the busy flag
                            // itself, so none needs to be held now.
                            if (value > 1) {
                                asyncNextUI(NextForceIsLast.NONE, true, value, true);
                            }
                        }
                    }
            );
        }
    }



    /*****************************************************************************
     * 
     * Refresh async
     * 
     ****************************************************************************/
    final void asyncRefreshUI(final boolean moveNext) {
        // Posts refresh without delay and dismisses the waiting dialog once refresh returns. It
        // takes no busy flag of its own; the MSG_INFO OK button and initScript use it.
        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                refresh(moveNext);
                ProgressDialog.dismissWaitingDialog();
            }
        };
        handler.sendEmptyMessage(0);
    }

    /*****************************************************************************
     * 
     * Refresh UI
     * 
     ****************************************************************************/
    private void refresh(final boolean moveNext) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        // Used without a null check; the try block below catches and logs whatever the synchronous
        // part throws.
        final Question q = dataCollection.getCurrentQuestion();
        // Both flags are read before the script runs, so they describe the position on arrival.
        final boolean isFirst = dataCollection.isFirstQuestion();
        // True on the very first arrival, which rules out fromBack.
        final boolean isJustJstart = dataCollection.isJustStart();

        // Abilita il gesture
        mFrmMdcApp.enableNextAndPrevGesture();

        try {
            // UI first operation
            if (isFirst) {
                // Nasconde l'HTML
                hideJSPanel(/*removeFragment =*/ false);

                // Applicazione iniziata!!
                mAppEntered = true;
            }

            // Setta il titolo dell'AppBar
            mFrmMdcApp.setActionBarMenuItem(q);

            // Resetta il reference value forzato
            q.setForcedReferenceValue("");

            // Salviamo l'idd della domanda corrente
            Logger.d("FrmMdcAppController.refresh currentIdd: " + q.getIdd() +" lastRefreshIdd: "+mLastRefreshedIdd);
            // Compared before the shared last idd is overwritten; only this local result tells
            // whether the question changed.
            boolean isSameIddOfLastRefresh = q.getIdd() == mLastRefreshedIdd;
            mLastRefreshedIdd = q.getIdd();
            Logger.d("FrmMdcAppController.refresh currentIdd: " + q.getIdd() +" lastRefreshIdd: "+mLastRefreshedIdd);

            // Verifica se FORWARD o BACKWARD
            final boolean fromBack = (!isJustJstart && !moveNext && !isSameIddOfLastRefresh);
            // fromBack is true only for a move to a different question with moveNext false after
            // the collection has started. Example: back from idd 12 to 7 gives true; refresh(true)
            // after a jump gives false; refreshing 7 again with false gives false.
            Logger.d("FrmMdcAppController.refresh fromBack: "+fromBack +" isSameIddOfLastRefresh: "+isSameIddOfLastRefresh);

            // Esegui lo script
            AppDataCollectionScript.getInstance().enterQuestion(
                    q.getIdd(),
                    fromBack,
                    new JSReturnCallBack() {
                        @Override
                        public void onError(String error) {
                            // A script error on entry releases the flag, and the question's text
                            // and panel are not updated.
                            AppStatus.release("FrmMdcAppController.refresh.enterQuestion.onError");
                            showJSErrorDialog(error);

                        }

                        @Override
                        public void onReturn(int value, boolean async) {

                            // setta la descrizione
                            mFrmMdcApp.setFormText(Html.fromHtml(q.getDesc()), TextView.BufferType.SPANNABLE);

                            // Settaggio del formato
                            mFrmMdcApp.setQuestion(q, moveNext, (!isFirst && !isSameIddOfLastRefresh));

                            // Settaggio delle azioni
                            int qActions = mFrmMdcApp.setQuestionActions();	

                            // Espande eventualment il menù delle azioni
                            if (dataCollection.getCurrentQuestion() != null && dataCollection.getCurrentQuestion().isActionsAutoExpand()) {
                                // The actions menu opens by itself only when the question asks for
                                // auto-expand and setQuestionActions reported at least one action.
                                if (qActions > 0) {
                                    mFrmMdcApp.expandFabActionsMenu();
                                }
                            }

                            // Setta il sommario
                            mFrmMdcApp.setSummary();

                            // Esiste un NEXT da eseguire?
                            if (value > 1) {
                                // Esegui un next senza eseguire gli event dei titoli
                                next(NextForceIsLast.NONE, /*skipValidate =*/ true, value, /*skipExitScript =*/ true);
                            } else {
                                // With no jump from the enter hook, the entered hook runs after
                                // the screen is built. A return above 1 jumps; otherwise the busy
                                // flag is released, which is the normal end of a completed forward
                                // or back step. Jumps here call next directly, not nextUI, because
                                // the flag is still held and nextUI would drop the request.
                                AppDataCollectionScript.getInstance().enteredQuestion(
                                        q.getIdd(), 
                                        fromBack,
                                        new JSReturnCallBack() {
                                            @Override
                                            public void onError(String error) {
                                                // The error dialog comes first, then the flag is
                                                // freed; the question stays displayed.
                                                showJSErrorDialog(error);
                                                AppStatus.release("FrmMdcAppController.refresh.enteredQuestion.onError");
                                            }
                                            @Override
                                            public void onReturn(int value, boolean async) {
                                                if (value > 1) {
                                                    // Esegui un next senza eseguire gli event dei titoli
                                                    next(NextForceIsLast.NONE, /*skipValidate =*/ true, value, /*skipExitScript =*/ true);
                                                } else {
                                                    AppStatus.release("FrmMdcAppController.refresh.enteredQuestion.onReturn("+value+")");
                                                }
                                            }
                                        });
                            }
                        }

                    }
            );
        } catch(Exception ex) {
            // Exceptions thrown before the enter hook is called are only logged.
            Logger.e(ex);
        }
    }


    /*****************************************************************************
     * 
     * Azione successiva
     * 
     ****************************************************************************/
    enum NextAction { 
        /**
         * Result of getNextAction for the caller. STOP keeps the question and makes the caller
         * release the busy flag. NEXT makes the caller refresh onto the new position. LAST means
         * getNextAction has already started storing the collection or asked to confirm it.
         */
        STOP, NEXT, LAST 
    }
    enum NextForceIsLast { 
        /**
         * FROM_ACTION makes next treat the step as the last one, whatever isLastQuestion says, and
         * skips the save confirmation dialog. NONE leaves the decision to the collection. In the
         * exit script branch, a return above 1 still overrides both.
         */
        NONE, FROM_ACTION 
    }
    /**
     * Maps the collection's NextActionCode to a NextAction and performs the side effects that go
     * with it: dialogs, an abort, or storing. It starts as STOP, so every code without an explicit
     * NEXT or LAST assignment stops. Example: MSG_BLOCK and ANSWER_ALREADY_EXIST show a message
     * and return STOP, and END_QUESTIONNAIRE_NO_OK returns STOP while aborting.
     */
    private NextAction getNextAction(AppDataCollection.NextAction.NextActionCode nextActionCode) {
        NextAction nextAction = NextAction.STOP;

        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();

        switch (nextActionCode) {
            // Codes not listed below go straight to NEXT with no dialog.
            default:
                nextAction = NextAction.NEXT;
                break;

            case MSG_INFO:
                // Informa la domanda e 
                // effettua un refresh dell'UI
                nextAction = NextAction.NEXT;
                // The dialog is shown and NEXT returned at once, so the caller refreshes without
                // waiting for the user. OK then posts a further refresh with moveNext true.
                mFrmMdcApp.showDialog(  dataCollection.getMessageBoxText(), 
                        getString(R.string.ok),
                        new FrmModel.DialogCallback() {
                    @Override
                    public void onPositiveButton(String editText) {
                        // Refresh UI
                        asyncRefreshUI(true);
                    }
                    @Override
                    public void onNegativeButton() {
                    }
                    @Override
                    public void onNeutralButton() {
                    }
                });
                break;

            case MSG_BLOCK:
                // Informa la domanda e 
                // lascia la domanda invariata (non avanza)
                mFrmMdcApp.showDialog(  dataCollection.getMessageBoxText(), 
                        getString(R.string.ok));
                break;

                // END_QUESTIONNARE_NO_OK
            case END_QUESTIONNAIRE_NO_OK:
                // The same parameter that controls the saved message decides whether the
                // failed-end message is shown. In both cases abortCollection(true) skips the abort
                // confirmation.
                if (AppParams.getInstance().getBooleanValue("guicustomshowcollectionsavedmessage")) {
                    mFrmMdcApp.showDialog(getString(R.string.msgFrmQuestionEndQNoOk), getString(R.string.ok),
                            new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String editText) {
                                    abortCollection(true);
                                }

                                @Override
                                public void onNegativeButton() {
                                }

                                @Override
                                public void onNeutralButton() {
                                }
                            });
                } else {
                    abortCollection(true);
                }
                break;

                // END_QUESTIONNARE_OK
            case END_QUESTIONNAIRE_OK:
                // LAST tells the caller that storing is handled here. With
                // requestsaveinterviewconfirm above 0 the user is asked first: only yes posts the
                // store, with its waiting dialog, and no releases the busy flag. Otherwise
                // storeCollection runs directly.
                nextAction = NextAction.LAST;

                // Verifica la richiesta di conferma salvataggio
                if (AppParams.getInstance().getIntValue("requestsaveinterviewconfirm") > 0) {
                    // Chiudiamo il questionario
                    mFrmMdcApp.showDialog(  getString(R.string.msqFrmQuestionConfirmDataCollection), 
                            getString(R.string.yes), getString(R.string.no),
                            new FrmModel.DialogCallback() {
                        @Override
                        public void onPositiveButton(String editText) {
                            // Chiude la questionario
                            asyncStoreCollection();
                        }
                        @Override
                        public void onNegativeButton() {
                            AppStatus.release("FrmMdcAppController.getNextAction.confirmDialog.onNegativeButton");
                        }
                        @Override
                        public void onNeutralButton() {
                        }
                    });
                } else {
                    // Chiude la questionario
                    storeCollection();
                }

                break;

                // ANSWER_ALREADY_EXIST
            case ANSWER_ALREADY_EXIST:
                // Informa la domanda e 
                // lascia la domanda invariata (non avanza)
                mFrmMdcApp.showDialog(  getString(R.string.msqFrmQuestionAnswerAlreadyExist), 
                        getString(R.string.ok));
                break;
        }

        return nextAction;
    }

    
    /*****************************************************************************
     * 
     * Salva il valore della domanda corrente
     * 
     ****************************************************************************/
    void storeCurrentQuestionAnswerValue(boolean withSummary) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        // Copies what the visible panel holds into the current question. The value becomes a new
        // Answer with group 0 and the current timestamp, together with the extended answers and
        // the lookup reference value. Without a panel, nothing is written.
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

        // The idd match stops a panel left over from another question from overwriting the current
        // question's answer. With no current question, nothing is written.
        if (panelQuestion != null) {
            // Domanda corrente
            final Question currentQuestion = dataCollection.getCurrentQuestion();

            // Se il pannello è della domanda corrente...
            if (currentQuestion != null && panelQuestion.getQuestion().getIdd() == currentQuestion.getIdd()) {
                // Salvo il valore restituito
                String value = panelQuestion.getCurrentAnswerValue();

                // Salvo il valore esteso della domanda
                Vector<AnswerExt> valueExt = panelQuestion.getCurrentAnswerExtValue(value);

                // Imposta
                currentQuestion.setAnswer(new Answer(
                        currentQuestion.getIdq(),                                           // IDQ
                        0,                                                                  // IDG
                        currentQuestion.getIdd(),                                           // IDD
                        value,                                                              // Risposta
                        String.valueOf(AppDateTime.getInstance().getCurrentTimeStamp())));  // Data di risposta

                // Setta la lista estesa delle risposte
                currentQuestion.setListOfAnswersExt(valueExt);

                // Aggiorna l'eventuale reference value
                currentQuestion.setLastRefereceValueUsed(dataCollection.getReferenceValueOfLookup(currentQuestion));

                // COn sommario
                if (withSummary) {
                    // Verifica la nuova viewSummary
                    currentQuestion.setSummaryRow(panelQuestion.getCurrentAnswerSummaryValue());
                } else {
                    // Without a summary, the summary row is cleared rather than kept from an
                    // earlier save. back and actionScript save this way, while next saves with the
                    // summary.
                    currentQuestion.setSummaryRow(null);
                }
            }
        }
    }


    /*****************************************************************************
     * 
     * Gestisce il NEXT
     * 
     ****************************************************************************/
    void asyncNextUI() {
        // -1 as forceNextQuestionIdd means no forced target, so the collection picks the next
        // question.
        asyncNextUI(NextForceIsLast.NONE, false, ((int)-1), false);
    }
    void asyncNextUI(boolean skipExitJSScript) {
        asyncNextUI(NextForceIsLast.NONE, false, ((int)-1), skipExitJSScript);
    }
    void asyncNextUI(final NextForceIsLast forceIsLast, final boolean skipValidate, final boolean skipExitJSScript) {
        asyncNextUI(forceIsLast, skipValidate, ((int)-1), skipExitJSScript);
    }
    void asyncNextUI(final NextForceIsLast forceIsLast, final boolean skipValidate, final int forceNextQuestionIdd, final boolean skipExitJSScript) {
        // Forza l'azione successiva
        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                nextUI(forceIsLast, skipValidate, forceNextQuestionIdd, skipExitJSScript);
            }
        };
        // nextUI runs 100 ms after posting, behind the busy gate.
        handler.sendEmptyMessageDelayed(0, 100);
    }   
    void nextUI(NextForceIsLast forceIsLast, boolean skipValidate, int forceNextQuestionIdd, boolean skipExitJSScript) {
        // Drops the request if the busy flag is held. Otherwise next runs with the flag held, and
        // its end branches release it.
        if (!AppStatus.ifFreeSetBusy("FrmMdcAppController.nextUI")) {
            return;
        }
        next(forceIsLast, skipValidate, forceNextQuestionIdd, skipExitJSScript);
    }


    void asyncNext(boolean skipExitJSScript) {
        asyncNext(NextForceIsLast.NONE, false, ((int)-1), skipExitJSScript);
    }
    /**
     * Same deferred call as asyncNextUI, but without taking the busy flag.
     */
    void asyncNext(final NextForceIsLast forceIsLast, final boolean skipValidate, final int forceNextQuestionIdd, final boolean skipExitJSScript) {
        // Forza l'azione successiva
        MdcHandler handler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                next(forceIsLast, skipValidate, forceNextQuestionIdd, skipExitJSScript);
            }
        };
        handler.sendEmptyMessageDelayed(0, 100);
    }
    /**
     * Performs a forward step. It validates, saves with summary and closes the panel. Then it
     * either moves at once when skipExitJSScript is set, or lets the exit script confirm or
     * redirect the move. The collection is ended here when the step starts on the last question,
     * or on a FROM_ACTION request, and the collection reports NEXT.
     */
    void next(final NextForceIsLast forceIsLast, final boolean skipValidate, final int forceNextQuestionIdd, final boolean skipExitJSScript) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
        // Captured before the answer is saved and the position moves, so the exit hook receives
        // the idd being left.
        final Question currentQuestion = dataCollection.getCurrentQuestion();

        // beforeNext runs before any check, even when validation is skipped.
        if (panelQuestion != null) {
            // azzera il focus
            panelQuestion.beforeNext();
        }

        // Esegue validazione dei campi
        if (!skipValidate) {
            if (panelQuestion != null) {
                // A failed validation releases the flag and returns before anything is saved.
                if (!panelQuestion.validate()) {
                    AppStatus.release("FrmMdcAppController.nextUI.fieldValidate(ERROR)");
                    return;
                }
            }
        }

        // Taken before nextQuestion moves the position; later it decides whether a NEXT result
        // ends the collection.
        final boolean entranceParamLast = (forceIsLast == NextForceIsLast.FROM_ACTION || dataCollection.isLastQuestion());

        // Prima di tutto, salva il valore corrente
        storeCurrentQuestionAnswerValue(true);

        // Chiama il metodo per la gestione dell'uscita
        if (panelQuestion != null) {
            panelQuestion.onExit(true, skipExitJSScript);
        }

        // Verifica se skippare l'exit script
        if (skipExitJSScript) {
            // Prosegui e vai alla domanda successiva
            AppDataCollection.NextAction next = dataCollection.nextQuestion(forceNextQuestionIdd);

            // Esegui il NextACtion
            NextAction nextAction = getNextAction(next.getNextActionCode());

            // Trace on the last question with no forced target. If requestsaveinterviewconfirm is
            // 0, a NEXT result calls storeCollection; if it is above 0, the dialog asks first.
            // With a forced idd such as 30, the step refreshes onto 30 instead of storing.
            if (entranceParamLast) {
                if (nextAction == NextAction.NEXT) {
                    if (forceIsLast == NextForceIsLast.NONE) {
                        // Verifica la richiesta di conferma salvataggio
                        if (forceNextQuestionIdd < 0 && AppParams.getInstance().getIntValue("requestsaveinterviewconfirm") > 0) {
                            // Chiudiamo il questionario
                            mFrmMdcApp.showDialog(  getString(R.string.msqFrmQuestionConfirmDataCollection), 
                                    getString(R.string.yes), getString(R.string.no),
                                    new FrmModel.DialogCallback() {
                                @Override
                                public void onPositiveButton(String editText) {
                                    // Chiude la questionario
                                    asyncStoreCollection();
                                }
                                @Override
                                public void onNegativeButton() {
                                    AppStatus.release("FrmMdcAppController.nextUI.confirmDialog.onNegativeButton(LAST,NEXT_ACTION_NEXT)");
                                }
                                @Override
                                public void onNeutralButton() {
                                }
                            });
                        } else {
                            // Verifica se ora di dover stoppare o no
                            if (forceNextQuestionIdd < 0) {
                                // Chiude la questionario
                                storeCollection();
                            } else {
                                refresh(/*moveNext =*/ true);

                            }

                        }
                    } else if (forceIsLast == NextForceIsLast.FROM_ACTION) {
                        if (forceNextQuestionIdd < 0) {
                            // Chiude la questionario
                            storeCollection();
                        } else {
                            refresh(/*moveNext =*/ true);
                        }
                    }
                } else if (nextAction == NextAction.STOP) {
                    // STOP keeps the question and frees the flag. LAST needs nothing here, since
                    // getNextAction has begun storing or asked to confirm.
                    AppStatus.release("FrmMdcAppController.nextUI(LAST,NEXT_ACTION_STOP)");
                }
            } else {
                if (nextAction == NextAction.NEXT) {
                    refresh(/*moveNext =*/ true);
                } else if (nextAction == NextAction.STOP) {
                    AppStatus.release("FrmMdcAppController.nextUI(NEXT_ACTION_STOP)");
                }
            }

        } else {
            // Mantiene il TAG dell'ultima domaanda
            final boolean lastEnteredParamOfLastQuestion = entranceParamLast;

            // Esegui lo script di exit
            AppDataCollectionScript.getInstance().exitQuestion(
                    currentQuestion.getIdd(),
                    /*back =*/ false,
                    new JSReturnCallBack() {

                        @Override
                        public void onError(String error) {
                            AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onError");
                            showJSErrorDialog(error);
                        }

                        @Override
                        public void onReturn(int value, boolean async) {
                            // A value of 1 or more lets the step go on. The answer is saved again,
                            // after the exit script has run and before the position moves.
                            if (value >= 1) {
                                // Salva nuovamente il valore corrente
                                storeCurrentQuestionAnswerValue(true);

                                // Calcolo del next
                                boolean isLast = lastEnteredParamOfLastQuestion;
                                int nextArg = forceNextQuestionIdd;
                                // A return above 1 overrides the forced target and clears isLast,
                                // so this method does not treat the redirect as the end of the
                                // collection. Example: on the last question, a return of 40
                                // refreshes onto idd 40 instead of storing.
                                if (value > 1) {
                                    nextArg = value;
                                    isLast = false;
                                }

                                // Prosegui e vai alla domanda successiva
                                AppDataCollection.NextAction next = dataCollection.nextQuestion(nextArg);

                                // Vai alla domanda successiva
                                NextAction nextAction = getNextAction(next.getNextActionCode());

                                // Same end-of-collection handling as the branch that skips the
                                // exit script. forceNextQuestionIdd still equals nextArg here,
                                // because isLast stays true only when the return was exactly 1.
                                if (isLast) {
                                    if (nextAction == NextAction.NEXT) {
                                        if (forceIsLast == NextForceIsLast.NONE) {
                                            // Verifica la richiesta di conferma salvataggio
                                            if (forceNextQuestionIdd < 0 && AppParams.getInstance().getIntValue("requestsaveinterviewconfirm") > 0) {
                                                // Chiudiamo il questionario
                                                mFrmMdcApp.showDialog(  getString(R.string.msqFrmQuestionConfirmDataCollection), 
                                                        getString(R.string.yes), getString(R.string.no),
                                                        new FrmModel.DialogCallback() {
                                                    @Override
                                                    public void onPositiveButton(String editText) {
                                                        // Chiude la questionario
                                                        asyncStoreCollection();
                                                    }
                                                    @Override
                                                    public void onNegativeButton() {
                                                        AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn.confirmDialog.onNegativeButton");
                                                    }
                                                    @Override
                                                    public void onNeutralButton() {
                                                    }
                                                });
                                            } else {
                                                // Verifica se NEXT IDD
                                                if (forceNextQuestionIdd < 0) {
                                                    // Chiude la questionario
                                                    storeCollection();
                                                } else {
                                                    refresh(/*moveNext =*/ true);
                                                }
                                            }
                                        } else if (forceIsLast == NextForceIsLast.FROM_ACTION) {
                                            if (forceNextQuestionIdd < 0) {
                                                // Chiude la questionario
                                                storeCollection();
                                            } else {
                                                refresh(/*moveNext =*/ true);
                                            }
                                        }
                                    } else if (nextAction == NextAction.STOP) {
                                        AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn(LAST,NEXT_ACTION_STOP)");
                                    }
                                } else {
                                    if (nextAction == NextAction.NEXT) {
                                        refresh(/*moveNext =*/ true);
                                    } else if (nextAction == NextAction.STOP) {
                                        AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn(NEXT_ACTION_STOP)");
                                    }
                                }
                            } else {
                                // Below 1 the exit hook vetoes the step. The answer has already
                                // been saved, but the question stays and the flag is freed.
                                AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn("+value+")");
                            }
                        }
                    }
            );
        }
    }


    /*****************************************************************************
     *
     * Return IncludeLibFiles
     *
     ****************************************************************************/
    private IncludedLibFile[] getAppIncludeLibFiles() {
        // Starts empty, so a missing extension or a thrown parse error yields no libraries.
        IncludedLibFile[] includedLibFiles = new IncludedLibFile[0];
        try {
            QuestionnaireExt mQuestionnaireExt = getCurrentDataCollection().getCurrentQuestionnaire().getQuestionnaireExt();
            String libFiles = "";
            if (mQuestionnaireExt != null) {
                Gson gson = new Gson();
                libFiles = mQuestionnaireExt.getAppJSLibs();
                // getAppJSLibs holds a JSON array, and Gson maps each element to an
                // IncludedLibFile by field name.
                includedLibFiles = gson.fromJson(libFiles, IncludedLibFile[].class);
            }
            Logger.d("PanelHTML libFiles: " + libFiles);
        } catch (Exception ex) {
            Logger.e(ex);
        }
        return includedLibFiles;
    }



    /*****************************************************************************
     * 
     * Inizializza lo script
     * 
     ****************************************************************************/
    void initScript(final boolean enterApp) {
        // Start
        long t = System.currentTimeMillis();

        // Reference
        final AppDataCollectionScript appScript = AppDataCollectionScript.getInstance();

        // CAllback on script initialized
        AppDataCollectionScriptListener appDataCollectionScriptListener = () -> {
                // Runs when the script engine reports that it is initialized. With enterApp, the
                // app entry hook decides: 1 or more refreshes onto the current question, and below
                // 1 aborts without confirmation. An error frees the flag and shows the dialog.
                // Without enterApp, the current question is refreshed directly.
                if (enterApp) {
                    appScript.enterApp(new JSReturnCallBack() {
                        @Override
                        public void onReturn(int value, boolean async) {
                            if (value >= 1) {
                                asyncRefreshUI(/*moveNext =*/ false);
                            } else {
                                abortCollection(true);
                            }
                        }
                        @Override
                        public void onError(String error) {
                            AppStatus.release("FrmMdcAppController.initScript.onError");
                            showJSErrorDialog(error);
                        }
                    });
                } else {
                    asyncRefreshUI(/*moveNext =*/ false);
                }
            };

        // JSIndentMethodListener
        MdcAppJSMEventListenerImpl jsIndentMethodListener = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_APP);

        // Librerie JS incluse
        IncludedLibFile[] includedLibFiles = getAppIncludeLibFiles();

        // Init
        appScript.initScript(mFrmMdcApp, includedLibFiles, appDataCollectionScriptListener, jsIndentMethodListener);
    }


    /*****************************************************************************
     * 
     * on KDC data
     * 
     ****************************************************************************/
    void onKdcBarcodeData(final String barcode) {
        // Hands a barcode from the KDC source to the question's barcode hook, tagged KDC. Only a
        // return above 0 passes it on to the panel, and no auto-next follows.
        final AppDataCollection dataCollection = getCurrentDataCollection();
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
        Question currentQuestion = dataCollection.getCurrentQuestion();

        // Esegui lo script del barcode
        AppDataCollectionScript.getInstance().barcodeData(
                currentQuestion.getIdd(),
                "KDC",
                barcode,
                new JSReturnCallBack() {

                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);

                    }

                    @Override
                    public void onReturn(int value, boolean async) {
                        if (value > 0) {
                            // Notifica
                            if (panelQuestion != null) {
                                panelQuestion.onBarcodeData(barcode);
                            } 
                        }
                    }

                }
                );
    }


    /*****************************************************************************
     * 
     * on IP data
     * 
     ****************************************************************************/
    void onIpBarcodeData(final String barcode) {
        // Same flow as the KDC source, tagged INTEGRATED_IP.
        final AppDataCollection dataCollection = getCurrentDataCollection();
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
        Question currentQuestion = dataCollection.getCurrentQuestion();

        // Esegui lo script del barcode
        AppDataCollectionScript.getInstance().barcodeData(
                currentQuestion.getIdd(),
                "INTEGRATED_IP",
                barcode,
                new JSReturnCallBack() {

                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);

                    }

                    @Override
                    public void onReturn(int value, boolean async) {
                        if (value > 0) {
                            // Notifica
                            if (panelQuestion != null) {
                                panelQuestion.onBarcodeData(barcode);
                            } 
                        }
                    }

                }
                );
    }



    /**
     * Kind of camera scan. onCameraBarcodeData reports CAMERA_BULK only for CAMERA_BULK_SINGLE,
     * and CAMERA for both CAMERA and CAMERA_BULK_FINISH.
     */
    enum BarcodeType { CAMERA, CAMERA_BULK_SINGLE, CAMERA_BULK_FINISH }
    /*****************************************************************************
     * 
     * on BArcodeCamera data
     * 
     ****************************************************************************/
    void onCameraBarcodeData(final BarcodeType barcodeType, final String barcode, final int requestCode, final int resultCode, final Intent data) {
        // Source tag passed to the script's barcode hook. Each of the three constants is mapped
        // explicitly, so none of them reaches the empty default.
        String barcodeTypeStr = "CAMERA";
        switch (barcodeType) {

            case CAMERA: {
                barcodeTypeStr = "CAMERA";
                break;
            } 

            case CAMERA_BULK_SINGLE: {
                barcodeTypeStr = "CAMERA_BULK";
                break;
            } 

            case CAMERA_BULK_FINISH: {
                barcodeTypeStr = "CAMERA";
                break;
            }

            default: {
                barcodeTypeStr = "";
                break;
            }

        }

        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

        // Kept for the auto-next check after the hook returns.
        final Question q = dataCollection.getCurrentQuestion();

        // Esegui lo script del barcode
        AppDataCollectionScript.getInstance().barcodeData(
                q.getIdd(),
                barcodeTypeStr,
                barcode,
                new JSReturnCallBack() {

                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);

                    }

                    @Override
                    public void onReturn(int value, boolean async) {
                        if (value > 0) {
                            // Verofica se capture bulk
                            if (barcodeType == BarcodeType.CAMERA_BULK_SINGLE) {
                                // A single code of a bulk scan is reported to the script only. The
                                // field, the panel and auto-next are left untouched.
                                return;
                            }

                            // Initialize
                            boolean barcodeFilled = false;

                            // Set textField
                            barcodeFilled = mFrmMdcApp.setBarcodeValue(barcode);

                            // Notifica
                            boolean dataFilled = false;
                            if (panelQuestion != null) {
                                dataFilled = panelQuestion.setDataFromActivityResult(requestCode, resultCode, data);
                            }

                            // Verifica l'autonext
                            if (resultCode == Activity.RESULT_OK) {
                                // Auto-next needs RESULT_OK. Beyond that, either the panel
                                // accepted the data on an auto-next question, or setBarcodeValue
                                // reported filling a field; the second case moves on even without
                                // auto-next.
                                if ((dataFilled && q.isAutoNext()) || barcodeFilled) {
                                    asyncNextUI();
                                }
                            }
                        }
                    }

                }
                );
    }


    /*****************************************************************************
     * 
     * on NFC dta
     * 
     ****************************************************************************/
    void onNfcData(final String data, final int requestCode, final int resultCode, final Intent intent) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

        // Same hook pattern as for barcodes, through the NFC hook; only a return above 0 fills the
        // value and notifies the panel.
        final Question q = dataCollection.getCurrentQuestion();

        // Esegui lo script NFC
        AppDataCollectionScript.getInstance().nfcData(
                q.getIdd(),
                data,
                new JSReturnCallBack() {

                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);

                    }

                    @Override
                    public void onReturn(int value, boolean async) {
                        if (value > 0) {
                            FrmNfcReader.NfcReturnData nfcReturnData = null;
                            try {
                                // The raw data is JSON. If it does not parse, nfcReturnData stays
                                // null and no NFC value is set, but the panel is still notified.
                                nfcReturnData = new Gson().fromJson(data, FrmNfcReader.NfcReturnData.class);
                            } catch (Exception ex) {
                                Logger.e(ex);
                            }

                            // Set textview
                            if (nfcReturnData != null) {
                                StringBuilder valueBuilder = new StringBuilder();
                                try {
                                    // Tags are joined with single spaces. Example: tags A1 and B2
                                    // give A1 B2. An exception in the loop keeps whatever was
                                    // built so far.
                                    for(String tag : nfcReturnData.getDatalist()) {
                                        if (valueBuilder.length() != 0) {
                                            tag = " "+tag;
                                        }
                                        valueBuilder.append(tag);
                                    } 
                                } catch (Exception ex) {
                                }
                                mFrmMdcApp.setNfcValue(valueBuilder.toString());
                            }

                            // Notifica
                            boolean dataFilled = false;
                            if (panelQuestion != null) {
                                dataFilled = panelQuestion.setDataFromActivityResult(requestCode, resultCode, intent);
                            }      

                            // Verifica l'autonext
                            if (resultCode == Activity.RESULT_OK) {
                                if (dataFilled && q.isAutoNext()) {
                                    // Auto-next also requires RESULT_OK, data filled by the panel,
                                    // an auto-next question, and a question that is not a single
                                    // form.
                                    if (!q.isASingleForm()) {
                                        asyncNextUI();
                                    }
                                }
                            }
                        }
                    }

                }
                );
    }


    /*****************************************************************************
     * 
     * on RecordClick
     * 
     ****************************************************************************/
    void onLookupRecordClick(TabGenDef curentTabGenDef, TabGen tabGenClicked, int positionClicked, int sectionClicked, int prevSelected, final FinishCallback finishCallback) {
        // Data collection
        final Question q = getCurrentDataCollection().getCurrentQuestion();

        // Esegui lo script del click sul record
        AppDataCollectionScript.getInstance().recordClick(
                q.getIdd(),
                tabGenClicked,
                positionClicked,
                sectionClicked,
                prevSelected,
                new JSReturnCallBack() {
                    @Override
                    public void onReturn(int value, boolean async) {
                        // A return of exactly 1 opens the detail of the clicked record. Above 1 it
                        // jumps to that idd through nextUI, which is dropped if busy; 0 or less
                        // does nothing. Whatever the value, finishCallback then gets true, and on
                        // a script error it gets false.
                        if (value == 1) {
                            // Apri il dettaglio
                            showDetail(curentTabGenDef, tabGenClicked);
                        } else if (value > 1) {
                            nextUI( NextForceIsLast.NONE, /*skipValidate =*/ true, value, /*skipExitScript =*/ true);
                        }

                        // Finish callback
                        if (finishCallback != null) {
                            finishCallback.onFinish(true);
                        }
                    }
                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);

                        // Finish callback
                        if (finishCallback != null) {
                            finishCallback.onFinish(false);
                        }
                    }
                }
                );
    }


    /*****************************************************************************
     * 
     * on BeaconDiscovered
     * 
     ****************************************************************************/
    void onBeaconDiscovered(final Vector<MdcBeacon> mdcBeaconList) {

        // Beacon updates are dropped, not queued, while any navigation holds the busy flag or
        // before the script is initialized.
        if (AppStatus.isBusy("FrmMdcAppController.onBeaconDiscovered")) {
            return;
        }

        // Verifica se lo script è INIT
        if (AppDataCollectionScript.getInstance().isScriptInitialized()) {
            // The hook call is handed to MainThreadUtil.runOnMainThread; a return above 1 jumps
            // through nextUI.
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Esegui lo script dei beacon
                    AppDataCollectionScript.getInstance().beaconsOnChangeApp (
                            mdcBeaconList,
                            new JSReturnCallBack() {
                                @Override
                                public void onReturn(int value, boolean async) {
                                    if (value > 1) {
                                        nextUI(FrmMdcAppController.NextForceIsLast.NONE, /*skipValidate =*/ true, value, /*skipExitJSScript =*/ true);
                                    }
                                }
                                @Override
                                public void onError(String error) {
                                    showJSErrorDialog(error);
                                }    
                            });
                }
            });	
        }
    }


    /*****************************************************************************
     * 
     * on Action
     * 
     ****************************************************************************/
    void actionScript(final Question question, final QuestionAction qa) {
        // Prima di tutto, salva il valore corrente
        storeCurrentQuestionAnswerValue(false);

        // Esegui lo script dell'azione
        AppDataCollectionScript.getInstance().actionQuestion(
                question.getIdd(),
                qa.getIda(),
                new JSReturnCallBack() {
                    @Override
                    public void onReturn(int value, boolean async) {
                        // The current answer was saved without summary before the action hook ran.
                        // A return above 1 jumps to that idd, skipping validation and the exit
                        // hook as the QuestionAction specifies. The busy flag is taken in nextUI,
                        // 100 ms later.
                        if (value > 1) {
                            boolean skipValidate = qa.isSkipValidation();
                            boolean skipExitScript = qa.isSkipExitScript();
                            asyncNextUI(NextForceIsLast.NONE, skipValidate, value, skipExitScript);
                        }
                    }
                    @Override
                    public void onError(String error) {
                        showJSErrorDialog(error);
                    }    
                });
    }


    /*****************************************************************************
     * 
     * Move to question
     * 
     ****************************************************************************/
    void moveToQuestion(int nextQuestionIdd, boolean skipValidation) {
        // Moves only when both the current question and the target exist and differ. Example: with
        // current idd 10, a target of 10 does nothing. The exit hook always runs, since
        // skipExitJSScript is false, and validation follows skipValidation.
        AppDataCollection dataCollection = getCurrentDataCollection();
        Question q = dataCollection.getCurrentQuestion();
        Question nextQuestion = dataCollection.getRawQuestion(nextQuestionIdd);
        if (q != null && nextQuestion != null && q.getIdd() != nextQuestion.getIdd()) {
            nextUI(NextForceIsLast.NONE, skipValidation, nextQuestionIdd, false); 
        }
    }


    /*****************************************************************************
     * 
     * exit Application
     * 
     ****************************************************************************/
    private void exitApp(@NonNull final FinishCallback finishCallback) {
        // finishCallback is called only with true, and only when the app exit hook returns 1 or
        // more. A veto or an error releases the busy flag, and the callback never runs.
        AppDataCollectionScript.getInstance().exitApp(new JSReturnCallBack() {
            @Override
            public void onReturn(int value, boolean async) {
                if (value >= 1) {
                    finishCallback.onFinish(true);
                } else {
                    AppStatus.release("FrmMdcAppController.exitApp result="+value);
                }
            }
            @Override
            public void onError(String error) {
                showJSErrorDialog(error);

                AppStatus.release("FrmMdcAppController.onError");
            }
        });
    }

    /*****************************************************************************
     * 
     * Abort data collection
     * 
     ****************************************************************************/
    void abortCollection(boolean skipAskConfirm) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        // With skipAskConfirm true, the exit hook and the abort run straight away. Otherwise the
        // questionnaire's remove-exit flag decides whether to ask first.
        final AppParams appParams =  AppParams.getInstance();

        if (!skipAskConfirm) {
            // Defaults to true and stays true if reading the extension throws, for example when
            // there is none. In that case the exit proceeds without a confirmation dialog.
            boolean removeExit = true;
            try {
                removeExit = dataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isRemoveExitMessage();

            } catch(Exception ex) {}

            if (removeExit) {
                // Esegui l'uscita dall'applicazione
                exitApp(new FinishCallback() {
                    @Override
                    public void onFinish(boolean ok) {
                        // The abort runs only after the exit hook agrees. The data is discarded
                        // before the screen closes, with no sync check.
                        if (ok) {
                            // Abort data collection
                            dataCollection.abortDataCollection();
                            // Chiude il questionario aperto
                            closeCollection(false);
                        }
                    }
                });
            } else {
                // The custom message is a format string that takes the questionnaire's normalized
                // description. If it formats to an empty string, the built-in message is used.
                // Example: Leave %s? with description Survey gives Leave Survey?
                String customAbortMessage = String.format(appParams.getStringValue("guicustomabortappmessage"), dataCollection.getCurrentQuestionnaire().getNormalizedDesc());
                String abortMessage = customAbortMessage.isEmpty() 
                        ? String.format(getString(R.string.msgAbortDataCollection),dataCollection.getCurrentQuestionnaire().getNormalizedDesc()) 
                                : customAbortMessage;
                // Only yes runs the exit hook and the abort; no and neutral leave the collection
                // open.
                mFrmMdcApp.showDialog(  abortMessage, getString(R.string.yes), getString(R.string.no), 
                        new FrmModel.DialogCallback() {
                            @Override
                            public void onPositiveButton(String editText) {
                                // Esegui l'uscita dall'applicazione
                                exitApp(new FinishCallback() {
                                    @Override
                                    public void onFinish(boolean ok) {
                                        if (ok) {
                                            // Abort data collection
                                            dataCollection.abortDataCollection();
                                            // Chiude il questionario aperto
                                            closeCollection(false);
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onNegativeButton() {
                            }
                            @Override
                            public void onNeutralButton() {
                            }
                        }
                        );
            }
        } else {
            // Esegui l'uscita dall'applicazione
            exitApp(new FinishCallback() {
                @Override
                public void onFinish(boolean ok) {
                    if (ok) {
                        // Abort data collection
                        dataCollection.abortDataCollection();
                        // Chiude il questionario aperto
                        closeCollection(false);
                    }
                }
            });
        }
    }


    /*****************************************************************************
     * 
     * Chiude la collection
     * 
     ****************************************************************************/
    private void closeCollection(boolean checkForSync) {
        // A sync is requested only when checkForSync is set and synctype is 1. Example:
        // checkForSync true with synctype 2 gives false.
        if (mAppBarEnable) {
            boolean checkForSyncBoolean = checkForSync && AppParams.getInstance().getIntValue("synctype") == 1;
            getDataCollectionChoiceFragment().closeCollection(checkForSyncBoolean);
        } else {
            // Reset on-resume
            if (checkForSync && AppParams.getInstance().getIntValue("synctype") == 1) {
                // Without the app bar, the sync is deferred: synconresume is set before the
                // activity is finished, and the busy flag is released after finish is requested.
                AppParams.getInstance().setValue("synconresume", true);
            }
            // Close
            mFrmMdcApp.finish();

            AppStatus.release("FrmMdcAppController.closeCollection");
        }
    }


    /*****************************************************************************
     * 
     * Save collection as draft
     * 
     ****************************************************************************/
    void saveCollectionAsDraft(String draftName) {
        // Data collection
        final AppDataCollection dataCollection = getCurrentDataCollection();
        // Writes the panel's current value into the current question the same way as
        // storeCurrentQuestionAnswerValue without summary. Unlike that method, it uses the panel
        // directly, with no panel or idd check. It then stores the collection as a named draft and
        // closes without a sync check.
        final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

        // Domanda corrente
        final Question currentQuestion = dataCollection.getCurrentQuestion();

        // Salvo il valore restituito
        String value = panelQuestion.getCurrentAnswerValue();

        // Salvo il valore esteso della domanda
        Vector<AnswerExt> valueExt = panelQuestion.getCurrentAnswerExtValue(value);

        // Imposta
        currentQuestion.setAnswer(new Answer(
                currentQuestion.getIdq(),                                                   // IDQ
                0,                                                                          // IDG
                currentQuestion.getIdd(),                                                   // IDD
                value,                                                                      // Risposta
                String.valueOf(AppDateTime.getInstance().getCurrentTimeStamp())));          // Data di risposta

        // Setta la lista estesa delle risposte
        currentQuestion.setListOfAnswersExt(valueExt);

        // Aggiorna l'eventuale reference value
        currentQuestion.setLastRefereceValueUsed(dataCollection.getReferenceValueOfLookup(currentQuestion));

        // Verifica la nuova viewSummary
        currentQuestion.setSummaryRow(null);

        // Store data collection
        dataCollection.storeDraftDataCollection(draftName);

        // Close
        closeCollection(/*checkForSync =*/ false);
    }

}
