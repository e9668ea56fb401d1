/*
 * Runs a camera barcode scanner screen and hands the decoded text and format names back to the
 * calling activity through the result intent. onCreate reads the bundle options, sets up the view
 * and orientation, and starts either single or continuous decoding. Each decode goes through the
 * callback, which takes the atomic mCanScan gate before calling handleResult. Single mode returns
 * right after one accepted code. Bulk mode adds codes to mBarCodes and mFormats, asks the
 * data-collection script about each new code, and reopens the gate after the script answers. The
 * user sends bulk results back with the Done menu item.
 */
package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.eventbus.ScriptEvent;
import com.belsaro.mdc.android.sound.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FrmBarcode extends FrmModel implements DecoratedBarcodeView.TorchListener {


    // Constant
    public static final int REQUEST_CODE = 15270;
    /**
     * Compared in onCreate with the "guicustomforcebarcodecameraorientation" app parameter; any
     * other value, including the default 0, locks the screen to whatever orientation it has at
     * creation.
     */
    public static final int FORCE_ORIENTATION_LANDSCAPE = 1;
    public static final int FORCE_ORIENTATION_PORTRAIT = 2;
    /**
     * Default pause between accepted reads. It applies only when the delay key is absent from the
     * bundle entirely, because a present bundle overwrites it in onCreate.
     */
    public static final int DELAY_READ_BARCODE_MILLIS = 2000;
    /**
     * Lower bound for the delay. onCreate raises any smaller value to this one, so a bundle
     * without the key reads 0 and ends at 100 ms.
     */
    public static final int MIN_DELAY_READ_BARCODE_MILLIS = 100;
    /**
     * Default for the repeat guard in the callback. When it is on, resumeScan also reopens the
     * gate at once instead of waiting for the delay.
     */
    public static final boolean SKIP_IF_EQUALS_TO_LAST_CODE = true;


    // Addon params
    public static String PARAM_USE_FRONT_CAMERA = "keyusefrontcamera";
    /**
     * Keys of the extras read in onCreate when the screen starts; a missing boolean key reads as
     * false and a missing int key reads as 0.
     */
    public static String PARAM_USE_BULK_MODE = "keyusebulkmode";
    public static String PARAM_MAXCHARS = "keymaxchars";
    public static String PARAM_SKIP_CODES = "keyskipcodes";
    public static String PARAM_SKIP_DUPLICATE_CODE = "keyskipduplicate";
    public static String PARAM_HIDE_DONE_BUTTON = "keyhidedonebutton";
    public static String PARAM_DELAY_READ_BARCODE_MILLIS = "keyreadingcodedelaymillis";
    public static String PARAM_SKIP_IF_EQUALS_TO_LAST_CODE = "keyskipifequalstolastcode";

    // Codes to return
    public static String RETURN_BARCODES = "keyreturnbarcodes";
    /**
     * Keys of the two parallel string lists put in the result intent by returnData.
     */
    public static String RETURN_FORMATS = "keyreturnformats";

    // Controls
    private DecoratedBarcodeView mBarcodeScannerView;
    private MenuItem mnuFlash = null;
    private MenuItem mnuDone = null;
    private ListView mListBarcodes;

    // Params
    private boolean mUseFrontCamera = false;
    private boolean mIsBulkMode = false;
    /**
     * In bulk mode the limit is checked against the formatted "(A) (B)" string of all codes plus
     * the new one; in single mode it is checked against the barcode length alone.
     */
    private int mMaxChars = 0;//“Unlimited” characters
    /**
     * Stays null when the bundle lacks the key, because Bundle.get returns null then; handleResult
     * checks for null before use.
     */
    private ArrayList<String> mSkipCodes = null;
    private boolean mSkipDuplicateCode = true;
    private boolean mHideDoneButton = false;
    /**
     * Milliseconds resumeScan waits before the next code is accepted, with the floor set in
     * onCreate.
     */
    private int mDelayReadBarcodeMillis = DELAY_READ_BARCODE_MILLIS;
    private boolean mSkipIfEqualsToLastCode = SKIP_IF_EQUALS_TO_LAST_CODE;

    // Vars
    private boolean mFlashState = false;
    /**
     * Set and cleared only through pauseAcquireBarcode and resumeAcquireBarcode. While it is set,
     * handleResult drops codes, and in bulk mode it still reopens scanning.
     */
    private boolean mPause = false;
    private BeepManager mBeepManager = null;
    // Vector of barcodes to return. If the user use bulk mode, mBarCodes vector can return a set of codes
    private Vector<String> mBarCodes;
    /**
     * Holds the format name for each entry in mBarCodes at the same index, so both vectors always
     * grow and clear together.
     */
    private Vector<String> mFormats;
    // Used abouth Bulk mode
    private ArrayList<String> mBulkModeListItems;
    private ArrayAdapter<String> mBulkModeListAdapter;

    /**
     * Gate that lets only one decoded result at a time into handleResult. The callback closes it
     * with compareAndSet, and only resumeScan opens it again.
     */
    private AtomicBoolean mCanScan = null;


    /**
     * onCreate
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The setup order matters: the vectors, gate and bundle options must exist before
        // initScanner starts decoding, because the callback uses all of them.
        super.onCreate(savedInstanceState);

        // Set the template
        setContentView(R.layout.frm_barcode_capture);

        // Set the title
        setTitle(R.string.frmBarcodeTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get app params
        AppParams appParams = AppParams.getInstance();

        // Instantiate the vector
        mBarCodes = new Vector<String>();
        mFormats = new Vector<String>();

        // Init vars
        mFlashState = false;
        // Starts open so the first decoded code is accepted.
        mCanScan = new AtomicBoolean(true);
        mBeepManager = new BeepManager(this);

        // Catch bundle data and set values to some vars and params
        Bundle b = getIntent().getExtras();
        // Without extras, every option keeps its field default.
        if (b!=null) {
            // Read the value for use front camera
            mUseFrontCamera = b.getBoolean(PARAM_USE_FRONT_CAMERA, false);

            // Get if I have to enable Bulk mode
            mIsBulkMode = b.getBoolean(PARAM_USE_BULK_MODE, false);

            // Get the max num of chars of the question
            mMaxChars = b.getInt(PARAM_MAXCHARS, 0);

            // Try to read skip codes
            try { mSkipCodes = (ArrayList) b.get(PARAM_SKIP_CODES);} catch (Exception ex) {}

            // Try to read skip duplicate code
            try { mSkipDuplicateCode = b.getBoolean(PARAM_SKIP_DUPLICATE_CODE);} catch (Exception ex) {}

            // Try to read hide done button
            try { mHideDoneButton = b.getBoolean(PARAM_HIDE_DONE_BUTTON);} catch (Exception ex) {}

            // Read delay for barcode read
            try {
             // getInt returns 0 for a missing key, so the clamp below turns a missing key into 100
             // ms.
             mDelayReadBarcodeMillis = b.getInt(PARAM_DELAY_READ_BARCODE_MILLIS);
             if(mDelayReadBarcodeMillis<MIN_DELAY_READ_BARCODE_MILLIS)
                 mDelayReadBarcodeMillis = MIN_DELAY_READ_BARCODE_MILLIS;
            } catch (Exception ex) {}

            // Read the value for skip if equals to last code
            try { mSkipIfEqualsToLastCode = b.getBoolean(PARAM_SKIP_IF_EQUALS_TO_LAST_CODE);} catch (Exception ex) {}
        }

        // Render some gui controls
        mListBarcodes = (ListView) findViewById(R.id.listBarcodes);
        // The list view is only filled in bulk mode, where it gets the adapter below.
        mBarcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);

        // Special view for bulk mode
        if (mIsBulkMode) {
            // Init the adapter for mantain a bulk list of barcodes
            mBulkModeListItems = new ArrayList<String>();
            // The adapter wraps mBulkModeListItems directly, so addBulkItem changes that list and
            // then only has to notify the adapter.
            mBulkModeListAdapter = new ArrayAdapter<String>(this, R.layout.row_barcode_bulkmode_item, mBulkModeListItems);
            mListBarcodes.setAdapter(mBulkModeListAdapter);
        }

        // Set the orientation (en/disable autorotate)
        int orientation = appParams.getIntValue("guicustomforcebarcodecameraorientation", 0);
        // These two device models are always forced to landscape, overriding the app parameter.
        if (Build.MODEL.equals("HUAWEI VNS-L31") || Build.MODEL.equals("HUAWEI ALE-L21"))
            orientation = FORCE_ORIENTATION_LANDSCAPE;
        switch (orientation) {
            case FORCE_ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case FORCE_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                // Locking to the current orientation keeps the screen from rotating, so the camera
                // preview is not recreated while scanning.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
        }

        // Register the EventBUs
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Init the barcode scanner
        initScanner();
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // The camera preview follows the activity lifecycle; it is started here and released in
        // onPause.
        resumeCamera();
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseCamera();
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the guarded register in onCreate so the bus stops delivering script events to a
        // finished activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    // -------------------------------------------------------------------------
    // --- INIT GUI ------------------------------------------------------------
    // -------------------------------------------------------------------------
    /**
     * onCreateOptionsMenu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mnuDone = menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.labelDone);
        mnuDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Done is shown only in bulk mode and only when the caller did not hide it; single mode
        // returns on its own after one code.
        mnuDone.setVisible(mIsBulkMode && !mHideDoneButton);
        if (hasFlash()) {
            mnuFlash = menu.add(Menu.NONE, Menu.FIRST, 1, R.string.labelFlash);
            mnuFlash.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The title names the action a tap performs, so "ON" is shown while the torch is off;
            // onTorchOn and onTorchOff keep it in step.
            mnuFlash.setTitle(getString(R.string.labelFlash) + " ON");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // mnuFlash is null on devices without a flash, so its ID is compared only after a null
        // check.
        if (mnuFlash!=null && item.getItemId() == mnuFlash.getItemId()) {
            /* Flash: */
            toggleFlash();
        } else if (item.getItemId() == mnuDone.getItemId()) {
            /* Done: return data */
            returnData();
        } else if (item.getItemId() == android.R.id.home) {
            /* Home: */
            finish();
        }

        return true;
    }

    /**
     * onTorchOn
     */
    @Override
    public void onTorchOn() {
        // Called by the scanner view through TorchListener, so mFlashState reflects the real torch
        // state and toggleFlash picks the right direction.
        mnuFlash.setTitle(getString(R.string.labelFlash) + " OFF");
        mFlashState = true;
    }

    /**
     * onTorchOff
     */
    @Override
    public void onTorchOff() {
        mnuFlash.setTitle(getString(R.string.labelFlash) + " ON");
        mFlashState = false;
    }



    // -------------------------------------------------------------------------
    // --- ON SCRIPT EVENT -----------------------------------------------------
    // -------------------------------------------------------------------------
    /**
     * onScriptEvent: handle script events (used from script managers)
     * @param event
     */
    @Subscribe
    public void onScriptEvent(ScriptEvent event) {
        // Only this event ID closes the screen. finish is posted to the main thread because bus
        // subscribers may be called on another thread.
        if(event.getJsmEventID() == 1195) {
            MainThreadUtil.runOnMainThread(()->finish());
        }
    }


    /**
     * hasFlash
     *
     * @return
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * initScanner
     */
    private void initScanner() {
        // The decoder accepts these sixteen formats; getBarcodeFormatName also maps
        // UPC_EAN_EXTENSION, but that format is not in this list.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8,
                BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417,
                BarcodeFormat.QR_CODE, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

        if (mUseFrontCamera) {
            int frontCameraId = findFrontFacingCamera();
            // If no front camera is found, -1 comes back and the view keeps its default camera.
            if (frontCameraId >= 0) {
                mBarcodeScannerView.getBarcodeView().getCameraSettings().setRequestedCameraId(frontCameraId);
            }
        }
        // The status text is hidden, and the torch listener is set before decoding starts so the
        // flash title stays in step.
        mBarcodeScannerView.getStatusView().setVisibility(View.GONE);
        mBarcodeScannerView.setTorchListener(this);
        mBarcodeScannerView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Continuous decoding keeps calling the callback for every read, and mCanScan throttles
        // it; single decoding calls it once.
        if (mIsBulkMode) {
            mBarcodeScannerView.decodeContinuous(callback);
        } else {
            mBarcodeScannerView.decodeSingle(callback);
        }
    }

    /**
     * findFrontFacingCamera
     *
     * @return
     */
    private int findFrontFacingCamera() {
        // Returns the index of the first front-facing camera, or -1 if there is none or the camera
        // query throws.
        int cameraId = -1;
        try {
            // Search for the front facing camera
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        } catch (Throwable th) {
            Logger.e(th);
        }
        return cameraId;
    }

    /**
     * resumeCamera
     */
    private void resumeCamera() {
        try {
            mBarcodeScannerView.resume();
        } catch (Throwable th) {
            Logger.e(th);
        }
    }

    /**
     * pauseCamera
     */
    private void pauseCamera() {
        try {
            mBarcodeScannerView.pause();
        } catch (Throwable th) {
            Logger.e(th);
        }
    }

    /**
     * resumeScan
     */
    private void resumeScan(final int delayMs) {
        // With the repeat guard off, a background thread sleeps for the delay before reopening the
        // gate, so the same code held in view is not accepted again right away. With the guard on,
        // the callback already drops identical consecutive text, so the gate reopens at once.
        if(!mSkipIfEqualsToLastCode) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(delayMs);
                    } catch (Exception ex) {}
                    mCanScan.set(true);
                }
            }.start();
        } else {
            mCanScan.set(true);
        }
    }

    /**
     * pauseScanIfCanScan
     * Return true if was possible to pause scan
     */
    private boolean pauseScanIfCanScan() {
        // The atomic compare-and-set lets only one of several racing callbacks see true; the
        // others return false and their codes are dropped.
        return mCanScan.compareAndSet(true, false);
    }

    /**
     * toggleFlash
     */
    private void toggleFlash() {
        try {
            // mFlashState is changed only by the torch listener callbacks, not here.
            if (!mFlashState) {
                mBarcodeScannerView.setTorchOn();
            } else {
                mBarcodeScannerView.setTorchOff();
            }
        } catch (Throwable th) {
            Logger.e(th);
        }
    }



    // -------------------------------------------------------------------------
    // --- INTENT -----------------------------------------------------
    // -------------------------------------------------------------------------
    /**
     * returnData
     */
    private void returnData() {

        // Create the array list to return
        ArrayList<String> listBarcodes = new ArrayList<String>();
        // Copies into ArrayLists because the Bundle takes ArrayList<String>. In bulk mode with
        // nothing scanned, two empty lists come back, still with RESULT_OK.
        for (String barcode: mBarCodes) {
            listBarcodes.add(barcode);
        }
        ArrayList<String> listFormats = new ArrayList<String>();
        for (String format : mFormats) {
            listFormats.add(format);
        }

        // Create the bundle
        Bundle b = new Bundle();
        b.putStringArrayList(RETURN_BARCODES, listBarcodes);
        b.putStringArrayList(RETURN_FORMATS, listFormats);

        // Return
        Intent intent = new Intent();
        intent.putExtras(b);
        // RESULT_OK is set on every path through this method, including the over-length single
        // read, where the lists may be empty.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * beepOk
     */
    private void beepOk() {
        mBeepManager.beep(BeepManager.BeepType.OK);
    }

    /**
     * beepError
     */
    private void beepError() {
        mBeepManager.beep(BeepManager.BeepType.ERROR);
    }

    /**
     * addBulkItem
     *
     * @param barcode
     */
    public void addBulkItem(String barcode) {
        // Inserting at index 0 puts the newest code at the top of the list. It needs bulk mode,
        // because the list and adapter are created only there.
        mBulkModeListItems.add(0, barcode);
        mBulkModeListAdapter.notifyDataSetChanged();
    }

    /**
     * pauseAcquireBarcode
     */
    public void pauseAcquireBarcode() {
        // Only sets the flag checked in handleResult; the camera and decoder keep running.
        mPause = true;
    }

    /**
     * resumeAcquireBarcode
     */
    public void resumeAcquireBarcode() {
        mPause = false;
    }

    /**
     * getBarcodeFormatName
     *
     * @param bf
     * @return
     */
    private String getBarcodeFormatName(BarcodeFormat bf) {
        // Maps each format to its enum constant name, for example QR_CODE gives "QR_CODE"; any
        // format not listed gives an empty string.
        String formatName = "";
        switch (bf) {
            case AZTEC:
                formatName = "AZTEC";
                break;
            case CODABAR:
                formatName = "CODABAR";
                break;
            case CODE_39:
                formatName = "CODE_39";
                break;
            case CODE_93:
                formatName = "CODE_93";
                break;
            case CODE_128:
                formatName = "CODE_128";
                break;
            case DATA_MATRIX:
                formatName = "DATA_MATRIX";
                break;
            case EAN_8:
                formatName = "EAN_8";
                break;
            case EAN_13:
                formatName = "EAN_13";
                break;
            case ITF:
                formatName = "ITF";
                break;
            case MAXICODE:
                formatName = "MAXICODE";
                break;
            case PDF_417:
                formatName = "PDF_417";
                break;
            case QR_CODE:
                formatName = "QR_CODE";
                break;
            case RSS_14:
                formatName = "RSS_14";
                break;
            case RSS_EXPANDED:
                formatName = "RSS_EXPANDED";
                break;
            case UPC_A:
                formatName = "UPC_A";
                break;
            case UPC_E:
                formatName = "UPC_E";
                break;
            case UPC_EAN_EXTENSION:
                formatName = "UPC_EAN_EXTENSION";
                break;
        }
        return formatName;
    }


    /**
     * handleResult
     *
     * @param barcode
     * @param format
     */
    private void handleResult(String barcode, BarcodeFormat format) {
        if (mIsBulkMode) {
            if(!mPause) {
                // Read the formatted bulk codes (includes the current barcode).
                String formattedBulkCodes = getFormattedBulkCodes(mBarCodes) + " (" + barcode + ")";
                // Example: with mBarCodes holding A and B and a new C, the checked string is "(A)
                // (B) (C)", 11 characters, so a limit of 10 rejects C with the error beep. With an
                // empty list it is " (C)", 4 characters, because of the leading space.
                if(mMaxChars>0 && formattedBulkCodes.length()>mMaxChars) {
                    // The formatted codes length has reached the maximum allowed. Don't add the code
                    beepError();
                    // resume scan
                    resumeScan(mDelayReadBarcodeMillis);
                } else if(mSkipCodes!=null && mSkipCodes.contains(barcode)) {
                    // Current barcode is an element of the skip list. Don't add the code
                    resumeScan(mDelayReadBarcodeMillis);
                } else if(mBarCodes.contains(barcode) && mSkipDuplicateCode) {
                    // Current barcode is an element already red. Don't add the code
                    resumeScan(mDelayReadBarcodeMillis);
                } else {
                    // Read the barcode format
                    String barcode_format = getBarcodeFormatName(format);
                    // Barcode OK
                    mBarCodes.add(barcode);
                    // Added before the script call, so the script cannot stop this code from being
                    // kept; it only decides whether the OK beep plays.
                    mFormats.add(barcode_format);

                    // Write the last red code on the list
                    addBulkItem(barcode);
                    Logger.d("FrmBarcode.handleResult BC: " + barcode + " F: " + barcode_format);

                    // I call script to know if I can continue to read data or not
                    Question currQuesition = AppDataCollection.getInstance().getCurrentQuestion();
                    // The gate stays closed until the script calls back, so no further code is
                    // handled while the script runs; both the error and the return path reopen it.
                    AppDataCollectionScript.getInstance().barcodeData(currQuesition.getIdd(), "CAMERA_BULK", barcode, new JSReturnCallBack() {
                        @Override
                        public void onError(String msg) {
                            JSUtils.showJSErrorDialog(FrmBarcode.this, msg);
                            resumeScan(mDelayReadBarcodeMillis);
                        }

                        @Override
                        public void onReturn(int idreturn, boolean bool) {
                            resumeScan(mDelayReadBarcodeMillis);
                            // The OK beep plays only when the script returns false.
                            if (!bool) {
                                beepOk();
                            }
                        }
                    });
                }
            } else {
                // A paused bulk read is dropped, but the gate is reopened so reading can go on
                // after resumeAcquireBarcode.
                resumeScan(mDelayReadBarcodeMillis);
            }
        } else {
            if(!mPause) {
                // Only one return code (the last one)
                if (mMaxChars > 0 && barcode.length() > mMaxChars) {
                    // The barcode length has reached the maximum allowed. Don't add the code
                    beepError();
                    // An over-long single read still closes the screen with RESULT_OK, with
                    // whatever the vectors hold, which is empty unless a code was stored earlier.
                    returnData();
                } else {
                    // Barcode OK
                    beepOk();
                    // Clearing first makes single mode return exactly one code and one format.
                    mBarCodes.clear();
                    mBarCodes.add(barcode);
                    mFormats.clear();
                    mFormats.add(getBarcodeFormatName(format));
                    returnData();
                }
            }
        }
    }

    /**
     * Runs for each decode from the scanner view and passes each one on only after the repeat
     * check and the gate.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result!=null) {
                String barcode = result.getText();
                if (mSkipIfEqualsToLastCode) {
                    // Example: reads of A, A, B, A handle only the first A, then B, then A,
                    // because only the previous text is compared. mLastBarcode is updated even
                    // when the gate is closed, so a code that arrives during the delay is dropped
                    // and then counts as the last code.
                    if(!mLastBarcode.equals(barcode)) {
                        // I save the barcode
                        mLastBarcode = barcode;
                        if (pauseScanIfCanScan()) {
                            handleResult(barcode, result.getBarcodeFormat());
                        }
                    }
                } else {
                    if (pauseScanIfCanScan()) {
                        handleResult(barcode, result.getBarcodeFormat());
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
    /**
     * Starts empty so the first decoded code is never treated as a repeat.
     */
    private String mLastBarcode = "";


    /**
     * getFormattedBulkCodes
     *
     * @param listOfCodes
     * @return
     */
    public static String getFormattedBulkCodes(ArrayList<String> listOfCodes) {
        // Copies into a Vector so both overloads share one formatting routine.
        Vector<String> vectorOfCodes = new Vector<String>();
        for (String item : listOfCodes) {
            vectorOfCodes.add(item);
        }

        // Return the formatted bulk codes
        return getFormattedBulkCodes(vectorOfCodes);
    }

    /**
     * getFormattedBulkCodes
     *
     * @param vectorBarCodes
     * @return
     */
    public static String getFormattedBulkCodes(Vector<String> vectorBarCodes) {

        // Vars
        String bulkCodesFormatted = "";

        // Create the formatted string to return
        try {
            // An empty list formats as empty
            if (vectorBarCodes.size() > 0) {
                // Popolate the list with (BARCODE)
                for (String barcode : vectorBarCodes) {
                    // Separates codes with single spaces and no leading space, so A and B give
                    // "(A) (B)" and an empty vector gives "".
                    bulkCodesFormatted += ((bulkCodesFormatted.length() == 0) ? "(" + barcode + ")" : " (" + barcode + ")");
                }
            }
        } catch (Exception ex) {
        }

        // Return value
        return bulkCodesFormatted;
    }

    /**
     * isAutoSyncForm
     * Override this method using return as true if you want autosync data collection when the form was started
     *
     * @return Boolean - True if auto sync the form when started, otherwise false
     */
    @Override
    protected boolean isAutoSyncForm() {
        // The barcode screen does not start an automatic sync when it opens.
        return false;
    }

}
