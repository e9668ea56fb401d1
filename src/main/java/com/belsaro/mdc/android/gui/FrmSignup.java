/*
 * Handles new-user signup and editing of the signed-in user's profile on one form; the mode comes
 * from the intent extra KEY_EXTRA_MODE_TYPE. In insert mode, a valid form is copied into AppLogin
 * and sent to AppActivation.signup. Its signup-done callback leads, through a handler, to
 * syncSignup, and then, for a compliant user, to activationActivate, which closes the form. In
 * edit mode, setValueFromConfig fills the fields from AppLogin, and updateUserProfile pushes name,
 * surname and photo through AppSync before finishing. Status text from every step goes through
 * message() to mUiMessageHandler, which picks a bottom label, toast or snackbar by type. A taken
 * or picked photo passes through a crop panel before it lands in imgProfile.
 */
package com.belsaro.mdc.android.gui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.fancybuttons.FancyButton;
import com.belsaro.mdc.android.activation.ActivationProcessActivateListener;
import com.belsaro.mdc.android.activation.ActivationProcessSignupListener;
import com.belsaro.mdc.android.activation.ActivationUserModel;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.EmailMessage;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClient;
import com.belsaro.mdc.android.advancedfeatures.serviceutil.ServiceUtilClientMessageListener;
import com.belsaro.mdc.android.app.AppActivation;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.gui.dialog.ActivationDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialogListener;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.SyncProcessSignupListener;
import com.belsaro.mdc.android.sync.SyncProcessUpdateUserProfileListener;
import com.belsaro.mdc.android.sync.model.server.SignupExtraData;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrmSignup extends FrmModel implements FrmModel.TakeOrPickPhotoCallback {

    /**
     * Mode values read from the intent extra; the register button treats any value other than
     * MODE_TYPE_INSERT as an edit.
     */
    public static final int MODE_TYPE_INSERT = 1;
    public static final int MODE_TYPE_EDIT = 2;

    public static final String KEY_EXTRA_MODE_TYPE = "modetype";

    /**
     * Values placed in Message.what by message(); mUiMessageHandler uses them to choose where the
     * text is shown.
     */
    private static final int MSG_TYPE_BOTTOMTEXT = 1;
    private static final int MSG_TYPE_SNACKBAR = 2;
    private static final int MSG_TYPE_TOAST = 3;

    private static final int EDIT_IMG_PROFILE_ONLY = 2;

    /**
     * Created in onCreateOptionsMenu and visible only while the crop panel is shown; performCrop
     * and cropDone toggle it.
     */
    private MenuItem mnuCropDone = null;

    private FancyButton btnRegister;
    private TextView txtMessage;
    private TextView txtClickHereForActivationCode;
    private TextView txtClickHereForServicePolicies;
    private EditText txtNome;
    private EditText txtCognome;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtConfirmPassword;
    private TextInputLayout txtEmailIL;
    private LinearLayout llContent;
    private LinearLayout llActivationCode;
    private LinearLayout llCropper;
    private LinearLayout llServicePolicies;
    private ScrollView scrollRegister;
    private CircleImageView imgProfile;
    private CropImageView cropImage;

    /**
     * Built in onCreate; every status message is routed through it, so message() must not be
     * called before onCreate has run.
     */
    private MdcHandler mUiMessageHandler = null;
    /**
     * Stays INSERT when the intent carries no mode extra.
     */
    private int mModeType = MODE_TYPE_INSERT;

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    /**
     * Activity event
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_b2c_signup);
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); // When the view start disable up-back button

        // If there are no extras or the key is missing, the null value fails unboxing to int; the
        // exception is swallowed and the default mode is kept.
        try {
            mModeType = (int) getIntent().getExtras().get(KEY_EXTRA_MODE_TYPE);
        } catch (Exception err) {
            // Keep the default mode
        }

        AppGuiCustomization gui = AppGuiCustomization.getInstance();

        // Root layout
        llContent = (LinearLayout) findViewById(R.id.content_layout);

        // Crop layout
        llCropper = (LinearLayout) findViewById(R.id.llCropper);
        // The crop panel and the form scroll view are never visible together; performCrop and
        // cropDone swap them.
        llCropper.setVisibility(View.GONE);
        cropImage = (CropImageView) findViewById(R.id.cropImage);

        // Main layout with form
        scrollRegister = (ScrollView) findViewById(R.id.scrollRegister);
        scrollRegister.setVisibility(View.VISIBLE);

        imgProfile = (CircleImageView) findViewById(R.id.imgProfile);
        imgProfile.setBorderColor(gui.getAccentColor());
        // FrmModel handles the take-or-pick flow and hands the resulting bitmap back through
        // onPhoto.
        imgProfile.setOnClickListener(v -> {
            // Request take/pick photo
            takeOrPickPhoto(FrmSignup.this);
        });

        txtEmailIL = (TextInputLayout) findViewById(R.id.txtEmailIL);
        txtNome = (EditText) findViewById(R.id.txtNome);
        txtCognome = (EditText) findViewById(R.id.txtCognome);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        btnRegister = (FancyButton) findViewById(R.id.btnRegister);
        btnRegister.setText((mModeType == MODE_TYPE_INSERT) ? getResources().getString(R.string.lblSignupRegister) : getResources().getString(R.string.lblSignupUpdate));
        btnRegister.setOnClickListener(v -> {
            // Validation stops at the first bad field, sets that field's error text and returns
            // false, so nothing is sent until every check passes.
            closeKeyboard();

            if (validate()) {
                if (mModeType == MODE_TYPE_INSERT) {
                    signup();
                } else {
                    updateUserProfile();
                }
            }
        });

        llActivationCode = (LinearLayout) findViewById(R.id.llActivationCode);
        llActivationCode.setVisibility(View.VISIBLE);
        // Edit mode hides the activation-code link, because the user is already signed in.
        if (mModeType == MODE_TYPE_EDIT) llActivationCode.setVisibility(View.GONE);

        txtClickHereForActivationCode = (TextView) findViewById(R.id.txtClickHereForActivationCode);
        txtClickHereForActivationCode.setOnClickListener(v -> {
            showActivationDialog();
        });

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtMessage.setText("");

        llServicePolicies = (LinearLayout) findViewById(R.id.llServicePolicies);
        txtClickHereForServicePolicies = (TextView) findViewById(R.id.txtClickHereServicePolicies);
        txtClickHereForServicePolicies.setOnClickListener(v -> {
            String title = StringUtils.trim(getResources().getString(R.string.msgSignupPoliciesTitle));
            String url = StringUtils.trim(getResources().getString(R.string.msgSignupPoliciesFileUrl));

            // Both strings are trimmed, so a resource holding only whitespace also leaves the link
            // doing nothing.
            if (!url.isEmpty()) {
                // Show url (html page) into WebView
                Bundle b = new Bundle();
                b.putSerializable("title", title);
                b.putSerializable("url", url);
                b.putSerializable("builtinzoom", false);
                showForm(FrmWebView.class, 0, b, true, false);
            }
        });
        if (mModeType == MODE_TYPE_EDIT) {
            llServicePolicies.setVisibility(View.GONE);
        }

        // Set Policies/privacy commitment
        PrivacyAndTerms.setPrivacyAndTermsPanel(FrmSignup.this, getRootView(), PrivacyAndTerms.Type.B2C_SIGNUP, getResources().getColor(R.color.signInSignUpForeground), (buttonView, isChecked) -> {
            if (isChecked) {
                // enable all
                txtNome.setEnabled(true);
                txtCognome.setEnabled(true);
                txtEmail.setEnabled(true);
                txtPassword.setEnabled(true);
                txtConfirmPassword.setEnabled(true);
            } else {
                // disable all
                txtNome.setEnabled(false);
                txtNome.setText("");
                txtCognome.setEnabled(false);
                txtCognome.setText("");
                txtEmail.setEnabled(false);
                txtEmail.setText("");
                txtPassword.setEnabled(false);
                txtPassword.setText("");
                txtConfirmPassword.setEnabled(false);
                txtConfirmPassword.setText("");
            }
        });


        // The bottom label is cleared on every message, including toast and snackbar ones, and
        // empty text shows nothing else. For example, message("", MSG_TYPE_BOTTOMTEXT) just wipes
        // the status line.
        mUiMessageHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                txtMessage.setText("");
                int xTypeMessage = msg.what;
                String xMsg = StringUtils.trim((String) msg.obj);

                if (xMsg.length() > 0) {
                    switch (xTypeMessage) {
                        case MSG_TYPE_BOTTOMTEXT:
                            txtMessage.setText(xMsg);
                            break;
                        case MSG_TYPE_TOAST:
                            showToast(xMsg);
                            break;
                        case MSG_TYPE_SNACKBAR:
                            Snackbar.make(llContent, xMsg, Snackbar.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        };

        // Runs last, because it writes into the views found above.
        setValueFromConfig();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The menu of the form
     *
     * @param menu contain the menu
     * @return the status
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses Menu.FIRST as its id; onOptionsItemSelected matches on that id.
        mnuCropDone = menu.add(0, Menu.FIRST, 1, R.string.lblDone);
        mnuCropDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuCropDone.setVisible(false);

        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Handle action when an item is pressed
     *
     * @param item mean the icon menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item without calling super, so the crop Done item is the only
        // menu action this form has.
        if (item.getItemId() == mnuCropDone.getItemId()) {
            cropDone();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the form, even while the crop panel is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Insert image into the view
     */
    @Override
    public void onPhoto(Bitmap bitmap) {
        // Every new photo goes to the crop panel first; imgProfile changes only when Done is
        // pressed.
        performCrop(bitmap);
    }

    /**
     * Utility method
     */

    private void showActivationDialog() {
        // Both listener callbacks are empty, so activating or cancelling in the dialog leaves this
        // form open and unchanged.
        ActivationDialog adb = new ActivationDialog(this);
        adb.setActivationDialogListener(new ActivationDialogListener() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onCancel() {
            }
        });
        adb.show();
    }

    private void setValueFromConfig() {
        AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

        // Only edit mode pre-fills; insert mode starts with empty fields.
        if (mModeType == MODE_TYPE_EDIT) {
            String userName = userParams.getName();
            String userSurname = userParams.getSurname();
            String userEmail = userParams.getEmail();
            String userPassw = userParams.getPassword();
            String userId = userParams.getUser();

            txtNome.setText(userName);
            txtCognome.setText(userSurname);
            // Accounts without an email show their user id in the email field with a username
            // hint. validate compares against the same value, so this field counts as unchanged.
            if (userEmail.isEmpty()) {
                txtEmailIL.setHint(getString(R.string.lblSignupUsername));
                txtEmail.setText(userId);
            } else {
                txtEmailIL.setHint(getString(R.string.lblSignupEmail));
                txtEmail.setText(userEmail);
            }
            // The field is disabled, so its text cannot be changed in edit mode.
            txtEmail.setEnabled(false);
            // Both password fields are hidden but pre-set to the stored password, so validate
            // always sees the password as unchanged in edit mode.
            txtPassword.setText(userPassw);
            txtPassword.setVisibility(View.GONE);
            txtConfirmPassword.setText(userPassw);
            txtConfirmPassword.setVisibility(View.GONE);

            // Load photo profile
            try {
                // Any failure while loading the stored photo is swallowed, so the layout's default
                // image stays.
                Bitmap userPhoto = userParams.getProfilePhoto();
                if (userPhoto != null) {
                    imgProfile.setImageBitmap(userPhoto);
                }
            } catch (Exception err) {
                // Do nothing
            }
        }
    }

    /**
     * Shows the cropper with the new bitmap, hides the form and shows the Done menu item; always
     * returns false.
     */
    private boolean performCrop(final Bitmap bitmap) {
        llCropper.setVisibility(View.VISIBLE);
        scrollRegister.setVisibility(View.GONE);
        mnuCropDone.setVisible(true);
        cropImage.setImageBitmap(bitmap);

        return (false);
    }

    /**
     * Reverses performCrop and copies the cropped bitmap into imgProfile, where
     * getBase64DecodedProfileImg later reads it for upload.
     */
    private void cropDone() {
        llCropper.setVisibility(View.GONE);
        scrollRegister.setVisibility(View.VISIBLE);
        mnuCropDone.setVisible(false);
        imgProfile.setImageBitmap(cropImage.getCroppedImage());
    }

    /**
     * Only queues the text on mUiMessageHandler, so callers such as listener callbacks never touch
     * views themselves.
     */
    private void message(String msg, int type) {
        Message m = mUiMessageHandler.obtainMessage();
        m.what = type;
        m.obj = msg;
        mUiMessageHandler.sendMessage(m);
    }

    /**
     * Resolves the string resource first; a lookup failure is logged and no message is sent.
     */
    private void message(int resourceId, int type) {
        try {
            Message m = mUiMessageHandler.obtainMessage();
            m.what = type;
            m.obj = getResources().getString(resourceId);
            mUiMessageHandler.sendMessage(m);
        } catch (Exception err) {
            Logger.e(err);
        }
    }

    private boolean isValidEmail(String email) {
        String ePattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                + "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);

        return m.matches();
    }

    private boolean validate() {
        // The minimum password length comes from an integer resource and is also passed into the
        // error text.
        int xMinCharPass = this.getResources().getInteger(R.integer.signup_min_password_lenght);

        // Insert mode checks every field. For example, a name of "Al" passes the two-character
        // minimum and "A" fails.
        if (mModeType == MODE_TYPE_INSERT) {
            // Validate value
            if (StringUtils.trim(txtNome.getText().toString()).length() < 2) {
                txtNome.setError(getString(R.string.msgErrSignupNome));
                return (false);
            }
            if (StringUtils.trim(txtCognome.getText().toString()).length() < 2) {
                txtCognome.setError(getString(R.string.msgErrSignupCognome));
                return (false);
            }
            String email = StringUtils.trim(txtEmail.getText().toString());
            if ((email.length() == 0) || (!isValidEmail(email))) {
                txtEmail.setError(getString(R.string.msgErrSignupEmail));
                return (false);
            }
            String passw1 = StringUtils.trim(txtPassword.getText().toString());
            if (passw1.length() < xMinCharPass) {
                txtPassword.setError(String.format(getString(R.string.msgErrSignupPassword), xMinCharPass));
                return (false);
            }
            String passw2 = StringUtils.trim(txtConfirmPassword.getText().toString());
            // Both passwords are trimmed before comparing, so "abc " and "abc" count as a match.
            if (!passw2.equals(passw1)) {
                txtConfirmPassword.setError(getString(R.string.msgErrSignupConfirmPassword));
                return (false);
            }
        } else if (mModeType == MODE_TYPE_EDIT) {
            AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

            String userName = userParams.getName();
            String userSurname = userParams.getSurname();
            String userEmail = userParams.getEmail();
            String userPassw = userParams.getPassword();
            // Matches what setValueFromConfig put into the email field: the stored email, or the
            // user id when there is no email.
            String userId = (!userEmail.isEmpty()) ? userEmail : userParams.getUser();

            // Validate value
            String name = StringUtils.trim(txtNome.getText().toString());
            if (!(userName.equals(name))) {
                if (name.length() < 2) {
                    txtNome.setError(getString(R.string.msgErrSignupNome));
                    return (false);
                }
            }

            String surname = StringUtils.trim(txtCognome.getText().toString());
            if (!(userSurname.equals(surname))) {
                if (surname.length() < 2) {
                    txtCognome.setError(getString(R.string.msgErrSignupCognome));
                    return (false);
                }
            }

            String email = StringUtils.trim(txtEmail.getText().toString());
            if (!(userId.equals(email))) {
                if ((email.length() == 0) || (!isValidEmail(email))) {
                    txtEmail.setError(getString(R.string.msgErrSignupEmail));
                    return (false);
                }
            }

            String passw1 = StringUtils.trim(txtPassword.getText().toString());
            if (!(userPassw.equals(passw1))) {
                if (passw1.length() < xMinCharPass) {
                    txtPassword.setError(String.format(getString(R.string.msgErrSignupPassword), xMinCharPass));
                    return (false);
                }
            }
        }

        return (true);
    }

    /**
     * Returns "" when the image view holds no BitmapDrawable (the failed cast is caught) or no
     * bitmap. Otherwise the photo is scaled to 300 by 300, compressed as JPEG at quality 80, and
     * returned as Base64 text.
     */
    private String getBase64DecodedProfileImg() {
        String decodedImage = "";
        // Get the Base64 encoded image
        try {
            Bitmap b = ((BitmapDrawable) imgProfile.getDrawable()).getBitmap();

            if (b != null) {
                b = BitmapUtils.createScaledBitmap(b, 300, 300, 1);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] xImage = baos.toByteArray();
                decodedImage = Base64Utils.encode(xImage);
                Logger.d("Decoded profile photo size: " + decodedImage.length());
            }
        } catch (Exception err) {
            // Do nothing
        }

        return (decodedImage);
    }

    /**
     * nextFloat lies in [0, 1), so the product truncates to 0..899999 and the result always has
     * six digits, from 100000 to 999999. For example, 0.5 gives 450000 + 100000 = 550000.
     */
    private int getPin() {
        Random rnd = new SecureRandom();
        int n = 100000 + (int) (rnd.nextFloat() * 900000.0F);

        return (n);
    }

    /**
     * Shows a status line, then a background thread creates a PIN, stores it in AppParams under
     * "signuppin" and emails it through ServiceUtilClient. When sending succeeds, confirmHandler
     * asks the user for the PIN; a match starts syncSignup.
     */
    private void requestSignupPin() {
        // Handler request pin
        MdcHandler confirmHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                String pin = getResources().getString(R.string.lblSignupInsertConfirmPin);
                String okBtn = getResources().getString(R.string.ok);
                String cancelBtn = getResources().getString(R.string.cancel);

                DialogCallback cb = new DialogCallback() {

                    @Override
                    public void onPositiveButton(String value) {
                        // The entered value is compared with the PIN stored by the background
                        // thread, not a local copy; any mismatch, including empty input, shows an
                        // error and does not sign up.
                        String pinDialog = AppParams.getInstance().getStringValue("signuppin");
                        if (pinDialog.equals(value)) {
                            // send create new user
                            syncSignup();
                        } else {
                            // Send error message
                            message(R.string.msgErrSignupPin, MSG_TYPE_TOAST);
                        }
                    }

                    @Override
                    public void onNegativeButton() {
                        // Required confirm pin
                        message(R.string.msgErrSignupPinRequired, MSG_TYPE_TOAST);
                    }

                    @Override
                    public void onNeutralButton() {
                    }
                };

                // Show dialog to input conform pin
                showInputDialog(pin, false, okBtn, cancelBtn, cb);
            }
        };

        // Handler end send pin confirm to the user email
        final ServiceUtilClient suc = new ServiceUtilClient(FrmSignup.this);
        suc.setServiceUtilClientMessageListener(new ServiceUtilClientMessageListener() {
            @Override
            public void onServiceUtilConnectError() {
            }

            @Override
            public void onServiceUtilLoginError() {
            }

            @Override
            public void onServiceUtilMessageError() {
            }

            @Override
            public void onServiceUtilExceptionMessage(Exception exception, String commandType) {
            }

            @Override
            public void onServiceUtilStartConnect() {
            }

            @Override
            public void onServiceUtilStartMessage() {
            }

            @Override
            public void onServiceUtilEndMessage(boolean successSend) {
                // Only a successful send opens the PIN prompt; a failed send shows an error toast
                // and nothing else happens.
                if (successSend) {
                    confirmHandler.sendEmptyMessage(0);
                } else {
                    message(R.string.msgErrSignupRequestPin, MSG_TYPE_TOAST);
                }
            }

            @Override
            public void onServiceUtilSendCommandError() {
            }

            @Override
            public void onServiceUtilRetriveCommandError() {
            }
        });

        // Send pin by email (in an new thread)
        message(R.string.msgSignupRequestConfirmPin, MSG_TYPE_BOTTOMTEXT);
        new Thread() {
            @Override
            public void run() {
                // generate pin
                AppParams ap = AppParams.getInstance();
                // The PIN is stored before the email is built, so a code the user types can only
                // be checked against the one that was sent.
                String strPin = String.valueOf(getPin());
                ap.setValue("signuppin", strPin);

                // Retrieve user info
                String nome = StringUtils.trim(txtNome.getText().toString());
                String cognome = StringUtils.trim(txtCognome.getText().toString());
                String email = StringUtils.trim(txtEmail.getText().toString());
                String emailSubject = "Confirm PIN";
                String language = Locale.getDefault().getLanguage();
                String pinTemplate = "signup_pin";

                // Send generate pin to user email
                EmailMessage em = new EmailMessage("noreply@mailer.example", email, "", emailSubject, "", language, pinTemplate);
                String appName = getResources().getString(R.string.appName);
                em.addTemplateFieldValue("app_name", appName);
                em.addTemplateFieldValue("name", nome);
                em.addTemplateFieldValue("surname", cognome);
                em.addTemplateFieldValue("pin", strPin);
                em.setAsyncSend(true);
                suc.sendEmail(em);
            }
        }.start();
    }

    /**
     * Runs after a successful remote signup. The sync end callback can show the server's info
     * message in a dialog, and it starts activation only for a compliant user.
     */
    private void syncSignup() {
        MdcHandler activationtHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                activationActivate();
            }
        };

        MdcHandler signupExtraMessageHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // A msg.obj that is not SignupExtraData is ignored, and no dialog is shown.
                    SignupExtraData ed = (SignupExtraData) msg.obj;
                    showDialog(ed.getInfoMessage(), getResources().getString(R.string.ok));
                } catch (Exception ignore) {
                }
            }
        };

        // Remote process
        AppSync.getInstance().asyncSignup(FrmSignup.this, new SyncProcessSignupListener() {
            @Override
            public void onSyncProcessStartSync() {
                message(R.string.msgSignupSyncServerConnection, MSG_TYPE_BOTTOMTEXT);
            }

            @Override
            public void onSyncProcessShowMessage(String message) {

            }

            @Override
            public void onSyncProcessEndSignup(boolean isCompliantUser, SignupExtraData signupExtraData) {
                // Example cases: compliant with an info message shows the dialog and activates;
                // non-compliant with an info message shows only the dialog; non-compliant without
                // one shows the generic activation-error toast.
                boolean displayMessage = false;

                if ((signupExtraData != null) && (!StringUtils.trim(signupExtraData.getInfoMessage()).isEmpty())) {
                    // Display message
                    Message m = signupExtraMessageHandler.obtainMessage();
                    m.obj = signupExtraData;
                    signupExtraMessageHandler.sendMessage(m);
                    displayMessage = true;
                }

                // Clears the connection status line whatever the outcome.
                message("", MSG_TYPE_BOTTOMTEXT);
                if (isCompliantUser) {
                    activationtHandler.sendEmptyMessage(0);
                } else if (!displayMessage){
                    message(R.string.msgSignupActivationError, MSG_TYPE_TOAST);
                }
            }
        });
    }

    /**
     * Reads the trimmed form values and writes them, with the encoded photo, into AppLogin. It
     * then starts the remote signup, whose done callback hands on to syncSignup through a handler.
     */
    private void signup() {
        MdcHandler syncSignupHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Now call syncSignup
                syncSignup();
            }
        };

        MdcHandler requestSignupPinHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Now call requestSignupPin
                requestSignupPin();
            }
        };

        // Base64 profile photo
        String decodedImage = getBase64DecodedProfileImg();

        // Info user
        String nome = StringUtils.trim(txtNome.getText().toString());
        String cognome = StringUtils.trim(txtCognome.getText().toString());
        String email = StringUtils.trim(txtEmail.getText().toString());
        String passw = StringUtils.trim(txtPassword.getText().toString());

        // Make signup on iDataServer: create new user
        AppLogin.getInstance().setUserParams("", "", email, passw);
        AppLogin.getInstance().setUserParamsExtName(nome);
        AppLogin.getInstance().setUserParamsExtSurname(cognome);
        AppLogin.getInstance().setUserParamsExtEmail(email);
        AppLogin.getInstance().setUserParamsExtPhoto(decodedImage);

        // Remote signup, then sync the profile
        AppActivation.getInstance().signup(nome, cognome, email, passw, "", "", "", new ActivationProcessSignupListener() {
            @Override
            public void onAPSStart() {
                // Start connecting to server
                message(R.string.msgSignupActivationServerConnection, MSG_TYPE_BOTTOMTEXT);
            }

            @Override
            public void onAPSError(int errorCode) {
                // Only these two codes get specific toasts; every other code shows the generic
                // activation error, and the form stays open for another try.
                if (errorCode == 1020) {
                    // User not on authorized list
                    message(R.string.msgSignupNotAllowedError, MSG_TYPE_TOAST);
                } else if (errorCode == 1010) {
                    // User already exist on server
                    message(R.string.msgSignupAlreadySignupError, MSG_TYPE_TOAST);
                } else {
                    // Generic error during activation
                    message(R.string.msgSignupActivationError, MSG_TYPE_TOAST);
                }
            }

            @Override
            public void onAPSSignupDone(String iDS_URL, String iDS_Area, String iDS_User, String iDS_Password) {
                // Continue with the sync signup
                syncSignupHandler.sendEmptyMessage(0);
            }

            @Override
            public void onAPSEnd(boolean isActivationRequired) {
            }
        });
    }

    /**
     * Builds the activation code by joining the stored user and server area with a pipe; for
     * example, user "u1" in area "A" gives "u1|A". The same code is saved with setActivated when
     * activation succeeds.
     */
    private void activationActivate() {
        // The user credentials are already set on AppLogin
        AppLogin appLogin = AppLogin.getInstance();
        final String activationCode = appLogin.getUserParams().getUser() + "|" + appLogin.getUserParams().getServerArea();

        final MdcHandler finishActivationHandler = new MdcHandler() {
            public void handleMessage(Message msg) {
                // Close the form
                finish();
            }
        };
        AppActivation.getInstance().activate(activationCode, new ActivationProcessActivateListener() {
            @Override
            public void onAPAStart() {
            }

            @Override
            public void onAPAError(int errorCode) {
                // Any activation error code gives the same toast, and the form stays open.
                message(R.string.msgSignupActivationError, MSG_TYPE_TOAST);
            }

            @Override
            public void onAPAActivationDone(String dataServerURL, String dataServerDB, String dataServerUser, String dataServerPassword) {
                // Set activation as done with activation code
                AppLogin.getInstance().setActivated(AppLogin.ActivationType.SIGNUP, activationCode);
                // show message
                message(getString(R.string.msgSignupUserActivated), MSG_TYPE_TOAST);
                // Closes the form through a handler after the toast is queued, so the success
                // message is still shown once the form is gone.
                finishActivationHandler.sendEmptyMessage(0);
            }

            @Override
            public boolean onAPAActivationUser(ActivationUserModel userModel) {
                // Returning true accepts whatever user model activation reports, with no extra
                // checks.
                return (true);
            }

            @Override
            public void onAPAEnd(boolean isSuccess) {
            }
        });
    }

    /**
     * The button stays disabled from here until the end callback re-enables it just before
     * finishing, so repeated taps cannot start a second update.
     */
    private void updateUserProfile() {
        btnRegister.setEnabled(false);
        String decodedImage = getBase64DecodedProfileImg();
        String name = StringUtils.trim(txtNome.getText().toString());
        String surname = StringUtils.trim(txtCognome.getText().toString());

        // Make updateUserProfile on iDataServer sending automatically the current user credentials and the name/surname/email/profilePhoto
        AppLogin appLogin = AppLogin.getInstance();
        AppLogin.UserParams userParams = appLogin.getUserParams();
        appLogin.setUserParamsExtName(name);
        appLogin.setUserParamsExtSurname(surname);
        // The stored email is sent rather than the field text, because the email field is disabled
        // in edit mode.
        appLogin.setUserParamsExtEmail(userParams.getEmail());
        appLogin.setUserParamsExtPhoto(decodedImage);

        final MdcHandler finishUpdateUserProfileHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                btnRegister.setEnabled(true);
                finish();
            }
        };

        AppSync.getInstance().asyncUpdateUserProfile(FrmSignup.this, new SyncProcessUpdateUserProfileListener() {
            @Override
            public void onSyncProcessStartSync() {
                message(R.string.msgSignupSyncServerConnection, MSG_TYPE_BOTTOMTEXT);
            }

            @Override
            public void onSyncProcessEndUpdateUserProfile(boolean isCompliantUser) {
                // A non-compliant result skips the success toast but still closes the form.
                if (isCompliantUser) {
                    message(R.string.msgSignupUpdatedUserProfile, MSG_TYPE_TOAST);
                }
                finishUpdateUserProfileHandler.sendEmptyMessage(0);
            }

            @Override
            public void onSyncProcessShowMessage(String string) {
                // The text passed in is ignored; a fixed connection-error message is shown on the
                // bottom line instead.
                message(R.string.msgSignupSyncServerConnectionError, MSG_TYPE_BOTTOMTEXT);
            }
        });
    }
}
