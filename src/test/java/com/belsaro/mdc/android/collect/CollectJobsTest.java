/*
 * Exercises questionnaire features end to end against the local sync server: plain answers,
 * drafts, history, abort, lookups, signature, photos, drawings, grids, file choice, planner
 * events, HTML and PDF summaries, sorting, record detail and the map picker. Each test gets a
 * Driver from Collect (synced and logged in, or on the dashboard home) inside try-with-resources,
 * so the driver is closed even when an assertion fails. Screens are driven by id names, texts and
 * menu items. Results are read back from the shown views, the dialog in front, the app's database,
 * the server's uploads or the server's data folder. One test also swaps the JVM's default
 * ProxySelector to record every URI the app opens.
 */
package com.belsaro.mdc.android.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.belsaro.mdc.host.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Filling a questionnaire served by the sync stand-in, through the host driver. */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectJobsTest {

    /**
     * ... and no analytics (Google, Facebook) leaves the phone: every connection opened goes to the sync
     * server or the activation address (App.onCreate's usage-data report, refused by its stand-in).
     */
    @Test
    public void openAnswerSaveThenSyncSendsTheAnswers() throws Exception {
        // A copy-on-write list is used because select may run on threads other than the test's
        // while the assertion reads the list at the end.
        List<URI> opened = new CopyOnWriteArrayList<>();
        ProxySelector phone = ProxySelector.getDefault(); // consulted for each URL and socket the JVM opens
        // The wrapper only records each URI and then delegates to the saved selector, so the
        // routing itself is unchanged.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { opened.add(uri); return phone.select(uri); }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { phone.connectFailed(uri, sa, e); }
        });
        try (Driver d = Collect.open()) {
            assertEquals("Site name", Collect.question(d));
            Collect.fillSiteVisit(d).menu("Save");
            assertEquals("Data collection completed.", Collect.dialog(d));
            // Saving stores 9 answer rows for questionnaire 1's latest group.
            assertEquals(9, Collect.answers(1).size());
            // Synchronize comes after the save so that the stored answers are sent. The newest
            // upload is the one checked.
            d.click("OK").drawer("Synchronize");
            List<String> up = Collect.uploads(d);
            String last = up.get(up.size() - 1);
            // The upload text must carry the answers header with the count 9 and the typed "North
            // yard" between "|?|" separators.
            assertTrue(last, last.contains("TH=answers|?|9") && last.contains("|?|10|?|North yard|?|"));
            // After the sync the local answers table must be empty.
            assertTrue(Collect.rows("SELECT * FROM answers").isEmpty());
            assertTrue(opened.toString(), !opened.isEmpty() && opened.stream().allMatch(u -> u.getHost().matches("127\\.0\\.0\\.1|activationsmart\\.example")));
        } finally {
            // Restoring in finally keeps the recording selector from staying on for the rest of
            // the JVM.
            ProxySelector.setDefault(phone);
        }
    }

    @Test
    public void saveDraftListDraftsAndResumeOne() throws Exception {
        try (Driver d = Collect.openDashboard()) {
            d.click("Site visit").type("txtInput", "Draft yard").menu("Next").click("Cloudy");
            // The draft's name is typed into the prompt dialog's android:input field.
            d.menu("Save draft").type("android:input", "first").click("OK");
            assertEquals("FrmDataCollectionChoice", d.foreground().getClass().getSimpleName());
            // The name given in the prompt is stored as the draft's descrizione.
            assertEquals("first", Collect.rows("SELECT descrizione FROM questionnairesdrafts").get(0).get("descrizione"));
            d.click("btnCard").menu("Show drafts").click("first").click("OK");
            // The draft resumes on the question it was saved from, with its choice still checked.
            assertEquals("Weather", Collect.question(d));
            assertTrue(Collect.checked(d, "Cloudy"));
            // Back goes to the first question, which still shows the text typed before the draft
            // was saved.
            d.back();
            assertEquals("Draft yard", Collect.shown(d, "txtInput"));
        }
    }

    /** A saved record's local PDF copy, found in the tile's history calendar on its day, opens in the PDF view. */
    @Test
    public void historyOpensTheSavedRecordsCopy() throws Exception {
        try (Driver d = Collect.openDashboard()) {
            Collect.fillSiteVisit(d.click("Site visit")).menu("Save").click("OK");
            // The stroke's start and end points are the same, so the gesture does not move across
            // the calendar.
            d.click("btnCard").menu("Show history").stroke("localcopiescalendar", 0.5f, 0.14f, 0.5f, 0.14f); // the day's one copy, on top
            assertEquals("FrmPdfView", d.foreground().getClass().getSimpleName());
        }
    }

    @Test
    public void previousFromTheToolbarShowsTheFirstQuestionAgain() throws Exception {
        try (Driver d = Collect.open()) {
            // Previous right after Next must return to the first question and keep the typed
            // value.
            d.type("txtInput", "North yard").menu("Next").menu("Previous");
            assertEquals("Site name", Collect.question(d));
            assertEquals("North yard", Collect.shown(d, "txtInput"));
        }
    }

    @Test
    public void abortAsksThenDropsTheAnswers() throws Exception {
        try (Driver d = Collect.openDashboard()) {
            // Back twice from the second question leads to the abort question asked here.
            d.click("Site visit").type("txtInput", "Aborted yard").menu("Next").click("Rainy").back().back();
            assertEquals("Do you want to abort Site visit? Unsaved data will be lost.", Collect.dialog(d));
            d.click("Yes");
            assertEquals("FrmDataCollectionChoice", d.foreground().getClass().getSimpleName());
            // Answering Yes leaves no answer rows behind.
            assertTrue(Collect.rows("SELECT * FROM answers").isEmpty());
            d.click("Site visit");
            // Restarting the questionnaire shows an empty input, so the aborted text was not
            // carried over.
            assertEquals("", Collect.shown(d, "txtInput"));
        }
    }

    @Test
    public void lookupsWithAndWithoutSearch() throws Exception {
        try (Driver d = Collect.open()) {
            d.drawer("Customer order").type("txtSearch", "Neri").click("btnSearch");
            // The search narrows the customer lookup to the one matching record.
            assertEquals(List.of("Neri Electrics"), Collect.texts(d, "itemValue"));
            d.click("Neri Electrics").menu("Next");
            assertEquals("Product", Collect.question(d));
            // The product lookup has no search typed, so all five products are listed.
            assertEquals(5, Collect.texts(d, "itemValue").size());
            d.click("Safety helmet").menu("Next");
            assertEquals("Quantity", Collect.question(d));
        }
    }

    @Test
    public void signatureDrawnThenSaved() throws Exception {
        try (Driver d = Collect.open()) {
            // fillCustomerOrder stops on the signature question, where btnSign opens the capture
            // screen.
            Collect.fillCustomerOrder(d).click("btnSign");
            assertEquals("FrmDrawAndSignatureCapture", d.foreground().getClass().getSimpleName());
            d.stroke("freehandView", 0.1f, 0.5f, 0.5f, 0.3f, 0.9f, 0.6f).menu("Save");
            assertEquals("Customer signature", Collect.question(d));
            d.menu("Next").menu("Save");
            assertEquals("Data collection completed.", Collect.dialog(d));
            // The signature's answer, idd 40 of questionnaire 2, must be the literal marker
            // "[[#ext#]]".
            assertTrue(Collect.answers(2).get(40).equals("[[#ext#]]"));
        }
    }

    @Test
    public void photoFromTheCamera() throws Exception {
        try (Driver d = Collect.open()) {
            d.drawer("Incident report").click("Medium").menu("Next").menu("Next");
            assertEquals("Photos", Collect.question(d));
            // pick is called before the click so that the picture is in place when the button asks
            // for one.
            d.pick(Collect.picture("site.jpg")).click("btnTakeOrPickPhoto");
            assertEquals("Edit photo", Collect.shown(d, "btnEditPhoto"));
            d.menu("Next").type("txtInput", "Ladder fell over").menu("Next").menu("Save");
            // The photo is expected as exactly one row in filetosend for questionnaire 3, question
            // 30.
            assertEquals(1, Collect.rows("SELECT * FROM filetosend WHERE idq = 3 AND idd = 30").size());
        }
    }

    @Test
    public void messageThenGrid() throws Exception {
        try (Driver d = Collect.open()) {
            d.drawer("Panel tour");
            assertEquals("Read the safety notes before you start.", Collect.shown(d, "txtMessage"));
            d.menu("Next");
            assertEquals(List.of("Boxes", "Pallets"), Collect.texts(d, "itemDesc"));
            // The #n suffix picks the n-th view with that id name; here it is the first row's
            // value and the second row's increment button.
            d.type("itemValue#1", "4").click("btnInc#2").menu("Next");
            assertEquals("Sketch of the area", Collect.question(d));
        }
    }

    @Test
    public void drawingSaved() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Sketch of the area").click("btnDraw");
            // The drawing screen is recognised by its title.
            assertEquals("Drawing", d.foreground().getTitle().toString());
            d.stroke("freehandView", 0.2f, 0.2f, 0.8f, 0.8f).menu("Save");
            assertEquals("Sketch of the area", Collect.question(d));
            // After the save, a preview view must appear on the question page.
            assertTrue(d.shownTexts().stream().anyMatch(s -> s.id.equals("imgDrawPreview")));
        }
    }

    @Test
    public void photoFromTheGallery() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Photos from the gallery").pick(Collect.picture("shelf.jpg")).click("btnTakeOrPickPhoto");
            // With a picture arranged, the photo button first asks where the picture should come
            // from.
            assertEquals("Add a picture", Driver.dialogTitle(d.lastDialog()));
            d.click("Pick an image from the gallery");
            assertEquals("Add photo", Collect.shown(d, "btnAddPhoto"));
        }
    }

    @Test
    public void fileUploadFromTheDownloadFolder() throws Exception {
        try (Driver d = Collect.open()) {
            String pdf = Collect.downloadedPdf("note.pdf");
            Collect.tourTo(d, "Delivery note").click("btnChooseFile");
            assertEquals("Choose a file", Driver.dialogTitle(d.lastDialog()));
            d.click("note.pdf");
            // The chosen file is shown with its full path on the line after "Selected file:".
            assertEquals("Selected file:\n" + pdf, Collect.shown(d, "txtChooseFile"));
        }
    }

    @Test
    public void lookupGridOfQuantities() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Quantity per product");
            assertEquals(5, Collect.texts(d, "itemDesc").size());
            // The second row's quantity is typed and the fourth row's increment is pressed before
            // moving on.
            d.type("itemValue#2", "5").click("btnInc#4").menu("Next");
            assertEquals("Next check per product", Collect.question(d));
            d.type("txtSearch", "drill").click("btnSearch");
            // The search "drill" narrows the following grid to one product.
            assertEquals(List.of("Cordless drill"), Collect.texts(d, "itemDesc"));
        }
    }

    @Test
    public void acquisitionFormThenFreeForm() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Serial numbers");
            assertEquals(10, Collect.texts(d, "acqTxt").size()); // Serial and Count for each of 5 products
            // Ten fields give two per product, so #3 and #4 are the second product's serial and
            // count when counting from 1.
            d.type("acqTxt#3", "SN-77").type("acqTxt#4", "2").menu("Next");
            assertEquals("Extra item", Collect.question(d));
            d.type("acqTxt#1", "Spare hose").type("acqTxt#2", "1").menu("Next");
            assertEquals("Next visit", Collect.question(d));
        }
    }

    @Test
    public void plannerEventCreated() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Next visit").click("+");
            assertEquals("New event", Driver.dialogTitle(d.lastDialog()));
            d.type("Title", "Visit Neri").click("—").click("Neri Electrics").click("OK");
            // The new event must be stored in calendarevents under the typed title.
            assertEquals("Visit Neri", Collect.rows("SELECT title FROM calendarevents").get(0).get("title"));
        }
    }

    @Test
    public void htmlSummaryShowsTheAnswers() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.fillSiteVisit(d);
            assertEquals("Summary", Collect.question(d));
            // The summary is rendered in a WebView. Its page URL comes from the shadow, and
            // Uri.getPath turns it into a file path whose HTML is then read.
            android.webkit.WebView web = Views.allOfType(d.foreground().getWindow().getDecorView(), android.webkit.WebView.class).get(0);
            String url = RhinoWebViewShadow.getPageUrl(web);
            String html = java.nio.file.Files.readString(java.nio.file.Path.of(android.net.Uri.parse(url).getPath()));
            for (String v : new String[] {"Site name", "North yard", "Sunny", "Helmet", "Gloves", "12", "21.5", "All fine"}) {
                assertTrue(v, html.contains(v));
            }
        }
    }

    /** (The list opened empty and the result's cast threw: both sides cast the Vector to ArrayList.) */
    @Test
    public void lookupDragSort() throws Exception {
        try (Driver d = Collect.open()) {
            d.drawer("Customer order").type("txtSearch", "Neri").click("btnSearch").click("Neri Electrics").menu("Next").menu("Sort");
            assertEquals("Sort products", d.foreground().getTitle().toString());
            assertEquals(5, Collect.texts(d, "itemValue").size());
            // The drag starts mid-row and ends well below it. In the expected order the first row
            // moves last: Aluminium, Cordless, Measuring, Safety, Work becomes Cordless,
            // Measuring, Safety, Work, Aluminium.
            d.drag("itemLayout#1", 0.5f, 0.5f, 0.5f, 4.2f).menu("Confirm").click("OK");
            assertEquals("Product", Collect.question(d));
            assertEquals(List.of("Cordless drill", "Measuring tape 5 m", "Safety helmet", "Work gloves (pair)", "Aluminium ladder 3 m"),
                    Collect.texts(d, "itemValue"));
            // The row moved to place 5 must be stored with the record key P04.
            assertEquals("P04", Collect.rows("SELECT ls_reckey FROM tabgen_local_sortorder WHERE ls_sortorder = 5").get(0).get("ls_reckey"));
        }
    }

    @Test
    public void recordDetailWithItsActions() throws Exception {
        try (Driver d = Collect.open()) {
            d.drawer("Customer order").type("txtSearch", "Neri").click("btnSearch").report();
            // The stroke starts and ends at the centre of llItemButtons without moving; per the
            // trailing note, that is the row's detail button.
            d.stroke("llItemButtons", 0.5f, 0.5f, 0.5f, 0.5f); // the row's detail button
            assertEquals("FrmRecordDetail", d.foreground().getClass().getSimpleName());
            assertEquals(List.of("Neri Electrics", "Firenze", "+39 055 555 0404"), Collect.texts(d, "itemValue"));
            String phone = d.click("itemButtonHiperlink#2").report();
            // The phone link must start a DIAL intent with a tel: address, as the report's text
            // shows.
            assertTrue(phone, phone.contains("act=android.intent.action.DIAL dat=tel:"));
            String map = d.click("itemButtonHiperlink#1").report();
            // The address link must start a VIEW intent with a geo: address.
            assertTrue(map, map.contains("act=android.intent.action.VIEW dat=geo:"));
            d.back();
            // Back leaves the detail screen and returns to the customer question.
            assertEquals("Customer", Collect.question(d));
        }
    }

    @Test
    public void pdfSummaryFilledFromTheServersTemplate() throws Exception {
        try (Driver d = Collect.open()) {
            Collect.tourTo(d, "Stock counted").type("itemValue#1", "4").type("itemValue#2", "2");
            Collect.nextTo(d, "Tour report");
            // The page indicator "1/1" means the filled template has a single page.
            assertEquals("1/1", Collect.shown(d, "txtPage"));
            // The server log must show that the PDF template was fetched from the server.
            assertTrue(java.nio.file.Files.readString(d.server().getDataDir().resolve("server.log")).contains("GET /mdc/resources/tour-report.pdf"));
            d.menu("Save");
            String pdf = Collect.rows("SELECT filepath FROM filetosend WHERE idq = 5 AND idd = 120").get(0).get("filepath");
            String text = com.itextpdf.text.pdf.parser.PdfTextExtractor.getTextFromPage(new com.itextpdf.text.pdf.PdfReader(pdf), 1);
            // The extracted first-page text must name the questionnaire and carry the typed counts
            // 4 and 2 in the form the template writes them.
            assertTrue(text, text.contains("Panel tour") && text.contains("4-1{4}|2{2}"));
        }
    }

    @Test
    public void mapPickerOnTheMapsStandIn() throws Exception {
        try (Driver d = Collect.open()) {
            android.location.LocationManager lm = (android.location.LocationManager) d.foreground().getSystemService(android.content.Context.LOCATION_SERVICE);
            // Location and the network provider are both switched on before the picker opens.
            org.robolectric.Shadows.shadowOf(lm).setLocationEnabled(true); // the phone's location is on
            org.robolectric.Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
            Collect.tourTo(d, "Delivery address").click("btnTakeMapsAddress");
            assertEquals("FrmMaps", d.foreground().getClass().getSimpleName());
            d.type("txtSearch", "Neri").click("btnSearch").click("Via de' Neri 12, 50122 Firenze FI"); // the marker's info window
            assertEquals("Via de' Neri 12, 50122 Firenze FI", Collect.shown(d, "txtInput"));
            d.menu("Next").menu("Save");
            // The picked address is saved as answer idd 115 of questionnaire 5.
            assertEquals("Via de' Neri 12, 50122 Firenze FI", Collect.answers(5).get(115));
        }
    }
}
