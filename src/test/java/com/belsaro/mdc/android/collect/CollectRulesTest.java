package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Map;

/** The rules the answers rest on, grouped: what each panel stores, the answer checks, what save writes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectRulesTest {

    /** Text as typed; radio and checkboxes one "|" slot per item with the checked idi; numbers as typed. */
    @Test
    public void textClosedAndNumberPanelsStore() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillSiteVisit(d).menu("Save");
            Map<Integer, String> a = Collect.answers(1);
            assertEquals("North yard", a.get(10));
            assertEquals("1||", a.get(20));
            assertEquals("|2|3|", a.get(30));
            assertEquals("12", a.get(40));
            assertEquals("21.5", a.get(50));
            assertEquals("All fine", a.get(80));
        }
    }

    /** Required left empty: the code's own check stops on the question; a number out of range likewise. */
    @Test
    public void requiredAndRangeChecksStopOnTheQuestion() throws Exception {
        try (Driver d = Collect.open()) {
            d.menu("Next");
            assertEquals("An answer is required.", Collect.dialog(d));
            assertEquals("Site name", Collect.question(d));
            d.click("OK").type("txtInput", "North yard").menu("Next").click("Sunny").menu("Next").menu("Next");
            d.type("txtInput", "600").menu("Next");
            assertTrue(Collect.dialog(d), Collect.dialog(d).matches("Invalid value.\\smin: 0.0 max: 500.0"));
            assertEquals("People on site", Collect.question(d));
        }
    }
}
