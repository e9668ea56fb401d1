package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Map;

/** The rules the answers rest on, grouped: what each panel stores, the answer checks, what save writes. */
@RunWith(FreshAppRunner.class)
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

    /** Lookups: the record key as the answer (with search), or [[#ext#]] and an ext row |table|-|key| (list). */
    @Test
    public void lookupsStoreRecordKeys() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillCustomerOrder(d).menu("Next").menu("Save");
            Map<Integer, String> a = Collect.answers(2);
            assertEquals("C004", a.get(10));
            assertEquals("[[#ext#]]", a.get(20));
            assertEquals("|PRODUCTS|-|P02|", Collect.rows("SELECT keyval FROM answersext WHERE idq = 2 AND idd = 20").get(0).get("keyval"));
            assertEquals("3", a.get(30));
        }
    }

    /**
     * Signature and photo: the image in the files folder, its name in the ext row, queued in
     * filetosend; date and time as "dd/MM/yyyy|HH:mm". (The signature was written beside the files
     * folder, "files" glued to its name, and sent under that name.)
     */
    @Test
    public void signaturePhotoAndDateTimeStore() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillCustomerOrder(d).click("btnSign").stroke("freehandView", 0.1f, 0.5f, 0.9f, 0.6f).menu("Save");
            d.menu("Next").menu("Save").click("OK");
            Map<String, String> sign = Collect.rows("SELECT * FROM filetosend WHERE idq = 2").get(0);
            String name = "2-40-" + sign.get("idgr") + "-sign.jpg";
            assertEquals(Collect.filesDir() + "/" + name, sign.get("filepath"));
            assertEquals(name, Collect.rows("SELECT val01 FROM answersext WHERE idq = 2 AND idd = 40").get(0).get("val01"));
            assertTrue(new java.io.File(sign.get("filepath")).isFile());

            d.drawer("Incident report").click("Medium").menu("Next");
            String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
            d.menu("Next").pick(Collect.picture("site.jpg")).click("btnTakeOrPickPhoto");
            d.menu("Next").type("txtInput", "Ladder fell over").menu("Next").menu("Save");
            assertTrue(Collect.answers(3).get(20), Collect.answers(3).get(20).matches(today + "\\|\\d\\d:\\d\\d"));
            Map<String, String> photo = Collect.rows("SELECT * FROM filetosend WHERE idq = 3").get(0);
            String photoName = Collect.rows("SELECT val01 FROM answersext WHERE idq = 3 AND idd = 30").get(0).get("val01");
            assertEquals(Collect.filesDir() + "/" + photoName, photo.get("filepath"));
        }
    }
}
