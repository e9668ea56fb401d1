package com.belsaro.mdc.android.advancedfeatures.barcode.keyboardbarcode;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.advancedfeatures.script.util.JSUtils;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.os.MdcHandler;

/**
 * Turns a keyboard-wedge scanner's input in an EditText into barcode events. A scan ends when a
 * '\n' or '\r' is typed. Single mode holds one code; bulk mode holds many, as "(A) (B) ".
 */
@SuppressWarnings( {"JavadocReference", "WeakerAccess"})
public class KeyboardBarcodeManager {

    /**
     * If a scanned code already exists in the bulk edittext, skip it (it works by checking the contains. So if 123456 exists already, also 1234567893 is not allowed.)
     */
    private static final boolean SKIP_ALREADY_EXIST_BARCODE_IN_BULK_MODE = true;

    // Bulk text format: each code is wrapped in prefix and suffix and followed by the separator.
    // removeLastScannedCode finds the last code by the last prefix.
    private static final String BARCODE_PREFIX = "(";
    private static final String BARCODE_SUFFIX = ")";
    private static final String BARCODES_SEPARATOR = " ";

    private FrmMdcApp mFrmMdcApp = null;
    private Question mCurrentQuestion = null;
    private EditText mTxt = null;

    private IntegratedBarcodeCallback mCallback = null;
    private MdcHandler mRequestFocusHandler = null;
    private MdcHandler mCallBackHandler = null;

    // Text accepted so far. In single mode the new code is whatever follows it in the field.
    private String mLastValue = "";
    private boolean mBulkMode = false;
    // False while the script is handling a scan; a terminator typed then reverts the field to
    // mLastValue.
    private boolean mCanWrite = true;

    /**
     * This interface must be implemented by the dialogs that support integrated barcodes.
     */
    public interface IntegratedBarcodeCallback {
        /**
         * Callback called when a new valid barcode is detected
         *
         * @param lastBarcode String
         */
        void onBarcodeData(String lastBarcode);
    }

    public KeyboardBarcodeManager(FrmMdcApp frmMdcApp, Question currentQuestion, final EditText txt) {
        mFrmMdcApp = frmMdcApp;
        mCurrentQuestion = currentQuestion;
        mTxt = txt;
        mBulkMode = currentQuestion.isBarcodeBulkMode();

        // Handler used to give the focus back to the text field
        mRequestFocusHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                txt.requestFocus();
            }
        };

        // Handler used to do callback event in the right thread
        mCallBackHandler = new MdcHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (mCallback!=null) {
                    mCallback.onBarcodeData(msg.obj.toString());
                }
            }
        };

        // Setup text change to check new acquisitions
        mTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Any text this class writes back must not end in '\n' or '\r', or this watcher
                // calls onNewBarcode again.
                if (editable!=null && editable.length()>0) {
                    char lastChar = editable.charAt(editable.length() - 1);
                    if (lastChar=='\n' || lastChar=='\r') {
                        onNewBarcode();
                    }
                }
            }
        });

        // Init current status
        mLastValue = trimAndRemoveNewLine(mTxt.getText().toString());
        // Trailing separator so the next scan is tokenized apart from the stored codes.
        if (mBulkMode && !mLastValue.isEmpty()) {
            setText(mTxt, mLastValue + BARCODES_SEPARATOR);
        }
    }

    /**
     * Remove the last acquired code from barcode question with integrated keyboard, if current question is a barcode question with integrated keyboard (called in foreground thread).
     */
    public void removeLastScannedCode() {
        // Example: "(A) (B)" becomes "(A) ". With no prefix, as in single mode, the field is
        // cleared.
        String txt = mTxt.getText().toString().trim();

        // Check if there is the code I want to remove
        int lastBarcodePrefixIdx = txt.lastIndexOf(BARCODE_PREFIX);
        if (lastBarcodePrefixIdx >= 0) {
            txt = txt.substring(0, lastBarcodePrefixIdx).trim() + BARCODES_SEPARATOR;
        } else {
            txt = "";
        }

        // Save the updated value
        mLastValue = txt;
        mTxt.setText(txt);
        mTxt.setSelection(txt.length());
    }

    /**
     * Set the barcode callback for this editext.
     *
     * @param callback IntegratedBarcodeCallback
     */
    public void setBarcodeCallback(IntegratedBarcodeCallback callback) {
        // Save the callback
        mCallback = callback;
    }

    // Handles one scan at a time. The script callback re-enables scanning on both success and
    // error.
    private void onNewBarcode() {
        if (!mCanWrite) {
            // A barcode is still being processed, restore the last value
            setText(mTxt, mLastValue);
            return;
        } else {
            // Prevent writing during processing
            mCanWrite = false;
        }

        // Get the current value
        String txt = trimAndRemoveNewLine(mTxt.getText().toString());

        String barcode;
        if (mBulkMode) {
            // Tokens are read as 1..countToken. Example: "(A) (B) C" gives newTxt "(A) (B) " and
            // barcode "C". Tokens without the prefix, such as typed text, get wrapped.
            StringTokenizerUtils tokenizer = new StringTokenizerUtils(txt, BARCODES_SEPARATOR);
            int countToken = tokenizer.size();

            String newTxt = "";
            for (int ii=1;ii<countToken;ii++) {
                // Get the data
                String str = tokenizer.getString(ii);
                str = StringUtils.trim(str);

                if ( str.isEmpty() ) {
                    // It was an empty token, skip it
                    continue;
                }

                // Append the barcode between prefix and suffix
                if (!str.startsWith(BARCODE_PREFIX)) {
                    newTxt += BARCODE_PREFIX + str + BARCODE_SUFFIX + BARCODES_SEPARATOR;
                } else {
                    newTxt += str + BARCODES_SEPARATOR;
                }
            }

            if (!newTxt.isEmpty()) {
                // write the updated text
                setText(mTxt, newTxt);
            } else {
                // Remove also the last empty char
                setText(mTxt, newTxt);
            }

            // The last token is the new barcode
            barcode = tokenizer.getString(countToken);

            // The match is a substring match. With "(123456) " already stored, a scan of "1234" is
            // dropped. The field already excludes it, because newTxt omits the last token.
            if (SKIP_ALREADY_EXIST_BARCODE_IN_BULK_MODE && newTxt.indexOf(barcode)>=0) {
                // Barcode already exist, don't save it in database
                mCanWrite = true;
                mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
                return;
            }
        } else {
            // Example: mLastValue "ABC" and text "ABCDEF" give "DEF". The field stays empty unless
            // the script accepts the code.
            barcode = txt.substring(mLastValue.length());
            setText(mTxt, "");
            mLastValue = "";
        }

        final String finalLastBarcode = barcode;
        // The script decides acceptance; a positive result stores the code.
        AppDataCollectionScript.getInstance().barcodeData(mCurrentQuestion.getIdd(), "INTEGRATED_KEYBOARD", barcode, new JSReturnCallBack(){
            @Override
            public void onError(String msgError) {
                // An error occurred
                JSUtils.showJSErrorDialog(mFrmMdcApp, msgError);

                // Reset can write to allow a new barcode
                mCanWrite = true;

                // Set the focus again in the text field on main thread able to request barcode focus
                mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
            }

            @Override
            public void onReturn(int scriptResult, boolean stopFlag) {
                if (scriptResult>0) {
                    // Create the new result
                    String newLastValue = finalLastBarcode;
                    if(mBulkMode) {
                        // Add the new barcode acquired
                        newLastValue = mTxt.getText() + BARCODE_PREFIX + finalLastBarcode + BARCODE_SUFFIX + BARCODES_SEPARATOR;
                    }

                    // Save the result
                    mLastValue = newLastValue;

                    // Set the new result in the text field
                    setText(mTxt, newLastValue);

                    // Call dialog event
                    fireCallbackEvent(finalLastBarcode);
                }

                // enable the barcode scanner recognition (barcode reader)
                mCanWrite = true;

                // Set the focus again in the text field on main thread able to request barcode focus
                mRequestFocusHandler.sendEmptyMessageDelayed(0, 10);
            }
        });
    }

    // Sent through the handler 100 ms later, so the callback runs after the text update.
    private void fireCallbackEvent(String lastBarcode) {
        Message msg = mCallBackHandler.obtainMessage();
        msg.obj = lastBarcode;
        mCallBackHandler.sendMessageDelayed(msg, 100);
    }

    // '\n' and '\r' are removed; spaces are kept. Null becomes "".
    private String trimAndRemoveNewLine(String val) {
        if (val==null) {
            return "";
        } else {
            return val.replace("\n", "").replace("\r", "");
        }
    }

    // Moves the cursor to the end so the next scan appends.
    private void setText(final EditText txt, final String content) {
        txt.setText(content);
        txt.setSelection(txt.getText().toString().length());
    }
}
