/*
 * Checks the whole payment round trip. With the app activated and its form in front, SetefiMPos
 * first finds no payment app. The Driver then registers one that answers the payment action, and
 * the form's result listener hands the returned extras to the parser. The asserts cover both
 * directions: what the outgoing intent carried and what the parser stored from the answer.
 */
package com.belsaro.mdc.android.advancedfeatures.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.FreshAppRunner;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Card payment through the mPOS app: the form starts SetefiMPos's intent for a result, the driver
 * answers it as the mPOS app would, and the result's extras are parsed (code 190 approved).
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = RhinoWebViewShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SetefiMPosTest {

    private Driver d;

    @After
    public void close() {
        if (d != null) d.close();
    }

    @Test
    public void paymentAppResultIsParsed() throws Exception {
        d = new Driver();
        d.behindActivation(d.startServers(), "demo", "demo123", "NORTH").click("Skip");
        FrmModel form = (FrmModel) d.foreground();
        SetefiMPos pos = new SetefiMPos(form);
        assertFalse("no mPOS app on the phone yet", pos.checkApp());

        List<Intent> asked = new ArrayList<>();
        // The handler records each intent it receives and answers RESULT_OK with a fixed result
        // code and transaction id. It echoes back the amount it was sent, so the parsed amount
        // proves the value made the round trip.
        d.playApp(SetefiMPos.PACKAGE_NAME, SetefiMPos.ACTION_PAYMENT, i -> {
            asked.add(i);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                    .putExtra(SetefiMPos.EXTRA_RESULT_CODE, "190")
                    .putExtra(SetefiMPos.EXTRA_TRANSACTION_ID, "TX-0001")
                    .putExtra(SetefiMPos.EXTRA_AMOUNT, i.getLongExtra(SetefiMPos.EXTRA_AMOUNT, 0)));
        });
        // Once playApp has registered the package for the payment action, checkApp finds it.
        assertTrue(pos.checkApp());

        // Only the payment request code is passed to the parser; results for other request codes
        // are left alone.
        form.addActivityResultListener((requestCode, resultCode, data) -> {
            if (requestCode == SetefiMPos.REQUEST_CODE_PAYMENT) pos.parseActivityResul(data.getExtras());
        });
        form.startActivityForResult(pos.getIntent(12.5), SetefiMPos.REQUEST_CODE_PAYMENT);
        // settle runs the paused looper so the started intent reaches the handler and its result
        // comes back to the listener before the asserts.
        d.settle();

        assertEquals(1, asked.size());
        // 12.5 goes out as 1250, the amount in hundredths as a long extra; the parser keeps it as
        // the string "1250".
        assertEquals(1250L, asked.get(0).getLongExtra(SetefiMPos.EXTRA_AMOUNT, 0));
        assertEquals("EUR", asked.get(0).getStringExtra(SetefiMPos.EXTRA_CURRENCY));
        assertEquals(SetefiMPos.RESULT_CODE_APPROVED, pos.getPaymentResultCode());
        assertEquals("TX-0001", pos.getPaymentResultExtrasList().get(SetefiMPos.EXTRA_TRANSACTION_ID));
        assertEquals("1250", pos.getPaymentResultExtrasList().get(SetefiMPos.EXTRA_AMOUNT));
        assertEquals("190", pos.getPaymentResultExtrasList().get(SetefiMPos.EXTRA_RESULT_CODE));
    }
}
