/*
 * Asks for an email address and requests a password recovery for it from a remote service. The
 * positive button validates the trimmed address with a regular expression. Invalid input marks the
 * field with an error, while valid input starts ServiceUtilClient.sendPasswordRecoverMessage on a
 * new thread. Client callbacks go through showMessage to a handler, which writes progress into the
 * dialog's message view, or shows a toast and closes the dialog on success or error. The mCanClick
 * flag blocks both buttons once a request has started.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialog;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.PasswordRecoverMessage;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClient;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClientMessageListener;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecoverPasswordDialog {

    // ============================================================================
    // = PROPERTY
    // ============================================================================
    private FrmModel frmModel = null;
    private LayoutInflater inflater = null;
    private EditText txtUser = null;
    private TextView txtMessage = null;
    /**
     * Stays null until show() builds the dialog successfully.
     */
    private CustomDialog dialog = null;

    public RecoverPasswordDialog(FrmModel frmModel) {
        this.frmModel = frmModel;
        inflater =  (LayoutInflater)frmModel.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initHandler();
    }

    public boolean isShowing() {
        // Requires a successful show() first, because dialog is dereferenced without a check.
        return dialog.isShowing();
    }

    // ============================================================================
    // = PUBLIC
    // ============================================================================
    public void show() {
        View view = inflater.inflate(R.layout.dialog_recover_password, null);

        // Set hint for the email field
        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.txtUserIL);
        textInputLayout.setHint(frmModel.getString(R.string.hintEnterEmail));

        txtUser = (EditText) view.findViewById(R.id.txtUser);
        // Sets the email variation on the text class, so the keyboard suits email entry.
        txtUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        // Cleared on every show so that no progress text from an earlier request remains.
        txtMessage.setText("");



        String title = frmModel.getString(R.string.titleRecoverPassword);
        String btnCancelText = frmModel.getString(R.string.cancel);
        String btnOkText = frmModel.getString(R.string.recoverBtnLabel);

        try {
            CustomDialogBuilder builder = new CustomDialogBuilder(frmModel);
            // Buttons do not close the dialog by themselves. Closing happens only through
            // dismiss(), called from cancel or from the handler.
            builder.setAutoDismiss(false);
            builder.setCancelable(false);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(title);
            builder.setView(view);
            builder.setNegativeButton(btnCancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // While a request is running, Cancel is ignored as well, so the dialog cannot
                    // be closed until the service answers.
                    if (mCanClick) {
                        negativeActionPerformed();
                    }
                }
            });
            builder.setPositiveButton(btnOkText,  false, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mCanClick) {
                        positiveActionPerformed();
                    }
                }
            });

            // Show
            dialog = builder.show();

        } catch (Exception e) {
            // Failures are only logged at debug level, and dialog then stays null.
            Logger.d("RecoverPasswordDialog.show() error : " + e.getMessage());
        }

    }

    /**
     * The null check covers a show() that failed before the dialog was assigned.
     */
    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) frmModel.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Errors such as a view without a window are ignored.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
            // Do nothing
        }
    }

    // ============================================================================
    // = PRIVATE
    // ============================================================================
    private boolean isValidEmail(String email) {
        boolean isValid = false;
        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Flags are packed into the message as 1 or 0 in arg1 (toast) and arg2 (close dialog). A delay
     * of zero or less sends the message immediately.
     */
    private void showMessage(String mex, int delay, boolean hideDialog, boolean showAsToast) {
        Message message = mMessageHandler.obtainMessage();
        message.obj = mex;
        message.arg1 = (showAsToast ? 1 : 0);
        message.arg2 = (hideDialog ? 1 : 0);
        if (delay > 0) {
            mMessageHandler.sendMessageDelayed(message, delay);
        } else {
            mMessageHandler.sendMessage(message);
        }
    }

    private MdcHandler mMessageHandler;
    private void initHandler() {
        mMessageHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Any failure while updating the UI is silently dropped.
                try {
                    String mex = (String) msg.obj;
                    boolean showAsToast = (msg.arg1 > 0);
                    boolean hideDialog = (msg.arg2 > 0);

                    // Toast messages are used for final outcomes, while inline text in txtMessage
                    // is used for progress.
                    if (showAsToast) {
                        frmModel.showToast(mex);
                    } else {
                        txtMessage.setText(mex);
                    }

                    // Closing happens after the text or toast is shown, so a toast still appears
                    // once the dialog is gone.
                    if (hideDialog) {
                        dismiss();
                    }

                } catch (Exception e) {

                }
            }
        };
    }

    /**
     * Shared gate for both buttons. It is cleared when a submission starts and set again only on
     * invalid input.
     */
    private boolean mCanClick = true;
    private void canClick() { mCanClick = true; }
    private void cantClick() { mCanClick = false; }

    private void negativeActionPerformed() {
        dismiss();
    }


    // ============================================================================
    // = LISTENER
    // ============================================================================
    private void positiveActionPerformed() {
        hideKeyboard(txtUser);
        // Clicks are blocked before validation starts. After a valid submission they stay blocked
        // until a callback closes the dialog.
        cantClick();

        // Surrounding spaces are removed before validation and before sending.
        String newEmail = StringUtils.trim(txtUser.getText().toString());
        final boolean isValid = isValidEmail(newEmail);
        if (isValid == false) {
            txtUser.setError(frmModel.getString(R.string.msgErrSignupEmail));
            canClick();
        } else {
            final ServiceUtilClient suc = new ServiceUtilClient(frmModel);
            suc.setServiceUtilClientMessageListener(new ServiceUtilClientMessageListener() {
                @Override
                public void onServiceUtilEndMessage(boolean ok) {
                    // Success and failure both end with a toast and a closed dialog. Only the text
                    // differs.
                    if (ok) {
                        showMessage(frmModel.getString(R.string.msgRecoverPasswordDone), 0, true, true);
                    } else {
                        showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                    }
                }

                @Override
                public void onServiceUtilStartConnect() {
                    // Progress is written inside the dialog, which stays open while the request
                    // runs.
                    showMessage(frmModel.getString(R.string.msgRecoveringPassword), 0, false, false);
                }

                @Override
                public void onServiceUtilConnectError() {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                @Override
                public void onServiceUtilSendCommandError() {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                @Override
                public void onServiceUtilMessageError() {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                @Override
                public void onServiceUtilRetriveCommandError() {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                @Override
                public void onServiceUtilLoginError() {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                @Override
                public void onServiceUtilExceptionMessage(Exception e, String msg) {
                    showMessage(frmModel.getString(R.string.msgRecoverPasswordErrorGeneral), 0, true, true);
                }

                // The start-of-message event produces no visible change.
                @Override
                public void onServiceUtilStartMessage() {
                    // Do Nothing
                }

            });

            // The device's default language code is sent with the request.
            String lang = Locale.getDefault().getLanguage();
            PasswordRecoverMessage pRecoverMex = new PasswordRecoverMessage(lang);

            // Final copies are needed so the anonymous thread below can capture them.
            final String email = newEmail;
            final PasswordRecoverMessage passMex = pRecoverMex;
            // Sending runs on a separate thread. The listener above routes every UI update through
            // showMessage and the handler instead of touching views directly.
            new Thread() {
                @Override
                public void run() {
                    suc.sendPasswordRecoverMessage(email, passMex);
                }
            }.start();
        }

    }
}
