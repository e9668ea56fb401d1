package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appeaser.sublimepickerlibrary.datepicker.SublimeDatePicker;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mdc.host.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;
import java.util.Map;

/** The rules the answers rest on, grouped: what each panel stores, the answer checks, what save writes. */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectRulesTest {

    /** Text as typed; radio and checkboxes one "|" slot per item with the checked idi; numbers as typed; date dd/MM/yyyy, time HH:mm. */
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
            assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), a.get(60));
            assertTrue(a.get(70), a.get(70).matches("\\d\\d:\\d\\d"));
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

    /** A lookup list in theme B (|THM:B|, three cards a row): its radio rows as theme A's, the pick goes on. */
    @Test
    public void lookupThemeBListsItsRecords() throws Exception {
        try (Driver d = Collect.open(q -> q.replace("|LSE:Sort products|", "|LSE:Sort products|THM:B|"))) {
            d.drawer("Customer order").type("txtSearch", "Neri").click("btnSearch").click("Neri Electrics").menu("Next");
            assertEquals(5, Collect.texts(d, "itemValue").size());
            d.click("Safety helmet").menu("Next");
            assertEquals("Quantity", Collect.question(d));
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

    /**
     * The tour saved: message no row; grid "idri-idi{v}|idi{v}"; drawing, gallery photo and file
     * upload [[#ext#]] + ext row with the file name, queued in filetosend; lookup grid, forms and
     * planner [[#ext#]] + ext rows keyed |table|-|key|(-|a|-|group|-|field|) or by event key.
     */
    @Test
    public void tourPanelsStore() throws Exception {
        try (Driver d = Collect.open()) {
            String pdf = Collect.downloadedPdf("note.pdf");
            Collect.tourTo(d, "Stock counted").type("itemValue#1", "4").type("itemValue#2", "2").menu("Next");
            d.click("btnDraw").stroke("freehandView", 0.2f, 0.2f, 0.8f, 0.8f).menu("Save").menu("Next");
            d.pick(Collect.picture("shelf.jpg")).click("btnTakeOrPickPhoto").click("Pick an image from the gallery").menu("Next");
            d.click("btnChooseFile").click("note.pdf").menu("Next");
            d.type("itemValue#1", "5").menu("Next").menu("Next");
            d.type("acqTxt#1", "SN-77").menu("Next").type("acqTxt#2", "1").menu("Next");
            d.click("+").type("Title", "Visit Neri").click("—").click("Neri Electrics").click("OK");
            Collect.nextTo(d, "Tour report").menu("Save");
            Map<Integer, String> a = Collect.answers(5);
            assertEquals(null, a.get(10));
            assertEquals("4-1{4}|2{2}", a.get(20));
            for (int idd : new int[] {30, 40, 50, 60, 80, 90, 100}) assertEquals("[[#ext#]]", a.get(idd));
            Map<String, String> ext = new java.util.HashMap<>();
            for (Map<String, String> r : Collect.rows("SELECT idd, progressivo, keyval, val01 FROM answersext WHERE idq = 5")) {
                ext.put(r.get("idd") + "." + r.get("progressivo"), r.get("keyval") + "=" + r.get("val01"));
            }
            assertTrue(ext.get("30.1"), ext.get("30.1").matches("=5-30-\\d+-draw.jpg"));
            assertTrue(ext.get("40.1"), ext.get("40.1").matches("=5-40-\\d+_\\d{8}-\\d{6}.jpg"));
            assertEquals("=note.pdf", ext.get("50.1"));
            assertEquals("|PRODUCTS|-|P04|=5", ext.get("60.1"));
            assertEquals("|PRODUCTS|-|P04|-|a|-|1|-|1|=SN-77", ext.get("80.1"));
            assertEquals("||-|5-90|-|a|-|1|-|2|=1", ext.get("90.1"));
            assertTrue(ext.get("100.2"), ext.get("100.2").endsWith("=|CUSTOMERS|-|C004|"));
            List<String> files = new java.util.ArrayList<>();
            for (Map<String, String> r : Collect.rows("SELECT filepath FROM filetosend WHERE idq = 5 ORDER BY idd")) files.add(r.get("filepath"));
            assertEquals(4, files.size()); // drawing, photo, upload, PDF summary
            assertEquals(pdf, files.get(2));
        }
    }

    /** Lookup grid of dates with a search bar (1310): the dates shown are the answer, as for 131 (was empty). */
    @Test
    public void lookupGridDatesWithSearchStore() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Next check per product").type("txtSearch", "drill").click("btnSearch");
            String shown = Collect.shown(d, "itemValueDateTime");
            Collect.nextTo(d, "Tour report").menu("Save");
            assertTrue(shown, shown.matches("\\d\\d/\\d\\d/\\d{4}"));
            assertEquals(shown, Collect.answers(5).get(70));
        }
    }

    /**
     * Save writes one answers row a question, the extras scripts added (answersextra), one
     * answersgroups row with the counts, and the local PDF copy idq_yyyyMMdd_idgr_ts.pdf.
     */
    @Test
    public void saveWritesExtrasGroupAndLocalPdf() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillSiteVisit(d).menu("Save");
            Map<String, String> extra = Collect.rows("SELECT * FROM answersextra").get(0);
            assertEquals("1 80 notes checked on exit", extra.get("idq") + " " + extra.get("idd") + " " + extra.get("keyval") + " " + extra.get("val01"));
            Map<String, String> group = Collect.rows("SELECT * FROM answersgroups").get(0);
            assertEquals("{\"answerCount\":9,\"answerExtCount\":0,\"answerExtMediaCount\":0,\"answerExtraCount\":1,"
                    + "\"answerExtraMediaCount\":0}", group.get("custom1"));
            String day = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
            String[] pdf = new java.io.File(Collect.filesDir()).list((dir, n) -> n.matches("1_" + day + "_" + group.get("idgr") + "_\\d+\\.pdf"));
            assertEquals(1, pdf.length);
            assertTrue(java.nio.file.Files.readString(java.nio.file.Path.of(Collect.filesDir(), pdf[0]), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }

    /**
     * A date tapped in the picker: the question's "fieldValue" (what scripts read through
     * JSMDc.getCurrentFormExtraInfo) follows it as for time and date-time (the date one was thrown
     * away), and the answer is that date, dd/MM/yyyy.
     */
    @Test
    public void datePickedReachesScriptsAndAnswer() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.nextTo(d.type("txtInput", "North yard").menu("Next").click("Sunny"), "Visit date");
            d.stroke("android:month_view", 0.1f, 0.5f, 0.1f, 0.5f).stroke("android:month_view", 0.9f, 0.5f, 0.9f, 0.5f);
            SublimeDatePicker p = Views.allOfType(d.foreground().getWindow().getDecorView(), SublimeDatePicker.class).get(0);
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(p.getYear(), p.getMonth(), p.getDayOfMonth());
            Question q = AppDataCollection.getInstance().getCurrentQuestion();
            assertEquals(AppDateTime.convertDateToString(c.getTime(), 7), q.getExtraInfo().get("fieldValue"));
            Collect.nextTo(d, "Summary").menu("Save");
            assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(c.getTime()), Collect.answers(1).get(60));
        }
    }

    /** A macro after "Weather" (IFEQUAL Rainy, GOTO "Notes", no value source): Sunny answered, Next goes on to the next question. */
    @Test
    public void macroConditionNotMetGoesOn() throws Exception {
        try (Driver d = Collect.open(q -> q + "\nidq = 1\nidd = 25\nqorder = 25\ntipo = 50\n"
                + "condizione = IFEQUAL\ncondizionep1 = ||3\nazione = GOTO\nazionep1 = 80\n")) {
            d.type("txtInput", "North yard").menu("Next").click("Sunny").menu("Next");
            assertEquals("Equipment checked", Collect.question(d));
        }
    }

    /** A later sync sends the queued files too: each lands in the server's media folder, and the queue empties. */
    @Test
    public void syncSendsTheQueuedFiles() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillCustomerOrder(d).click("btnSign").stroke("freehandView", 0.1f, 0.5f, 0.9f, 0.6f).menu("Save");
            d.menu("Next").menu("Save").click("OK");
            String idgr = Collect.rows("SELECT idgr FROM filetosend").get(0).get("idgr");
            d.drawer("Synchronize");
            java.nio.file.Path sent = d.server().getDataDir().resolve("media/demo/2-" + idgr + "-40-1/2-40-" + idgr + "-sign.jpg");
            assertTrue(sent.toString(), java.nio.file.Files.size(sent) > 0);
            assertTrue(Collect.rows("SELECT * FROM filetosend").isEmpty());
        }
    }
}
