package com.belsaro.mdc.android.gui.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;

/**
 * TextWatcher that keeps an EditText holding a valid integer or decimal. The listener registration
 * keeps the instance alive, so watchText does not need to hold a reference.
 */
public class EditTextAsNumeric implements TextWatcher {

    /**
     * Read once from the default locale when the class loads.
     */
    public static final char decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
    private EditText txt = null;
    private String currentText = "";
    private int currentPosition = 0;
    private boolean acceptDecimal = false;
    private boolean doneChanged = false;
    private static final int WATCH_SIGNONLY_DELAY_MS = 2000;

    /** Constructor */
    private EditTextAsNumeric(EditText t, boolean acceptDecimal) {
        this.txt = t;
        this.acceptDecimal = acceptDecimal;
        t.addTextChangedListener(this);
    }

    /**
     Mount the EditText numeric validator to the specified EditText
     @param txt the EditText to be mounted
     @param acceptDecimal accept decimal values
     */
    public static void watchText(EditText txt, boolean acceptDecimal) {
        new EditTextAsNumeric(txt, acceptDecimal);
    }

    /**
     * Accepts partial input ("", "-" or, in decimal mode, a lone separator) so the user can start
     * typing a number.
     * In decimal mode ',' becomes '.' before parsing, so "3,5" reads as 3.5. Long.parseLong
     * rejects values outside the long range.
     */
    private boolean IsValid(CharSequence s) {
        // if s.length = 0... its ok
        if (s.length() == 0)
            return true;

        // if theres only a decimal separator and decimals are accepted then its ok
        if (acceptDecimal && s.length() == 1 && s.charAt(0) == decimalSeparator)
            return true;

        // if theres only a '-' then its ok
        if (s.length() == 1 && s.charAt(0) == '-')
            return true;

        // switch between decimal and integer inputs
        try {
            if (acceptDecimal)
                Double.parseDouble(s.toString().replace(',', '.'));
            else
                Long.parseLong(s.toString());
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * User typed... validate item
     */
    @Override
    public void afterTextChanged(Editable s) {
        String userInput = s.toString();

        // if user entered a dot then replace with decimal separator and re-assign value
        // if it is valid
        userInput = userInput.replace('.', decimalSeparator);
        // Skips when the replacement changes nothing or restores the pre-edit text. setText calls
        // this watcher again, and this check stops the loop.
        if (!userInput.equals(currentText) && !userInput.equals(s.toString())) {
            if (IsValid(userInput)) {
                txt.setText(userInput);
                // setText moves the caret, so it is put back at the end.
                txt.setSelection(s.toString().length());
            }
        }
    }

    /* Before text changed, save current value */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        currentText = s.toString();
    }

    /* Text changed validate value if valid digit, else, keep original value */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Puts back the text saved in beforeTextChanged. This setText calls the watcher again with
        // that earlier text.
        if (!IsValid(s))
            txt.setText(currentText);
    }

}
