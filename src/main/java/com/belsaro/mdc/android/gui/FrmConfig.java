/*
 * Android settings screen that shows the app's login, sync, location, NTP and speak-alert settings
 * read-only and lets the user change only the printer and KDC barcode-reader settings. onCreate
 * binds every control, closes the KDC barcode manager, then loadData copies values from the
 * AppParams, AppLogin and LocationParams singletons into the controls. The picker buttons open
 * Bluetooth dialogs whose callbacks write the chosen address into the printer or KDC field.
 * Leaving through the action-bar home button or the back key runs storeData, which writes the four
 * editable values back to AppParams, shows a toast and finishes the activity.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.BluetoothKDCPickerDialog;
import com.belsaro.mdc.android.gui.dialog.BluetoothPickerDialog;
import com.belsaro.mdc.android.gui.model.FrmModel;

public class FrmConfig extends FrmModel {

    // User/Password controls
    private EditText txtUsr = null;
    /**
     * Login controls are filled only by loadData and disabled in onCreate, so their values are
     * never read back or saved.
     */
    private EditText txtPwd = null;
    private RadioButton rbLoginDisable = null;
    private RadioButton rbUserAndPassword = null;
    private RadioButton rbUserOnly = null;
    private RadioButton rbNumericUser = null;
    private CheckBox chkServerAuthentication = null;
    // Sync controls
    private EditText txtServerUrl = null;
    private RadioButton rbSyncManual = null;
    private RadioButton rbSyncAutoEndCollectionYes = null;
    private RadioButton rbSyncAutoEndCollectionNo = null;
    /**
     * Holds the seconds interval only for the two automatic sync types; for manual sync loadData
     * leaves it at "0".
     */
    private EditText txtSyncIntervalSec = null;
    // Localize controls
    private RadioButton rbLocalizationDisabled = null;
    private RadioButton rbLocalizeTracking = null;
    private EditText txtLocalizationInterval = null;
    private EditText txtLocalizationPositionValidSec = null;
    private EditText txtLocalizationAccuracyMeters = null;
    private RadioButton rbLocalizationModeGPS = null;
    private RadioButton rbLocalizationModeGPSWF = null;
    /**
     * Despite its name, this field shows the integer stored under "usentpdatetime".
     */
    private EditText txtNtpIntervalSec = null;
    private CheckBox chkNtpRequired = null;
    // Printer controls
    private EditText txtPrinterId = null;
    // Print type controls
    private RadioButton rbPrintTypeCustomSPrint = null;
    /**
     * Each print-type radio button matches one AppGlobalConstant printer type; loadData checks one
     * from "printertype" and storeData maps the checked one back to that constant.
     */
    private RadioButton rbPrintTypeCustomMyPrint = null;
    private RadioButton rbPrintTypeZebra = null;
    private RadioButton rbPrintTypeTSC = null;
    private RadioButton rbPrintTypeIntermec = null;
    // KDC Controls
    private EditText txtKdcId = null;
    /**
     * One of the few controls left enabled; its state is saved under the boolean key
     * "kdcbackground".
     */
    private CheckBox chkKdcBackground = null;
    // Speak alert controls
    private CheckBox chkSpeakAlerts = null;

    @Override
    protected boolean isAutoSyncForm() {
        // Tells FrmModel that this form is not an auto-sync form.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, otherwise they return null
        // and the setEnabled calls would throw.
        setContentView(R.layout.frm_config);
        setTitle(R.string.barConfigMenuLabel);
        // Up-button clicks arrive as android.R.id.home in onOptionsItemSelected, which saves
        // before closing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get controls - USER/Password
        txtUsr = (EditText) findViewById(R.id.txtUser);
        // Every control disabled here is display-only; storeData never reads it.
        txtUsr.setEnabled(false);
        txtPwd = (EditText) findViewById(R.id.txtPwd);
        txtPwd.setEnabled(false);
        rbLoginDisable = (RadioButton) findViewById(R.id.rbLoginDisable);
        rbLoginDisable.setEnabled(false);
        rbUserAndPassword = (RadioButton) findViewById(R.id.rbUserAndPassword);
        rbUserAndPassword.setEnabled(false);
        rbUserOnly = (RadioButton) findViewById(R.id.rbUserOnly);
        rbUserOnly.setEnabled(false);
        rbNumericUser = (RadioButton) findViewById(R.id.rbNumericUser);
        rbNumericUser.setEnabled(false);
        chkServerAuthentication = (CheckBox) findViewById(R.id.chkServerAuthentication);
        chkServerAuthentication.setEnabled(false);
        // Get controls - Sync
        txtServerUrl = (EditText) findViewById(R.id.txtServerUrl);
        txtServerUrl.setEnabled(false);
        rbSyncManual = (RadioButton) findViewById(R.id.rbSyncManual);
        rbSyncManual.setEnabled(false);
        rbSyncAutoEndCollectionYes = (RadioButton) findViewById(R.id.rbSyncAutoEndDataCollectionYes);
        rbSyncAutoEndCollectionYes.setEnabled(false);
        rbSyncAutoEndCollectionNo = (RadioButton) findViewById(R.id.rbSyncAutoEndDataCollectionNo);
        rbSyncAutoEndCollectionNo.setEnabled(false);
        txtSyncIntervalSec = (EditText) findViewById(R.id.txtSyncIntervalSec);
        txtSyncIntervalSec.setEnabled(false);
        // Get controls - Localization
        rbLocalizationDisabled = (RadioButton) findViewById(R.id.rbLocalizationDisabled);
        rbLocalizationDisabled.setEnabled(false);
        rbLocalizeTracking = (RadioButton) findViewById(R.id.rbLocalizeTracking);
        rbLocalizeTracking.setEnabled(false);
        txtLocalizationInterval = (EditText) findViewById(R.id.txtLocalizationInterval);
        txtLocalizationInterval.setEnabled(false);
        txtLocalizationPositionValidSec = (EditText) findViewById(R.id.txtLocalizationValidSec);
        txtLocalizationPositionValidSec.setEnabled(false);
        txtLocalizationAccuracyMeters = (EditText) findViewById(R.id.txtLocalizationAccuracyMeters);
        txtLocalizationAccuracyMeters.setEnabled(false);
        rbLocalizationModeGPS = (RadioButton) findViewById(R.id.rbLocalizationModeGPS);
        rbLocalizationModeGPS.setEnabled(false);
        rbLocalizationModeGPSWF = (RadioButton) findViewById(R.id.rbLocalizationModeGPSWF);
        rbLocalizationModeGPSWF.setEnabled(false);
        // Get controls - NTP
        txtNtpIntervalSec = (EditText) findViewById(R.id.txtNtpIntervalSec);
        txtNtpIntervalSec.setEnabled(false);
        chkNtpRequired = (CheckBox) findViewById(R.id.chkNtpRequired);
        chkNtpRequired.setEnabled(false);
        // Get controls - Printer
        txtPrinterId = (EditText) findViewById(R.id.txtPrinter);
        // Get controls - Print type
        rbPrintTypeCustomSPrint = (RadioButton) findViewById(R.id.rbPrintTypeCustomSprint);
        // Printer, print-type and KDC controls are left enabled because storeData saves them.
        rbPrintTypeCustomMyPrint = (RadioButton) findViewById(R.id.rbPrintTypeCustomMyprint);
        rbPrintTypeZebra = (RadioButton) findViewById(R.id.rbPrintTypeZebra);
        rbPrintTypeTSC = (RadioButton) findViewById(R.id.rbPrintTypeTSC);
        rbPrintTypeIntermec = (RadioButton) findViewById(R.id.rbPrintTypeIntermec);
        // Get controls - KDC
        txtKdcId = (EditText) findViewById(R.id.txtKdc);
        chkKdcBackground = (CheckBox) findViewById(R.id.chkKdcBackground);
        // Get controls - speak alerts
        chkSpeakAlerts = (CheckBox) findViewById(R.id.chkSpeakAlerts);
        chkSpeakAlerts.setEnabled(false);
        // Load data
        stopKdc();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added here; the menu comes entirely from the base class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, but true is returned for every item, so other items are
        // consumed here and never reach super.
        switch (item.getItemId()) {
            case android.R.id.home:
                backActionPerformed();
                break;
        }
        return true;
    }

    // -----------------------------------------------------------------------------------------------------
    // EVENTS
    // -----------------------------------------------------------------------------------------------------
    public void onBtnPrinterSelectClick(View view) {

        // The dialog starts from the address currently in the field; its callback only overwrites
        // the text, and nothing is saved until the screen is left.
        BluetoothPickerDialog d = new BluetoothPickerDialog(this, btAddress -> txtPrinterId.setText(btAddress), txtPrinterId.getText().toString());
        d.show();
    }

    public void onBtnKdcSelectClick(View view) {

        // The third argument, false, is the only difference from onBtnKdcBleSelectClick, which
        // passes true.
        BluetoothKDCPickerDialog d = new BluetoothKDCPickerDialog(this, txtKdcId.getText().toString(), false, btAddress -> txtKdcId.setText(btAddress));
        d.show();
    }

    public void onBtnKdcBleSelectClick(View view) {

        BluetoothKDCPickerDialog d = new BluetoothKDCPickerDialog(this, txtKdcId.getText().toString(), true, btAddress -> txtKdcId.setText(btAddress));
        d.show();
    }

    // -----------------------------------------------------------------------------------------------------
    // FUNCTIONS
    // -----------------------------------------------------------------------------------------------------
    private void stopKdc() {

        // Uses this activity as the context for getInstance.
        KdcBarcodeManager.getInstance(this).close();
    }

    private void loadData() {

        AppParams params = AppParams.getInstance();
        AppLogin appLogin = AppLogin.getInstance();
        AppLogin.UserParams userParams = appLogin.getUserParams();
        LocationParams locationParams = LocationParams.getInstance();

        String url;
        String usr, pwd;
        boolean serverAuthentication;
        AppLogin.LoginType loginType;
        AppLogin.RemoteLoginType remoteLoginType;
        String locInterval, locPosValid, locAccurancy;
        int syncType, syncInterval, intervieTimeout, locationType, localizationMode;
        int saveInterviewConfirm, speakAlerts;
        String printerId;
        int printType, usentpdatetime, ntpdatetimerequired;
        String kdcId;
        boolean kdcBackground;

        loginType = appLogin.getLoginType();
        remoteLoginType = appLogin.getRemoteLoginType();
        // Any remote login type other than NONE counts as server authentication.
        if (remoteLoginType != AppLogin.RemoteLoginType.NONE) {
            // Server authentication
            serverAuthentication = true;
        } else {
            // Local authentication
            serverAuthentication = false;
        }

        url = userParams.getServerUrl();
        usr = userParams.getUser();
        pwd = userParams.getPassword();

        locationType = locationParams.getType();
        // Numeric location values are turned into strings here so they can be put straight into
        // the EditText fields.
        locInterval = String.valueOf(locationParams.getIntervalSec());
        locPosValid = String.valueOf(locationParams.getPositionValidForSec());
        locAccurancy = String.valueOf(locationParams.getAccurancyMeters());
        localizationMode = locationParams.getMode();

        syncType = params.getIntValue("synctype");
        syncInterval = params.getIntValue("syncinterval");
        intervieTimeout = params.getIntValue("interviewtimeout");
        saveInterviewConfirm = params.getIntValue("requestsaveinterviewconfirm");
        speakAlerts = params.getIntValue("speakalerts");
        printerId = params.getStringValue("printerid");
        usentpdatetime = params.getIntValue("usentpdatetime");
        ntpdatetimerequired = params.getIntValue("ntpdatetimerequired");
        printType = params.getIntValue("printertype");
        kdcId = params.getStringValue("kdcbtaddress");
       	kdcBackground = params.getBooleanValue("kdcbackground");

        txtServerUrl.setText(url);
        txtPrinterId.setText(printerId);
        txtKdcId.setText(kdcId);
        chkKdcBackground.setChecked(kdcBackground);

        // A printType matching none of the cases, such as 0 when no type was ever stored, leaves
        // every print-type radio button unchecked.
        switch (printType) {
            case AppGlobalConstant.PRINTER_TYPE_CUSTOM_SPRINT: rbPrintTypeCustomSPrint.setChecked(true); break;
            case AppGlobalConstant.PRINTER_TYPE_CUSTOM_MYPRINT: rbPrintTypeCustomMyPrint.setChecked(true); break;
            case AppGlobalConstant.PRINTER_TYPE_ZEBRA_CPCL: rbPrintTypeZebra.setChecked(true); break;
            case AppGlobalConstant.PRINTER_TYPE_TSC: rbPrintTypeTSC.setChecked(true); break;
            case AppGlobalConstant.PRINTER_TYPE_INTERMEC_CPCL: rbPrintTypeIntermec.setChecked(true); break;
        }

        txtNtpIntervalSec.setText(String.valueOf(usentpdatetime));
        // Only a positive value checks the box; 0 or a negative value leaves it unchecked.
        chkNtpRequired.setChecked(ntpdatetimerequired > 0);

        switch (loginType) {
            case NORMAL:
                rbUserAndPassword.setChecked(true);
                break;
            case USER_ONLY:
                rbUserOnly.setChecked(true);
                break;
            case NUMERIC_USER_ONLY:
                rbNumericUser.setChecked(true);
                break;
            case NONE:
                rbLoginDisable.setChecked(true);
                break;
        }
        if (loginType == AppLogin.LoginType.NONE) {
            chkServerAuthentication.setChecked(false);
        }
        txtUsr.setText(usr);
        txtPwd.setText(pwd);

        // Remote or local authentication ?
        chkServerAuthentication.setChecked(false);
        // With server authentication the stored user and password are hidden behind "--"
        // placeholders, overwriting the values set just above, and the checkbox is checked.
        if (serverAuthentication) {
            txtUsr.setText("--");
            txtPwd.setText("--");
            chkServerAuthentication.setChecked(true);
        }

        // Synchronization type
        txtSyncIntervalSec.setText("0");
        // Manual sync with interval "0" is the default. For syncType 1 the interval is shown and
        // "auto at end of collection: yes" is checked; for 2 the "no" button is checked. Any other
        // value keeps the default. Example: syncType 2 with syncInterval 300 shows "300" and
        // checks the "no" button.
        rbSyncManual.setChecked(true);
        if (syncType==1) {
            txtSyncIntervalSec.setText(String.valueOf(syncInterval));
            rbSyncAutoEndCollectionYes.setChecked(true);
        } else if (syncType==2) {
            txtSyncIntervalSec.setText(String.valueOf(syncInterval));
            rbSyncAutoEndCollectionNo.setChecked(true);
        }

        // Type 0 zeroes all three location fields and checks the disabled button.
        if (locationType==0) {
            // Localizzazione disattivata
            txtLocalizationInterval.setText("0");
            txtLocalizationPositionValidSec.setText("0");
            txtLocalizationAccuracyMeters.setText("0");
            rbLocalizationDisabled.setChecked(true);
        } else {
            // Only type 2 fills the fields and checks tracking; any other non-zero type, such as
            // 1, leaves the fields with their layout text and no location-type button checked.
            switch (locationType) {
                case 2:
                    // Localizza intera intervista
                    txtLocalizationInterval.setText(locInterval);
                    txtLocalizationPositionValidSec.setText(locPosValid);
                    txtLocalizationAccuracyMeters.setText(locAccurancy);
                    rbLocalizeTracking.setChecked(true);
                    break;
            }
        }

        // 101 = GPS only, 100 = GPS and WiFi
        switch (localizationMode) {
            // Any mode other than 101 or 100 leaves both mode buttons unchecked.
            case 101:   rbLocalizationModeGPS.setChecked(true); break;
            case 100:   rbLocalizationModeGPSWF.setChecked(true); break;
        }

        chkSpeakAlerts.setChecked(false);
        // Any non-zero value, including a negative one, checks the box.
        if (speakAlerts!=0) {
            chkSpeakAlerts.setChecked(true);
        }
    }

    /**
     * Saves only the printer address, print type, KDC address and KDC background flag; the
     * read-only settings shown by loadData are not written.
     */
    private boolean storeData() {

        // Later checked buttons take precedence
        int printType = rbPrintTypeCustomSPrint.isChecked() ? AppGlobalConstant.PRINTER_TYPE_CUSTOM_SPRINT : 0;
        // Each later button overrides the earlier result, so if none is checked printType stays 0.
        // Example: with Zebra and TSC both checked, Zebra sets the Zebra constant, then TSC
        // replaces it with the TSC constant.
        printType = rbPrintTypeCustomMyPrint.isChecked() ? AppGlobalConstant.PRINTER_TYPE_CUSTOM_MYPRINT : printType;
        printType = rbPrintTypeZebra.isChecked() ? AppGlobalConstant.PRINTER_TYPE_ZEBRA_CPCL : printType;
        printType = rbPrintTypeTSC.isChecked() ? AppGlobalConstant.PRINTER_TYPE_TSC : printType;
        printType = rbPrintTypeIntermec.isChecked() ? AppGlobalConstant.PRINTER_TYPE_INTERMEC_CPCL : printType;

        // An empty field is saved as an empty string, because getText().toString() returns "" for
        // empty text.
        AppParams.getInstance().setValue("printerid", txtPrinterId.getText().toString());
        AppParams.getInstance().setValue("printertype", printType);
        AppParams.getInstance().setValue("kdcbtaddress", txtKdcId.getText().toString());
        AppParams.getInstance().setValue("kdcbackground", chkKdcBackground.isChecked());

        showToast(getString(R.string.msgConfDataSaved));

        // Always returns true, so backActionPerformed always finishes after saving.
        return true;
    }

    private void backActionPerformed() {
        boolean res = storeData();
        // The activity is closed only after storeData reports success, so the values are written
        // before the screen goes away.
        if (res) finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back saves and finishes through backActionPerformed instead of the default back
            // handling; returning true consumes the event.
            case KeyEvent.KEYCODE_BACK:
                backActionPerformed();
                return true;
            default:
                // Every other key keeps the base class behaviour.
                return super.onKeyDown(keyCode, event);
        }
	}

}
