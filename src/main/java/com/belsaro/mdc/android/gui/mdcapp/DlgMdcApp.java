/*
 * Opens a single question of the data collection as a modal dialog and runs its enter, entered and
 * exit scripts around it. show looks the question up by idd and accepts it only if it is a single
 * form. It registers the question with AppDataCollection, clears its answer and runs the enter
 * script. When that script returns, getQuestionPanel builds the panel, createDialog wraps it in a
 * CustomDialog, and the entered script runs once the dialog is showing. closeDialog handles both
 * buttons, and the positive path stores the answer before the exit script decides whether to
 * close. While the dialog is open, AppDataCollection and FrmMdcApp hold the current single-form
 * question and panel, and resetDatacollectionSingleForm clears both on each path that closes the
 * dialog or abandons opening it.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.gui.model.PanelQuestionComponent;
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
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerText;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.specs.QImageHeader;

import java.util.Vector;

/**
 * Each instance inflates one layout and reuses it for every dialog it shows. The fields below hold
 * the state of the question currently shown, and they are overwritten on each call to show.
 */
public class DlgMdcApp {


    /**
     * Host form that supplies the Context, system services and resources, and through
     * getCurrentPanelQuestion the panel whose value gets validated and stored.
     */
    private FrmMdcApp mFrmMdcApp = null;
    private LayoutInflater mInflater = null;

    private AppDataCollection mCurrentDataCollection = null;
    private Question mCurrentSingleFormQuestion = null;
    /**
     * Button labels are kept trimmed. A blank positive label is replaced by the OK string once a
     * panel is built, and a blank negative label means no negative button is added.
     */
    private String mPositiveButton = "";
    private String mNegativeButton = "";

    /**
     * Told which button closed the dialog. It may be null, so each use is guarded.
     */
    private FrmModel.DialogCallback mDialogCallback = null;

    /**
     * Null until createDialog succeeds, and set back to null by dismiss, which makes repeated
     * dismiss calls do nothing.
     */
    private CustomDialog mDialog = null;
    /**
     * Inflated once in the constructor and reused by later show and refresh calls, which is why
     * buildMainView and setQuestionHeaderUI reset its containers and visibilities before filling
     * them.
     */
    private View mMainView = null;
    /**
     * Panel built for the current question. closeDialog calls onExit on it, so it must be set
     * before any button can be pressed.
     */
    private PanelQuestion mPanelQuestion = null;


    public DlgMdcApp(FrmMdcApp frmMdcApp) {
        this.mFrmMdcApp = frmMdcApp;
        this.mInflater = (LayoutInflater) mFrmMdcApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. The view is attached later when createDialog passes it to the
        // builder.
        this.mMainView = mInflater.inflate(R.layout.dialog_form, null);
    }

    /**
     * The dialog does not appear during this call. It is created and shown only inside the enter
     * script's onReturn callback, and the button labels and callback are captured first so that
     * callback can use them.
     */
    public void show(final int idd, final String positiveButton, final String negativeButton,  FrmModel.DialogCallback dialogCallback ) {
        this.mCurrentDataCollection = AppDataCollection.getInstance();

        // getQuestion may return null for an unknown idd, and the check below handles that case.
        this.mCurrentSingleFormQuestion = this.mCurrentDataCollection.getQuestion(idd);
        this.mPositiveButton = StringUtils.trim(positiveButton);
        this.mNegativeButton = StringUtils.trim(negativeButton);
        this.mDialogCallback = dialogCallback;

        // A missing question, or one not flagged as a single form, only produces the error dialog.
        // Nothing has been registered yet, so there is nothing to reset.
        if(this.mCurrentSingleFormQuestion != null && this.mCurrentSingleFormQuestion.isASingleForm()) {
            // The question is registered before any script runs. Each failure path below undoes
            // this through resetDatacollectionSingleForm.
            setDatacollectionSingleFormQuestion(mCurrentSingleFormQuestion);

            // Any previous answer for the data collection's current group is cleared, so the form
            // opens empty.
            mCurrentSingleFormQuestion.clearAnswerValue(mCurrentDataCollection.getCurrentIdgr(), true);

            AppDataCollectionScript scriptAppDataCollection = AppDataCollectionScript.getInstance();
            // The enter script's return value is ignored here, unlike the exit script's. On error
            // the registration is undone and no dialog is built.
            scriptAppDataCollection.enterQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {
                @Override
                public void onError(String jsErrorMessage) {
                    resetDatacollectionSingleForm();
                    JSUtils.showJSErrorDialog(mFrmMdcApp, jsErrorMessage);
                }
                @Override
                public void onReturn(int methodReturn, boolean isDefaultMethodInvoked) {
                    // getQuestionPanel leaves both members null for macro types it does not map,
                    // such as 10012, or 10004 with a tipo other than 13 or 14. That leads to the
                    // final else branch.
                    PQC pqc = getQuestionPanel();
                    mPanelQuestion = pqc.getPanelQuestion();
                    if( pqc.getPanelQuestionComponent() != null && pqc.getPanelQuestion() != null ) {
                        // Because the label was trimmed, a caller passing only spaces also gets
                        // the default OK label.
                        if( mPositiveButton.isEmpty() ) mPositiveButton = mFrmMdcApp.getResources().getString(R.string.ok);
                        mDialog = createDialog(pqc.getPanelQuestionComponent());
                        if( mDialog != null ) {
                            // The panel is registered with the form only after the dialog has been
                            // created, so a failed creation never leaves a panel registered.
                            setDatacollectionSingleFormPanelQuestion(pqc.getPanelQuestion());
                            try {
                                mDialog.show();
                                // The entered script runs after the dialog is visible. Its return
                                // value is ignored, and an error is only reported while the dialog
                                // stays open.
                                AppDataCollectionScript.getInstance().enteredQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {
                                    @Override
                                    public void onError(String jsErrorMessage) {
                                        JSUtils.showJSErrorDialog(mFrmMdcApp, jsErrorMessage);
                                    }
                                    @Override
                                    public void onReturn(int methodReturn, boolean isDefaultMethodInvoked) { }
                                });

                            }catch(Exception e) {
                                // If any error occurs we close the dialog
                                resetDatacollectionSingleForm();
                                // dismiss posts its work to the main thread, so the dialog closes
                                // after this handler returns.
                                dismiss();
                                Logger.e(e);
                            }
                        } else {
                            resetDatacollectionSingleForm();
                            // A null dialog from createDialog is reported with the same
                            // invalid-single-form message used for an unknown idd.
                            showJsError(idd);
                        }
                    } else {
                        resetDatacollectionSingleForm();
                        showJsError(idd);
                    }
                }
            });

        } else {
            showJsError(idd);
        }
    }

    /**
     * Rebuilds a fresh panel from the current question, registers it, and refills the reused view.
     * It depends on show having set mCurrentSingleFormQuestion and mDialog. Any exception,
     * including a null panel component, is caught and dropped, which can leave part of the update
     * applied.
     */
    public void refresh() {
        try {
            PQC pqc = getQuestionPanel();
            PanelQuestionComponent panelQuestionComponent= pqc.getPanelQuestionComponent();
            setDatacollectionSingleFormPanelQuestion(pqc.getPanelQuestion());
            mPanelQuestion = pqc.getPanelQuestion();
            buildMainView(panelQuestionComponent);
            // Here the title depends on the panel component's show-question-text flag, while
            // createDialog reads the question's flag. An empty description gives an empty title in
            // both places.
            String title = (panelQuestionComponent.isShowQuestionText() && !mCurrentSingleFormQuestion.getDesc().isEmpty() ? mCurrentSingleFormQuestion.getDesc() : "");
            mDialog.setTitle(title);
        } catch (Exception e) {

        }
    }

    private void showJsError(int idd) {
        // The message includes the idd so the script author can tell which question failed.
        JSUtils.showJSErrorDialog(mFrmMdcApp, "Unable to create single form\n" + idd + " is invalid or is not defined as a single form");
    }

    private void setDatacollectionSingleFormQuestion(Question question) {
        mCurrentDataCollection.setCurrentSingleFormQuestion(question);
    }

    private void setDatacollectionSingleFormPanelQuestion(PanelQuestion question) {
        mFrmMdcApp.setCurrentSingleFormPanelQuestion(question);
    }

    /**
     * Clears both the data collection's and the form's single-form pointers together, so neither
     * keeps a question or panel from a closed dialog.
     */
    private void resetDatacollectionSingleForm() {
        mCurrentDataCollection.resetCurrentSingleFormQuestion();
        mFrmMdcApp.resetCurrentSingleFormPanelQuestion();
    }

    /**
     * Reads the value and extended answers from the form's current panel question and writes them
     * into the single-form question. Exceptions are logged and not rethrown, so a failure partway
     * can leave the answer set without its extended values. The caller still continues to the exit
     * script.
     */
    private void storeCurrentQuestionAnswerValue() {
        try {
            if (mFrmMdcApp.getCurrentPanelQuestion() != null) {
                String answerValue = mFrmMdcApp.getCurrentPanelQuestion().getCurrentAnswerValue();
                Vector<AnswerExt> answerExtVector = mFrmMdcApp.getCurrentPanelQuestion().getCurrentAnswerExtValue(answerValue);

                // IDGR = 0 for single forms
                // IDD = Q.IDD for single forms
                final Answer answer = new Answer(mCurrentSingleFormQuestion.getIdq(), 0, mCurrentSingleFormQuestion.getIdd(), answerValue, String.valueOf(AppDateTime.getInstance().getCurrentTimeStamp()));

                // The answer carries group 0 and the question's own idd, as the comment above
                // notes, and is timestamped from AppDateTime at the moment of storing.
                mCurrentSingleFormQuestion.setAnswer(answer);
                mCurrentSingleFormQuestion.setListOfAnswersExt(answerExtVector);

                // Records the lookup reference value in effect when the answer was stored.
                mCurrentSingleFormQuestion.setLastRefereceValueUsed(mCurrentDataCollection.getReferenceValueOfLookup(mCurrentSingleFormQuestion));

            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Hides the header container, image and progress bar first, because the view is reused and a
     * previous question may have shown them. They are shown again only when the question asks for
     * a header image and actually has a header spec.
     */
    private void setQuestionHeaderUI() {

        LinearLayout lHeaderQuestionContainer = (LinearLayout) mMainView.findViewById(R.id.llHeaderQuestionContainer);
        lHeaderQuestionContainer.setVisibility(View.GONE);

        RelativeLayout rlImgQuestionHearder = (RelativeLayout) mMainView.findViewById(R.id.rlImgQuestionHeader);
        ImageView imgQuestionHearder = (ImageView) mMainView.findViewById(R.id.imgQuestionHeader);
        ProgressBar prgImgQuestionHeader = (ProgressBar) mMainView.findViewById(R.id.prgImgQuestionHeader);

        rlImgQuestionHearder.setVisibility(View.GONE);
        prgImgQuestionHeader.setVisibility(View.GONE);
        imgQuestionHearder.setVisibility(View.GONE);

        boolean isQuestionImageHeaderVisible = false;

        if(mCurrentSingleFormQuestion.isShowQuestionImageHeader()) {
            QImageHeader qImageHeader = mCurrentSingleFormQuestion.getQuestionImageHeader();
            if(qImageHeader != null) {
                isQuestionImageHeaderVisible = true;
                rlImgQuestionHearder.setVisibility(View.VISIBLE);
                prgImgQuestionHeader.setVisibility(View.VISIBLE);
                // AppImage loads the image from the header's path into the ImageView and uses the
                // progress bar for loading feedback.
                AppImage appImage = AppImage.with(mFrmMdcApp);
                appImage.loadDefault(qImageHeader.getPath());
                appImage.progress(prgImgQuestionHeader);
                appImage.into(imgQuestionHearder);
            }
        }

        if(isQuestionImageHeaderVisible) {
            lHeaderQuestionContainer.setVisibility(View.VISIBLE);
            // The container gets full width and wraps its content's height whenever the header
            // image is visible.
            lHeaderQuestionContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            lHeaderQuestionContainer.setVisibility(View.GONE);
        }

    }

    /**
     * The fixed container sits outside the scrolling area and the scroll container inside it. Both
     * are emptied first so content from an earlier show or refresh is not stacked.
     */
    private void buildMainView(PanelQuestionComponent panelQuestionComponent) {
        setQuestionHeaderUI();

        LinearLayout fixedLLQuestionContainer = (LinearLayout) mMainView.findViewById(R.id.fixedLLQuestionContainer);
        fixedLLQuestionContainer.removeAllViews();

        LinearLayout scrollLLQuestionContainer = (LinearLayout) mMainView.findViewById(R.id.scrollLLQuestionContainer);
        scrollLLQuestionContainer.removeAllViews();

        LinearLayout scrollContent = panelQuestionComponent.getScrollPanelConent();
        LinearLayout fixedContent = panelQuestionComponent.getFixedPanelConent();

        // FIXED CONTENT SETUP
        if(fixedContent != null) {
            fixedLLQuestionContainer.setVisibility(View.VISIBLE);
            fixedLLQuestionContainer.addView(fixedContent);

            // Prepare FIXED container
            int bottomSpacer = panelQuestionComponent.isShowFixedBottomSpacer() ? GuiUtils.dipToPixel(mFrmMdcApp,8.0f) : 0;
            LinearLayout.LayoutParams llParams =  (LinearLayout.LayoutParams)fixedLLQuestionContainer.getLayoutParams();
            // Only the bottom margin changes. The other margins keep their values from the layout.
            llParams.setMargins(llParams.leftMargin, llParams.topMargin, llParams.rightMargin, bottomSpacer);

            // In match-parent mode the fixed container and its content both take the full
            // available height. Otherwise the container wraps its content.
            if(panelQuestionComponent.isFixedMatchAllParent()) {
                llParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                fixedContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                llParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            fixedLLQuestionContainer.setLayoutParams(llParams);

        } else {
            // Without fixed content the container is removed from layout, leaving only the scroll
            // area.
            fixedLLQuestionContainer.setVisibility(View.GONE);
        }

        // SCROLL CONTENT SETUP
        if(scrollContent != null) {
            scrollLLQuestionContainer.addView(scrollContent);
            // An empty 100 dp view after the content leaves room at the bottom of the scroll area.
            if(panelQuestionComponent.isShowScrollBottomSpacer()) {
                LinearLayout spacer = new LinearLayout(mFrmMdcApp);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GuiUtils.dipToPixel(mFrmMdcApp,100.0f)));
                scrollLLQuestionContainer.addView(spacer);
            }
        }
    }

    /**
     * Builds the view and wraps it in a non-cancelable dialog. Auto-dismiss is off, so closeDialog
     * decides when dismiss runs, which lets a failed validation or an exit script returning below
     * 1 keep the dialog open. Returns null if the builder throws, and show treats a null result as
     * failure.
     */
    private CustomDialog createDialog(PanelQuestionComponent panelQuestionComponent) {

        // Build the main view
        buildMainView(panelQuestionComponent);

        String title = (mCurrentSingleFormQuestion.isShowQuestionText() && !mCurrentSingleFormQuestion.getDesc().isEmpty() ? mCurrentSingleFormQuestion.getDesc() : "");
        // The accent color is applied to the whole view tree and again to the builder, so content
        // and dialog chrome match.
        ColorHelper.applyAccentColor(mMainView, AppGuiCustomization.getInstance().getAccentColor());

        CustomDialog dialog = null;

        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(mFrmMdcApp);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            if(!title.isEmpty()) builder.setTitle(title);
            builder.setView(mMainView);
            builder.setCancelable(false);
            builder.setAutoDismiss(false);

            builder.setPositiveButton(mPositiveButton, (di, which) -> closeDialog(di, true));
            // The negative button is added only for a non-blank label. With no label, the positive
            // button is the only way to close the dialog.
            if(!mNegativeButton.isEmpty())
                builder.setNegativeButton(mNegativeButton, (di, which) -> closeDialog(di, false));

            dialog = builder.create();

        } catch (Exception e) {
            Logger.e(e);
        }
        return dialog;
    }

    private void dismiss() {
        // The work is posted to the main thread because dismiss is reached from script callbacks
        // as well as button handlers. The null check makes a second call harmless.
        MainThreadUtil.runOnMainThread(() -> {
            if(mDialog != null) {
                mDialog.cancel();
                mDialog.dismiss();
                mDialog = null;
            }
        });
    }

    /**
     * The positive path validates, stores the answer and lets the exit script decide whether to
     * close. The negative path closes at once without storing anything or running the exit script.
     */
    private void closeDialog(DialogInterface dialog, final boolean positive) {

        if(positive) {

            // validation
            if(!mFrmMdcApp.getCurrentPanelQuestion().validate()) {
                // When validation fails the method returns with the dialog still open. Nothing is
                // stored and no callback fires.
                return;
            }

            // store the answer
            storeCurrentQuestionAnswerValue();

            // onExit runs before the exit script starts, and it runs again on every retry if the
            // script keeps the dialog open.
            mPanelQuestion.onExit(false, false);

            AppDataCollectionScript scriptAppDataCollection = AppDataCollectionScript.getInstance();
            scriptAppDataCollection.exitQuestion(mCurrentSingleFormQuestion.getIdd(), false, new JSReturnCallBack() {
                @Override
                public void onError(String jsErrorMessage) {
                    // A script error still closes the dialog and reports the positive button. The
                    // answer stored above stays on the question.
                    resetDatacollectionSingleForm();
                    JSUtils.showJSErrorDialog(mFrmMdcApp, jsErrorMessage);
                    if(mDialogCallback != null) {
                        if (positive) mDialogCallback.onPositiveButton("");
                        else mDialogCallback.onNegativeButton();
                    }
                    dismiss();
                }
                @Override
                public void onReturn(int methodReturn, boolean isDefaultMethodInvoked) {
                    // Close the form only if the exit script returned 1 or more
                    if( methodReturn >= 1 ) {
                        resetDatacollectionSingleForm();

                        if(mDialogCallback != null) {
                            if (positive) mDialogCallback.onPositiveButton("");
                            else mDialogCallback.onNegativeButton();
                        }

                        dismiss();
                    }
                }
            });

        } else {

            // The registration is cleared before onExit so that no single form stays registered.
            // Here onExit gets true as its first argument, unlike the positive path.
            resetDatacollectionSingleForm();

            mPanelQuestion.onExit(true, false);

            if(mDialogCallback != null) mDialogCallback.onNegativeButton();

            dismiss();
        }
    }

    /**
     * Chooses the panel class from the question's macro type and, for some macro types, its tipo.
     * Each matched branch builds a new panel and calls addComponents once. Because a new panel is
     * built on each call, refresh gets a new panel each time.
     */
    private PQC getQuestionPanel() {

        PanelQuestion panelQuestion = null;
        PanelQuestionComponent panelQuestionComponent = null;

        if(mCurrentSingleFormQuestion.getMacroTipo() == 10001) {
            panelQuestion = new PanelQuestionAnswerClosed(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10003) {
            panelQuestion = new PanelQuestionAnswerGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10002) {
            if (mCurrentSingleFormQuestion.getTipo() == 63) {
                panelQuestion = new PanelQuestionAnswerPayment(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            } else {
                panelQuestion = new PanelQuestionAnswerText(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10004) {
            if (mCurrentSingleFormQuestion.getTipo() == 13) {
                panelQuestion = new PanelQuestionAnswerSignature(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            } else if (mCurrentSingleFormQuestion.getTipo() == 14) {
                panelQuestion = new PanelQuestionAnswerDraw(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10006) {
            // Macro type 10006 uses the closed-search lookup panel with the flag true, while the
            // 10007 fallback below passes false.
            panelQuestion = new PanelQuestionAnswerLookupClosedSearch(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, true);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10007) {
            if (mCurrentSingleFormQuestion.getTipo() == 134) {
                panelQuestion = new PanelQuestionAnswerLookupPayment (mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            } else if (mCurrentSingleFormQuestion.getTipo() == 18) {
                panelQuestion = new PanelQuestionAnswerCalendar(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            } else {
                panelQuestion = new PanelQuestionAnswerLookupClosedSearch(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, false);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10009) {
            // Macro types 10009 and 10008 share the lookup grid panel and differ only in this
            // flag, false here and true for 10008.
            panelQuestion = new PanelQuestionAnswerLookupGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, false);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10008) {
            panelQuestion = new PanelQuestionAnswerLookupGrid(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, true);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10010) {
            panelQuestion = new PanelQuestionAnswerLookupAcq(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10013) {
            panelQuestion = new PanelQuestionAnswerLookupAcq(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
            panelQuestionComponent = panelQuestion.addComponents();
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10005) {
            if (mCurrentSingleFormQuestion.getTipo() == 17) {
                panelQuestion = new PanelQuestionAnswerFileUpload(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            } else {
                panelQuestion = new PanelQuestionAnswerPhoto(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion);
                panelQuestionComponent = panelQuestion.addComponents();
            }
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10012) {
            // no panel for this macro type
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10015) {
            // Both HTML panels get a listener bound to the form script context, and their web view
            // height is then set from the modal_frm_webview_height dimension.
            MdcAppJSMEventListenerImpl jsEventMethodListener = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
            panelQuestion = new PanelQuestionAnswerLookupHtml(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, jsEventMethodListener);
            panelQuestionComponent = panelQuestion.addComponents();
            // Fix the web view height
            ((PanelQuestionAnswerLookupHtml)panelQuestion).getWebView().getLayoutParams().height = (int)mFrmMdcApp.getResources().getDimension(R.dimen.modal_frm_webview_height);
        } else if (mCurrentSingleFormQuestion.getMacroTipo() == 10016) {
            MdcAppJSMEventListenerImpl jsEventMethodListener = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM);
            panelQuestion = new PanelQuestionAnswerHtml(mFrmMdcApp, mInflater, mCurrentSingleFormQuestion, jsEventMethodListener);
            panelQuestionComponent = panelQuestion.addComponents();
            // Fix the web view height
            ((PanelQuestionAnswerHtml)panelQuestion).getWebView().getLayoutParams().height = (int)mFrmMdcApp.getResources().getDimension(R.dimen.modal_frm_webview_height);
        }

        // Both members are null when no branch built a panel. show checks both, and refresh relies
        // on its catch.
        return new PQC(panelQuestionComponent, panelQuestion);

    }

    /**
     * Returns the built panel together with the component holding its views. Both are set only by
     * the constructor.
     */
    private class PQC {
        private PanelQuestionComponent panelQuestionComponent = null;
        private PanelQuestion panelQuestion = null;
        public PQC(PanelQuestionComponent panelQuestionComponent, PanelQuestion panelQuestion) {
            this.panelQuestionComponent = panelQuestionComponent;
            this.panelQuestion = panelQuestion;
        }
        public PanelQuestionComponent getPanelQuestionComponent() {
            return panelQuestionComponent;
        }
        public PanelQuestion getPanelQuestion() {
            return panelQuestion;
        }
    }

}
