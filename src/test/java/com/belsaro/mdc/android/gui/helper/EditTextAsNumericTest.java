package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditTextAsNumericTest {

    @Test
    public void keepsOnlyValidNumbers() {
        EditText integer = new EditText(RuntimeEnvironment.getApplication());
        EditTextAsNumeric.watchText(integer, false);
        integer.append("12");
        integer.append("a");
        assertEquals("12", integer.getText().toString());
        integer.append(".5");
        assertEquals("12", integer.getText().toString());

        EditText decimal = new EditText(RuntimeEnvironment.getApplication());
        EditTextAsNumeric.watchText(decimal, true);
        decimal.append("3");
        decimal.append(",5");
        assertEquals("3,5", decimal.getText().toString());
        decimal.append("x");
        assertEquals("3,5", decimal.getText().toString());
    }
}
