/*
 * Signature screen that opens the PDF named in the intent extras and finds the empty signature
 * field whose name matches the field-name extra. It sizes a signature view to the display width,
 * keeping that field's aspect ratio, and uses the PNG extra as the view's background. When the
 * sign menu item is chosen, the drawn signature is written into that field and the field name is
 * returned as the activity result. A license check runs during creation once READ_PHONE_STATE is
 * granted. It shows the license state in a text view and asks for a license when none exists or a
 * demo license is frozen or expired.
 */
package com.belsaro.mdc.android.gui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.helper.GuiUtils;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;
import com.dalnedor.android.namirialfea.DalnedorFEA;
import com.dalnedor.android.namirialfea.DalnedorFEAData;
import com.dalnedor.android.namirialfea.DalnedorFEASignatureView;
import com.dalnedor.android.namirialfea.license.multilicense.License;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseData;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseManager;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseTaskEndStatus;
import com.dalnedor.android.namirialfea.license.multilicense.OnLicenseTaskEndListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FrmSignatureAdvanced extends FrmModel{

    // extra key
    public static final String KEY_EXTRA_PDF_FILE_NAME = 		"KEY_PDF";									// extra key
    public static final String KEY_EXTRA_SIGN_BACKGROUND_PNG_FILE_NAME = 		"KEY_BACKGROUND_PNG";				// extra key
    public static final String KEY_EXTRA_SIGN_FIELD_NAME = 		"KEY_SIGN_FIELD_NAME";				// extra key

    public static final int REQUEST_CODE_SHOW_ADVANCED_SIGNATURE = 8758;

    /**
     * Key of the result-intent extra that carries signingFieldName; returnData sets it for both
     * RESULT_OK and RESULT_CANCELED.
     */
    public static String RETURN_SIGNED_FIELDNAME = "keyreturnfieldname";

    // ------------------------------------------------------------------
    // private attributes
    // ------------------------------------------------------------------

    private TextView txtLicenseData;
    private LinearLayout llMain;

    /**
     * Both the view and the signing object stay null when the PDF path does not exist; returnData
     * reads signView through a null check and touches dalnedorFea only when a signature came from
     * that view.
     */
    private DalnedorFEASignatureView signView;
    private DalnedorFEA dalnedorFea;

    private MenuItem mnuLicense = null;
    private MenuItem mnuSign = null;

    // current signature field name
    private String signingFieldName = "";

    // ------------------------------------------------------------------
    // override activity methods
    // ------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_signature_advanced);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llMain = (LinearLayout) findViewById(R.id.main);
        txtLicenseData = (TextView) findViewById(R.id.tvLicenseData);

        // Empty defaults remain when reading the extras throws, for example when the intent has no
        // extras bundle; an empty path names no existing file, so no signature view is added
        // below.
        String filePathPDF = "";
        String backGroundPng = "";
        String fieldName = "";

        // get the extras
        try{
            Bundle extras =  getIntent().getExtras();
            filePathPDF = extras.getString(KEY_EXTRA_PDF_FILE_NAME);
            backGroundPng = extras.getString(KEY_EXTRA_SIGN_BACKGROUND_PNG_FILE_NAME);
            fieldName = extras.getString(KEY_EXTRA_SIGN_FIELD_NAME);
        } catch (Exception e){
            Logger.e(e);
        }

        // Only the x value is used: it becomes the signature view width, and the height is derived
        // from it.
        Point size = GuiUtils.getDisplaySize(this);

        // check the license
        checkLicense();

        File file = new File(filePathPDF);
        // signView and dalnedorFea are created only when the PDF file exists.
        if(file.exists()) {

            // create the signatue view
            signView = new DalnedorFEASignatureView(this);

            // get all signatures from PDF and set the dimensions
            dalnedorFea = new DalnedorFEA(file.getAbsolutePath(), "");
            // Lists only fields that are not yet signed, so a name that is already signed finds no
            // match and signingFieldName stays empty.
            ArrayList<DalnedorFEAData.SignatureFieldEmpty> signatureFieldEmptyList = dalnedorFea.getSignatureFieldsEmpty();

            // With a null list or no matching name, the view is still added but keeps its default
            // dimensions and no background, and signingFieldName stays "".
            if(signatureFieldEmptyList != null) {
                // get the empty signature
                for (DalnedorFEAData.SignatureFieldEmpty signatureFieldEmpty : signatureFieldEmptyList) {
                    // get the signature with the given name
                    if(signatureFieldEmpty.name.equals(fieldName)) {

                        // Absolute values keep the ratio below positive even if the library
                        // reports a field size with a negative sign.
                        float width = Math.abs(signatureFieldEmpty.width);
                        float height = Math.abs(signatureFieldEmpty.height);

                        int inSignatureWidth = size.x;
                        int inSignatureHeight = size.y;

                        // Scales the field height by display width over field width, e.g. display
                        // width 1080 and a 200 x 50 field give 1080 / 200 * 50 = 270 pixels.
                        inSignatureHeight = (int) (((float) inSignatureWidth / (float) width) * height);    // get Height of signature view, keeping aspect ratio same as signature size
                        signView.setDimensions(inSignatureWidth, inSignatureHeight, false);

                        signView.setBackground(BitmapDrawable.createFromPath(backGroundPng));

                        // The stored name is the one later passed to signField and returned to the
                        // caller; the break stops at the first field with that name.
                        signingFieldName = signatureFieldEmpty.name;
                        break;
                    }
                }
            }

            // add the signview
            llMain.addView(signView);
        }

        // dismiss the waiting dialog
        ProgressDialog.dismissWaitingDialog();

        // lock the current orientation
        int currentOrientation = getResources().getConfiguration().orientation;
        // Pins the orientation the screen was opened in, so the view sized from the current
        // display width keeps matching the screen.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

        // Item id 1 is compared in onOptionsItemSelected; it always shows in the action bar with
        // its title.
        mnuSign = menu.add(0, 1, 1, getString(R.string.lblSignature));
        mnuSign.setIcon(appGuiCustomization.getMenuIconSave());
        mnuSign.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Item id 2 starts hidden, so it can only be selected once something makes it visible.
        mnuLicense = menu.add(0, 2, 2, getString(R.string.dalnedorMnuLicenseRecovery));
        mnuLicense.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mnuLicense.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The license item only opens the checking dialog and consumes the event without reaching
        // super.
        if(item.getItemId() == mnuLicense.getItemId()) {
            ProgressDialog.showWaitingDialogMessage(this, getString(R.string.dalnedorDialogCheckLicenseMessage));
            return true;
        }
        // returnData finishes the activity, and the event then still falls through to super; the
        // home button also just finishes without setting a result.
        if(item.getItemId() == mnuSign.getItemId()) {
            returnData();
        }else if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the result, signing the PDF field first when a signature was drawn, then closes the
     * screen.
     */
    private void returnData(){
        int resultCode = RESULT_CANCELED;

        // get the signature drawn in the view
        DalnedorFEAData.SignatureData signatureData = signView != null ? signView.getSignature() : null;
        // A null signature, because nothing was drawn or no view was created, leaves the result at
        // RESULT_CANCELED and leaves the PDF unchanged.
        if(signatureData != null) {
            resultCode = RESULT_OK;

            // store the fea signature in PDF
            dalnedorFea.signField(this, signingFieldName, true, signatureData);

            // clear the signview
            signView.clearAll();
        }

        // return the signed field name
        Intent returnIntent = new Intent();
        // The field name is returned even on cancel; it is "" when no matching empty field was
        // found.
        returnIntent.putExtra(RETURN_SIGNED_FIELDNAME, signingFieldName);
        setResult(resultCode,returnIntent);
        finish();
    }

    // ------------------------------------------------------------------
    // dalnedor licensing
    // ------------------------------------------------------------------

    /**
     * require the dalnedor license
     */
    private void requireLicense(){
        // Message codes used in this method: 1 means licensed and shows the company name from
        // AppParams, 2 means DEMO, 3 means FREE. Every message also dismisses the waiting dialog
        // opened below.
        final MdcHandler finishToRequireLicenseHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 1:
                        AppParams appParams = AppParams.getInstance();
                        txtLicenseData.setText("LICENSED TO: " + appParams.getStringValue("namirialusercompanyname"));
                        break;
                    case 2:
                        txtLicenseData.setText("DEMO");
                        break;
                    case 3:
                        txtLicenseData.setText("FREE");
                        break;
                }
                ProgressDialog.dismissWaitingDialog();
            }
        };


        // This dialog is dismissed only by finishToRequireLicenseHandler.
        ProgressDialog.showWaitingDialogMessage(FrmSignatureAdvanced.this);
        AppParams appParams = AppParams.getInstance();
        LicenseManager licenseManager = LicenseManager.getInstance();
        LicenseData licenseData = new LicenseData();

        // Every license field comes from AppParams keys, so the license request uses whatever user
        // data the app has stored there.
        licenseData.setUserName(appParams.getStringValue("namirialusername"));
        licenseData.setUserTels(appParams.getStringValue("namirialusertel"));
        licenseData.setUserResidenceCountry(appParams.getStringValue("namirialuserresidencecountry"));
        licenseData.setUserResidenceZipCode(appParams.getStringValue("namirialuserresidencezipcode"));
        licenseData.setUserCompanyName(appParams.getStringValue("namirialusercompanyname"));
        licenseData.setUserMailPECAddress(appParams.getStringValue("namirialusermailpecaddress"));

        LicenseData.PromoCodeFromLicenseResult promoCodeFromLicenseResult =
                licenseData.setPromoCodeFromLicenseString(appParams.getStringValue("namirialpromocodefromstring"));

        // A license is requested only when the promo string parses as OK and the collected data is
        // valid.
        if(promoCodeFromLicenseResult == LicenseData.PromoCodeFromLicenseResult.OK && licenseData.isDataValid()) {
            if(licenseData.isDataValid()) {
                // The listener reports its result through the handler. OK and LICENSE_RECOVERED
                // both post 1, shown as licensed; every other status posts 2, shown as DEMO.
                licenseManager.requireLicense(FrmSignatureAdvanced.this, licenseData, new OnLicenseTaskEndListener() {
                    @Override
                    public void onEnd(@NonNull LicenseTaskEndStatus status) {
                        switch(status){
                            case OK:
                                Logger.d("DALNEDOR: License registered");

                                Message msg = finishToRequireLicenseHandler.obtainMessage();
                                msg.what = 1;
                                finishToRequireLicenseHandler.sendMessage(msg);
                                break;
                            case LICENSE_RECOVERED:
                                Logger.d("DALNEDOR: License recovered");

                                Message msg2 = finishToRequireLicenseHandler.obtainMessage();
                                msg2.what = 1;
                                finishToRequireLicenseHandler.sendMessage(msg2);
                                break;
                            default:
                                Logger.d("DALNEDOR: License register error (" + status.getMessage() + ")");

                                Message msg3 = finishToRequireLicenseHandler.obtainMessage();
                                msg3.what = 2;
                                finishToRequireLicenseHandler.sendMessage(msg3);
                                break;
                        }
                    }
                });
            }else{
                Logger.d("DALNEDOR: Require license invalid data");

                Message msg3 = finishToRequireLicenseHandler.obtainMessage();
                msg3.what = 3;
                finishToRequireLicenseHandler.sendMessage(msg3);
            }
        }
    }

    /**
     * check the license data
     */
    private void checkLicense(){
        // Request code 0; when permission is granted the check runs, and on denial nothing
        // happens, so the license text keeps its layout default.
        getPermission(Manifest.permission.READ_PHONE_STATE, 0, new RequestPermessionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                checkLicenseHelper();
            }

            @Override
            public void onPermissionDenied(int requestCode) {

            }
        });
    }

    private void checkLicenseHelper(){
        // Message codes used in this method: 1 starts requireLicense, 2 shows DEMO, 3 shows the
        // licensed company name.
        final MdcHandler finishToCheckLicenseHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 1:
                        requireLicense();
                        break;
                    case 2:
                        txtLicenseData.setText("DEMO");
                        break;
                    case 3:
                        AppParams appParams = AppParams.getInstance();
                        txtLicenseData.setText("LICENSED TO: " + appParams.getStringValue("namirialusercompanyname"));
                        break;
                }
            }
        };


        LicenseManager licenseManager = LicenseManager.getInstance();
        List<License> licenses = licenseManager.getLicenses(this);
        // Each stored license posts its own messages in list order, so with several licenses the
        // last message handled sets the text. For example, a single expired demo license posts 2
        // then 1, showing DEMO and then requesting a license.
        if(licenses.size() > 0) {
            for(License license : licenses) {

                if(license.isDemo()){
                    Logger.d("DALNEDOR: License is DEMO");

                    Message msg = finishToCheckLicenseHandler.obtainMessage();
                    msg.what = 2;
                    finishToCheckLicenseHandler.sendMessage(msg);

                    if(license.isFrozen()) {
                        Logger.d("DALNEDOR: License is FROZEN");

                        Message msg2 = finishToCheckLicenseHandler.obtainMessage();
                        msg2.what = 1;
                        finishToCheckLicenseHandler.sendMessage(msg2);
                    }else if(license.isExpired()){
                        Logger.d("DALNEDOR: License is EXPIRED");

                        Message msg2 = finishToCheckLicenseHandler.obtainMessage();
                        msg2.what = 1;
                        finishToCheckLicenseHandler.sendMessage(msg2);
                    }
                }else{
                    Logger.d("DALNEDOR: License is VALID");

                    Message msg3 = finishToCheckLicenseHandler.obtainMessage();
                    msg3.what = 3;
                    finishToCheckLicenseHandler.sendMessage(msg3);
                }
            }
        }else {
            // With no stored licenses, a license is requested straight away.
            requireLicense();
        }
    }

    // this form never triggers the automatic sync
    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }
}
