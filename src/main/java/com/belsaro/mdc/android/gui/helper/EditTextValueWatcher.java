/*
 * Reports edited EditText values to a listener, once for each change of the trimmed text. While
 * the field has focus, every text change that differs from the last reported value is sent. On
 * focus loss, the current text is sent if it still differs. Both paths go through fireEvent, which
 * records the value and posts a message to an MdcHandler. Its handleMessage logs which path fired
 * and calls the listener. The focus flag and last reported value are shared by the text and focus
 * callbacks, which both lock on the EditText.
 */
package com.belsaro.mdc.android.gui.helper;

import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

/**
 * This class fire the valueChange event when:
 * - the user loses focus
 * - the text changes while the field has focus
 */
public class EditTextValueWatcher {

    private boolean mHasFocus = false;
    private MdcHandler mHandler = null;
    /**
     * Baseline for change detection. The constructor sets it to the initial text, so the starting
     * content is never reported.
     */
    private String mValueOfLastValueChangeEvent = null;

    /**
     * The two codes only choose the log line in handleMessage; the listener is called the same way
     * for both.
     */
    private static final int WHAT_FROM_DELAY = 1;
    private static final int WHAT_FROM_FOCUS_LOST = 2;
    private static final int DELAY_MS          = 350;


    /**
     * Constructor
     */
    public EditTextValueWatcher(EditText editText, @NonNull OnValueChangeListener listener) {

        mHandler = new MdcHandler(){
            @Override
            public void handleMessage(Message msg) {
                String newValue = (String) msg.obj;
                if (msg.what==WHAT_FROM_DELAY) {
                    Logger.d("EditTextValueWatcher onValueChanged(WHAT_FROM_DELAY): " + newValue);
                } else if (msg.what==WHAT_FROM_FOCUS_LOST){
                    Logger.d("EditTextValueWatcher onValueChanged(WHAT_FROM_FOCUS_LOST): " + newValue);
                }
                listener.onValueChanged(editText, newValue);
            }
        };

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                synchronized (editText) {
                    // Text changes made while the field lacks focus, such as a setText from code,
                    // are not sent here. They are compared at the next focus loss.
                    if (mHasFocus) {
                        String value = editText.getText().toString();
                        if (isValueChanged(value)) {
                            // Posted with sendMessage, so no delay is applied despite the code's
                            // name.
                            fireEvent(WHAT_FROM_DELAY, value);
                        }
                    }
                }
            }
        });

        editText.setOnFocusChangeListener((v, hasFocus) -> {
            Logger.d("EditTextValueWatcher onFocusChange: " + hasFocus);
            synchronized (editText) {
                // The flag is updated before the comparison so that later afterTextChanged calls
                // see the new focus state.
                mHasFocus = hasFocus;
                String value = editText.getText().toString();
                if (!mHasFocus) {
                    if (isValueChanged(value)) {
                        fireEvent(WHAT_FROM_FOCUS_LOST, value);
                    }
                }
            }
        });

        // Focus is copied once here because the focus listener only fires on later changes.
        mHasFocus = editText.hasFocus();
        mValueOfLastValueChangeEvent = editText.getText().toString();
    }


    private boolean isValueChanged(String newValue) {
        boolean isValueChanged = true;
        // Compares trimmed text. For example, "abc " after "abc" counts as unchanged and is not
        // sent, while the stored baseline keeps its own spaces.
        if (newValue.trim().equals(mValueOfLastValueChangeEvent.trim())) {
            isValueChanged = false;
        }
        return isValueChanged;
    }


    /**
     * Invoke the onValueChange listener
     */
    private synchronized void fireEvent(int what, String value) {
        // The value is recorded before posting, so an identical second change is suppressed even
        // before the handler has delivered the first one.
        mValueOfLastValueChangeEvent = value;
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = value;
        // The listener runs later, when the handler processes the message, not inside the text or
        // focus callback.
        mHandler.sendMessage(msg);
    }



    public interface OnValueChangeListener  {
        void onValueChanged(View view, String newValue);
    }

}
