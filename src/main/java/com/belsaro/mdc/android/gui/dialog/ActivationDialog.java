/*
 * Shows the activation form, collects email and password, and drives the first-activation
 * sequence. show() builds the form, then looks for a preconfigured activation code in the Android
 * application restrictions and in the AirWatch SDK. Every button, a scanned barcode or such a code
 * ends in activate(), which validates the input, locks the form and sends email|password to
 * AppActivation. On success endActivation() closes the dialog, and syncAllData() chains a remote
 * login, a data sync and a restart prompt, reporting to the owner through
 * ActivationDialogListener.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airwatch.sdk.SDKManager;
import com.google.gson.Gson;
import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.activation.ActivationProcessActivateListener;
import com.belsaro.mdc.android.activation.ActivationUserModel;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppActivation;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.SyncProcessLoginListener;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;
import com.belsaro.mdc.android.sync.model.SyncUserDescription;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

import java.util.ArrayList;
import java.util.Map;

public class ActivationDialog {

    /**
     * Key looked up both in the Android application restrictions bundle and in the AirWatch
     * configuration map.
     */
    private static final String APP_CONFIG_ACTIVATIONCODE_KEY = "activationcode";

    private FrmModel frmModel = null;
    private LayoutInflater inflater = null;

    /**
     * The view fields are assigned in show(); enableUi, disableUi, activate and the
     * auto-activation handler all use them, so none of these may run before show().
     */
    private TextView txtVer;
    private TextView txtSyncMessage;
    private LinearLayout llActivationCode;
    private LinearLayout llActivationEmailPwd;
    private EditText txtActivationCode;
    private EditText txtEmail;
    private EditText txtPwd;
    private ImageButton btnActivationCode;
    private ImageButton btnActivationEmailPwd;
    private ImageButton btnActivationBarcode;

    private ActivationDialogListener mActivationDialogListener = null;

    private CustomDialog mDialog = null;

    /**
     * Trimmed copies of the three inputs, refreshed on every activate() call; check() and
     * getActivationCode() read only mEmail and mPwd.
     */
    private String mActivationCode = "";
    private String mEmail = "";
    private String mPwd = "";

    public ActivationDialog(FrmModel frmModel) {
        this.frmModel = frmModel;
        this.inflater = (LayoutInflater) frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * mDialog is assigned only in show(), so this must be called after show() has built the
     * dialog.
     */
    public boolean isShowing() { return mDialog.isShowing(); }

    public void show() {

        View layout = inflater.inflate(R.layout.dialog_activation, null);

        llActivationCode = (LinearLayout) layout.findViewById(R.id.llActivationCode);
        llActivationEmailPwd = (LinearLayout) layout.findViewById(R.id.llActivationEmailPwd);

        // Show form with three fields: Email, Password and Activate
        llActivationCode.setVisibility(View.GONE);
        llActivationEmailPwd.setVisibility(View.VISIBLE);

        txtVer = (TextView) layout.findViewById(R.id.txtVersion);
        txtVer.setText("Ver. " + App.getInstance().getVersionStr() + " - API Level 10");
        TextView txtBuild = (TextView) layout.findViewById(R.id.txtBuild);
        txtBuild.setText(" Build " + 13582);

        txtSyncMessage = (TextView) layout.findViewById(R.id.bottomSyncMessageLbl);

        txtActivationCode = (EditText) layout.findViewById(R.id.txtActivationCode);
        txtEmail = (EditText) layout.findViewById(R.id.txtUser);
        txtPwd = (EditText) layout.findViewById(R.id.txtPwd);

        btnActivationCode = (ImageButton) layout.findViewById(R.id.btnActivationCode);
        btnActivationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        btnActivationBarcode = (ImageButton) layout.findViewById(R.id.btnActivationBarcode);
        btnActivationBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Get permissions before calling barcode
                frmModel.getPermission(Manifest.permission.CAMERA, 0, new FrmModel.RequestPermessionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // The first scanned value replaces the activation code field, and
                        // activation starts at once; a null result or an empty list leaves the
                        // form unchanged.
                        frmModel.showForm(FrmBarcode.class, 15270, null, true, false, (requestCode1, resultCode, data) -> {
                            if (requestCode1 == 15270 && data != null) {

                                // Read data from resultant form
                                Bundle extras = data.getExtras();
                                // Results are matched by the request code passed to showForm just
                                // above.
                                ArrayList<String> list = extras.getStringArrayList(FrmBarcode.RETURN_BARCODES);

                                if (list != null && list.size() > 0) {
                                    txtActivationCode.setText(list.get(0));
                                    activate();
                                }
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) { }
                });
            }
        });

        btnActivationEmailPwd = (ImageButton) layout.findViewById(R.id.btnActivationEmailPwd);
        btnActivationEmailPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        // Unchecking the privacy and terms box disables and clears all three inputs; checking it
        // again only re-enables them, so any earlier text has to be typed again.
        PrivacyAndTerms.setPrivacyAndTermsPanel(frmModel, layout, PrivacyAndTerms.Type.B2B_ACTIVATION, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    txtActivationCode.setEnabled(true);
                    txtEmail.setEnabled(true);
                    txtPwd.setEnabled(true);
                } else {
                    txtActivationCode.setEnabled(false);
                    txtActivationCode.setText("");
                    txtEmail.setEnabled(false);
                    txtEmail.setText("");
                    txtPwd.setEnabled(false);
                    txtPwd.setText("");
                }
            }
        });

        try {
            // Get actionbar title
            String actionBarTitle = "";
            try {
                actionBarTitle = AppGuiCustomization.getInstance().getActionBarTitle();
            } catch (Exception ex) { }

            CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(frmModel);
            dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            dialogBuilder.setTitle(actionBarTitle);
            dialogBuilder.setView(layout);
            // The dialog is not cancelable, so the Cancel button, which notifies the listener
            // through onCancel, is the exit the dialog itself offers.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(frmModel.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActivationDialogListener != null)
                        mActivationDialogListener.onCancel();
                }
            });
            mDialog = dialogBuilder.show();
        } catch (Exception e) {
            Logger.d("AboutDialog.show() error : " + e.getMessage());
        }

        // Check app configuration to see if this device has an automatically assigned activation code
        checkForAutoActivation();
    }

    /**
     * Does nothing if show() never produced a dialog.
     */
    public void dismiss() {
        if(mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Must be set for onCancel and onActivated to reach the owner; both calls are skipped while
     * the listener is null.
     */
    public void setActivationDialogListener(ActivationDialogListener listener) {
        mActivationDialogListener = listener;
    }

    /**
     * Checks the email before the password and shows at most one toast per call; e.g. if both are
     * empty, only the email-required message appears. The activation code field is not checked
     * here.
     */
    private boolean check() {
        if(!mEmail.isEmpty()) {
            if(!mPwd.isEmpty()) {
                return true;
            } else {
                frmModel.showToast(frmModel.getString(R.string.msgActivationPwdRequired));
            }
        } else {
            frmModel.showToast(frmModel.getString(R.string.msgActivationEmailRequired));
        }
        return false;
    }
    
    /**
     * Runs once at the end of show(). A non-empty code from the restrictions bundle takes
     * priority, and AirWatch is queried only when no such code was found. Either way the code
     * reaches the handler after 500 ms; the handler fills txtActivationCode and calls activate().
     * E.g. a restrictions value of "  " trims to empty, so the AirWatch lookup runs.
     */
    private void checkForAutoActivation() {

        // Used for check for auto-activation code found in the app configuration
        MdcHandler appConfigAutoActivationHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {

                // Get returned message
                String activationCode = (String) msg.obj;

                // Set activation code
                txtActivationCode.setText(activationCode);

                // Activate
                activate();
            }
        };

        // Set only when the restrictions bundle yields a non-empty code; it gates the AirWatch
        // lookup below.
        boolean autoActivationCodeCheckDone = false;

        // Check for MDM App configuration
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            RestrictionsManager restrictionsManager = (RestrictionsManager) frmModel.getSystemService(Context.RESTRICTIONS_SERVICE);
            if(restrictionsManager != null) {
                Bundle restrictions = restrictionsManager.getApplicationRestrictions();
                if(restrictions != null && restrictions.containsKey(APP_CONFIG_ACTIVATIONCODE_KEY)) {
                    String activationCode = StringUtils.trim(restrictions.getString(APP_CONFIG_ACTIVATIONCODE_KEY));
                    if(!activationCode.isEmpty()) {
                        // Generate message to be elaborated by handler
                        autoActivationCodeCheckDone = true;
                        final Message msg = appConfigAutoActivationHandler.obtainMessage();
                        msg.obj = activationCode;
                        appConfigAutoActivationHandler.sendMessageDelayed(msg, 500);
                    }
                }
            }

        }

        // Check for AirWatch App configuration settings
        if(!autoActivationCodeCheckDone) {
            // SDK init and the config lookup run on a separate thread that only posts a message
            // and never touches the views itself. Any exception is logged at debug level, and no
            // auto-activation happens.
            new Thread() {
                @Override
                public void run() {
                    try {
                        SDKManager sdkManager = SDKManager.init(frmModel);
                        Map<String, String> appConfigSettings = sdkManager.getApplicationConfigSetting();
                        if(appConfigSettings != null) {
                            String activationCode = StringUtils.trim(appConfigSettings.get(APP_CONFIG_ACTIVATIONCODE_KEY));
                            if(!activationCode.isEmpty()) {
                                // Generate message to be elaborated by handler
                                final Message msg = appConfigAutoActivationHandler.obtainMessage();
                                msg.obj = activationCode;
                                appConfigAutoActivationHandler.sendMessageDelayed(msg, 500);
                            }
                        }
                    } catch (Exception e) {
                        Logger.d("ActivationDialog.checkForAutoActivation Airwatch message: " + e.getMessage());
                    }
                }
            }.start();
        }
    }

    /**
     * Credential string sent to the server and stored once activation is done: the email and
     * password joined by a pipe, e.g. "u" and "p" give "u|p".
     */
    private String getActivationCode() {
        return (mEmail + "|" + mPwd);
    }

    /**
     * Routed through MainThreadUtil so callbacks arriving on any thread can update the status
     * label.
     */
    private void activationMessage(String msg) {
        MainThreadUtil.runOnMainThread(() -> txtSyncMessage.setText(msg));
    }

    /**
     * Runs on the main thread. On failure the form is only re-enabled and the status label keeps
     * the last message set, such as an error from onAPAError.
     */
    private void endActivation(boolean success) {
        MainThreadUtil.runOnMainThread(() -> {

            // Ui can be enabled. We do this in any case (even if activation failed)
            enableUi();

            if(success) {

                // Show message
                frmModel.showToast(frmModel.getString(R.string.msgActivationWasSuccessful));

                // Close dialog
                dismiss();

                // Start first sync
                syncAllData();
            }

        });
    }

    private void enableUi() {
        txtActivationCode.setEnabled(true);
        txtEmail.setEnabled(true);
        txtPwd.setEnabled(true);
        btnActivationCode.setEnabled(true);
        btnActivationBarcode.setEnabled(true);
        btnActivationEmailPwd.setEnabled(true);
    }

    /**
     * Also clears the status label, so a message from an earlier attempt does not stay visible
     * while this one runs.
     */
    private void disableUi() {
        txtActivationCode.setEnabled(false);
        txtEmail.setEnabled(false);
        txtPwd.setEnabled(false);
        btnActivationBarcode.setEnabled(false);
        btnActivationCode.setEnabled(false);
        btnActivationEmailPwd.setEnabled(false);

        txtSyncMessage.setText("");
    }

    /**
     * Shared entry point for the buttons, the barcode scan and auto-activation. It reads and trims
     * all three fields and goes on only if check() passes; the form then stays disabled until
     * endActivation() runs.
     */
    private void activate() {

        mActivationCode = StringUtils.trim(txtActivationCode.getText().toString());
        mEmail = StringUtils.trim(txtEmail.getText().toString());
        mPwd = StringUtils.trim(txtPwd.getText().toString());

        if(check()) {

            disableUi();

            // Activate
            AppActivation.getInstance().activate(getActivationCode(), new ActivationProcessActivateListener() {
                @Override
                public void onAPAStart() {
                    activationMessage(frmModel.getString(R.string.msgActivationInProgress));
                }

                @Override
                public boolean onAPAActivationUser(ActivationUserModel activationUser) {
                    // Accepts the activation user unconditionally, so the process always continues
                    // past this step.
                    return true;
                }

                @Override
                public void onAPAEnd(boolean activationWasDone) {
                    endActivation(activationWasDone);
                }

                @Override
                public void onAPAError(int msgErrorId) {
                    // 100003: activation code already used
                    if(msgErrorId == 100003) {
                        activationMessage(frmModel.getString(R.string.msgActivationCodeAlreadyUsed));
                    } else {
                        activationMessage(frmModel.getString(R.string.msgActivationCodeError));
                    }
                }

                @Override
                public void onAPAActivationDone(String serverUrl, String user, String securityToken, String areaRes) {
                    Logger.d("Activation params: SERVER URL=" + serverUrl + " USER=" + user + " AREA=" + areaRes);
                    // Save in local db activation username/password
                    AppLogin.getInstance().setActivated(AppLogin.ActivationType.CODE, getActivationCode());
                    // Save in local db login data
                    AppLogin.getInstance().setUserParams(serverUrl, areaRes, user, securityToken);
                    // Message
                    activationMessage(frmModel.getString(R.string.msgActivationWasSuccessful));

                }

            });
        }

    }

    /**
     * Called once activation has succeeded. Three steps run in order through handlers: asyncLogin,
     * then asyncSyncData if the login succeeded (message what 0), then finishSyncHandler shows the
     * restart prompt. A failed login (what 1) only shows a toast, and neither a sync nor the
     * restart prompt follows.
     */
    private void syncAllData() {

        AppSync aSP = AppSync.getInstance();

        // Used for at the end of activation process will restart application
        MdcHandler finishSyncHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {

                // Close dialog
                ActivationDialog.this.dismiss();

                // Print restart message
                CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(ActivationDialog.this.frmModel);
                dialogBuilder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
                dialogBuilder.setTitle(ActivationDialog.this.frmModel.getString(R.string.appName));
                dialogBuilder.setContent(ActivationDialog.this.frmModel.getString(R.string.msgActivationRestart));
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton(ActivationDialog.this.frmModel.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tell to activity to execute onActivated
                        if (mActivationDialogListener != null)
                            mActivationDialogListener.onActivated();
                        // Close all application forms
                        ActivationDialog.this.frmModel.closeAllActivities();
                    }
                });
                dialogBuilder.show();

            }
        };

        // Used for: Wait after the first login and then start the first data sync if the login succeeded
        MdcHandler finishLoginHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                // what 0 means the login succeeded, as sent by onSyncProcessEndLogin below.
                if(msg.what == 0) {
                    try {
                        if (aSP.asyncSyncData(ActivationDialog.this.frmModel, new SyncProcessSyncDataListener() {

                            @Override
                            public void onSyncProcessStartSync() { }

                            @Override
                            public void onSyncProcessShowMessage(String message) { }

                            @Override
                            public void onSyncProcessEndSyncData(boolean isSuccessfull, boolean syncMstToClient, boolean syncTrsToServer, int totalRecordsReceived, int totalRecordsSent, boolean wasFullSync) {
                                // Do login
                                if(isSuccessfull)
                                    AppLogin.getInstance().login(AppLogin.LoginMethod.B2B_ACTIVATION);
                                // Show the restart message
                                finishSyncHandler.sendEmptyMessage(0);
                            }
                        })) {
                            // The sync dialog is shown only when asyncSyncData returns true; the
                            // same holds for asyncLogin further down.
                            ActivationDialog.this.frmModel.showSyncDialog();
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                } else {
                    ActivationDialog.this.frmModel.showToast(ActivationDialog.this.frmModel.getString(R.string.msgLoginError));
                }
            }
        };

        // Start remote login
        if(aSP.asyncLogin(frmModel, new SyncProcessLoginListener() {
            @Override
            public void onSyncProcessStartSync() {}

            @Override
            public void onSyncProcessShowMessage(String message) { }

            @Override
            public void onSyncProcessEndLogin(boolean isSuccessfull, SyncUser syncUser, LoginExtraData extra) {

                Logger.d("TIME BEFORE: " + System.currentTimeMillis());
                // Sends 0 on success and 1 on failure, which the login handler branches on.
                finishLoginHandler.sendEmptyMessage(isSuccessfull ? 0 : 1);

                // Extra user data is saved whenever a user object came back, even if the login
                // reported failure.
                if(syncUser != null) {
                    SyncUserDescription userDescription = null;
                    try {
                        // The description may hold JSON with a name and a surname. If parsing
                        // throws or gives null, the raw description is stored as both name and
                        // surname.
                        userDescription = new Gson().fromJson(syncUser.getDescrizione(), SyncUserDescription.class);
                    } catch (Exception ex) {

                    }
                    // Save in local MDC DB the "EXTRA" data for user, used from App to get information about this user (e.g. firstname/lastname....)
                    AppLogin appLogin = AppLogin.getInstance();
                    appLogin.setUserParamsExtName((userDescription != null) ? userDescription.getName() : syncUser.getDescrizione());
                    appLogin.setUserParamsExtSurname((userDescription != null) ? userDescription.getSurname() : syncUser.getDescrizione());
                    appLogin.setUserParamsExtEmail(syncUser.getUserName());
                    appLogin.setUserParamsExtPhoto(syncUser.getB64profilePhoto());
                }
            }
        })) {
            frmModel.showSyncDialog();
        }

    }

}
