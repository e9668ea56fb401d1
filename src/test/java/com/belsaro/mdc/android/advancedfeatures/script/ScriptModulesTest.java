/*
 * Checks each script module through the app's own script engine. Most tests use run(), which opens
 * the test questionnaire with an enter script on question 10; the script calls a module and prints
 * what it got with JSMLog, and assertLogged looks for each expected line in the log. Tests that
 * need a user step build actions with ScriptEventsTest.actions and tap them with
 * ScriptJobsTest.action. Results are also checked outside the log: files written, app parameters,
 * broadcast intents, the server's data folder and Bluetooth writes.
 */
package com.belsaro.mdc.android.advancedfeatures.script;

import static com.belsaro.mdc.android.advancedfeatures.script.ScriptEngineTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;

import com.belsaro.android.lib.gui.widget.badge.BadgeView;
import com.belsaro.mdc.android.advancedfeatures.iot.IOTMdcBoard;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.RhinoWebViewShadow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belsaro.mdc.host.FreshAppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

/**
 * Each module's job, done by an enter script of the test questionnaire (question 10) that writes
 * what it got to the script log (JSMLog, shown in the Debug form).
 */
@RunWith(FreshAppRunner.class)
@Config(shadows = {RhinoWebViewShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScriptModulesTest {

    /** Opens the test questionnaire with this enter script on its first question. */
    static Driver run(String script) throws Exception {
        return new ScriptSession().enter(10, script).open();
    }

    // Checks that each line is a substring of the log, which is read once; the failure message
    // carries the whole log. The order of lines is not checked.
    static void assertLogged(String... lines) {
        String log = log();
        for (String l : lines) assertTrue("'" + l + "' in the script log:\n" + log, log.contains(l));
    }

    @Test
    public void lookupRecordsSearchInsertDelete() throws Exception {
        // Searches CUSTOMERS for Torino, then inserts C007 with the same town so a second search
        // finds two. It then deletes C002 and prints the record count and the position of Marino
        // in C007's record.
        try (Driver d = run("var hits = JSON.parse(JSMTg.searchSimple('CUSTOMERS', 2, 'Torino'));\n"
                + "JSMLog.println('found ' + hits.length + ' ' + hits[0].key + ' ' + hits[0].val01);\n"
                + "JSMTg.insertOrReplace(JSON.stringify({tabname: 'CUSTOMERS', key: 'C007', val01: 'Marino Paints', val02: 'Torino'}));\n"
                + "JSMLog.println('inserted ' + JSON.parse(JSMTg.searchSimple('CUSTOMERS', 2, 'Torino')).length);\n"
                + "JSMTg.deleteRecord('CUSTOMERS', 'C002');\n"
                + "JSMLog.println('deleted ' + JSMTg.getRecordCountSimple('CUSTOMERS') + ' ' + JSMTg.getTgRecord('CUSTOMERS', 'C007').indexOf('Marino'));")) {
            assertLogged("found 1 C002 Bianchi Garden Centre", "inserted 2", "deleted 6 ");
            // "deleted 6 " only proves the count; this line proves C007 still holds Marino, since
            // indexOf would print -1 otherwise.
            assertFalse(log().contains("deleted 6 -1"));
        }
    }

    /** A batch counts its records; one that fails is rolled back whole; bad JSON is reported (its stack trace may empty the log). */
    @Test
    public void lookupRecordBatches() throws Exception {
        // The second record of the first batch has no tabname, yet the batch is expected to count
        // 2. The second batch ends in null and reports -1, and S3 from it is not found afterwards,
        // so none of it stays. Truncated JSON gives -1 from both calls.
        try (Driver d = run("var batch = JSMTg.massiveInsertOrReplace(JSON.stringify([{tabname: 'SUPPLIERS', key: 'S1', val01: 'Lupo'}, {key: 'S2', val01: 'Orsa'}]), 'SUPPLIERS');\n"
                + "var broken = JSMTg.massiveInsertOrReplace(JSON.stringify([{tabname: 'SUPPLIERS', key: 'S3', val01: 'Volpe'}, null]));\n"
                + "var malformed = JSMTg.massiveInsertOrReplace('[{') + ' ' + JSMTg.insertOrReplace('{');\n"
                + "JSMLog.println('batch ' + batch + ' broken ' + broken + ' ' + JSMTg.getTgRecord('SUPPLIERS', 'S3').indexOf('Volpe') + ' malformed ' + malformed);")) {
            assertLogged("batch 2 broken -1 -1 malformed -1 -1");
        }
    }

    @Test
    public void cacheConfigAndSystem() throws Exception {
        // A fresh temporary folder keeps the two file paths apart from other runs; the paths go
        // into the script as string literals.
        Path dir = Files.createTempDirectory("jsm");
        String a = dir.resolve("a.txt").toString(), b = dir.resolve("b.txt").toString();
        try (Driver d = run("JSMCache.setGlobalValue('g', 'one');\nJSMCache.setValue('l', 'two');\n"
                + "JSMLog.println('cache ' + JSMCache.getGlobalValue('g') + ' ' + JSMCache.getValue('l') + ' [' + JSMCache.getValue('none') + ']');\n"
                + "JSMConfig.setLoginType(1);\nJSMConfig.setSyncType(2);\n"
                + "JSMLog.println('user ' + JSON.parse(JSMConfig.getLoggedUser()).userName);\n"
                + "JSMLog.println('system ' + JSMSystem.getPlatform() + ' ' + JSMSystem.writeTextFile('" + a + "', 'hello')"
                + " + ' ' + JSMSystem.copyFile('" + a + "', '" + b + "'));")) {
            // A missing key reads as empty between the brackets. writeTextFile and copyFile both
            // print true, and the copy's content and the two config values are also checked
            // outside the log.
            assertLogged("cache one two []", "user demo", "system ANDROID true true");
            assertEquals("hello", Files.readString(Path.of(b)));
            assertEquals(1, AppParams.getInstance().getIntValue("logintype"));
            assertEquals(2, AppParams.getInstance().getIntValue("synctype"));
        }
    }

    @Test
    public void utilServerFunctionHttpAndFiles() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the port is read back
        // below to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ping", ex -> {
            // The handler answers 200 with "pong " followed by the request body, so the logged
            // text proves the body was sent.
            byte[] body = ("pong " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ping";
        // NO_WRAP keeps the Base64 text on one line, because it is pasted into a single-quoted JS
        // string.
        String data = Base64.encodeToString("file data".getBytes(), Base64.NO_WRAP);
        // callFunction goes to the Driver's server, and httpRequest posts hi as text/plain with a
        // 3000 timeout. saveFile is checked in the log and sendBroadcast in the list of broadcast
        // intents.
        try (Driver d = run("var f = JSON.parse(JSMUtil.callFunction('customer', JSON.stringify({code: 'C001'})));\n"
                + "JSMLog.println('function ' + f.responseCode + ' ' + JSON.parse(f.responseData).note);\n"
                + "var h = JSON.parse(JSMUtil.httpRequest('POST', '" + url + "', '', 'hi', '', '', 'text/plain', 3000));\n"
                + "JSMLog.println('http ' + h.httpResponseCode + ' ' + h.responseData);\n"
                + "JSMLog.println('file ' + JSMUtil.saveFile('util.txt', '" + data + "'));\n"
                + "JSMUtil.sendBroadcast(JSON.stringify({intentName: 'com.example.COUNT', intentExtras: {count: 3, ratio: 0.5}}));\n")) {
            assertLogged("function 200 Customer C001 looked up by demo", "http 200 pong hi", "file /util.txt");
            // a whole number goes as an int extra
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> "com.example.COUNT".equals(i.getAction())).findFirst().orElseThrow();
            assertEquals(3, sent.getIntExtra("count", -1));
            assertEquals(0.5, sent.getDoubleExtra("ratio", 0), 0);
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    public void utilStartsASync() throws Exception {
        // Syncs are counted before and after tapping the action, so syncs made while opening the
        // session do not affect the result.
        try (Driver d = ScriptEventsTest.actions("Sync", "JSMUtil.startSync();").open()) {
            int before = syncs(d);
            ScriptJobsTest.action(d, "Sync");
            assertEquals(before + 1, syncs(d));
        }
    }

    static int syncs(Driver d) throws Exception {
        // Counts occurrences of CMD_SYNCDATA in the server log. The limit -1 keeps trailing empty
        // parts, so "x CMD_SYNCDATA" splits into 2 parts and counts 1, and a log without the word
        // counts 0.
        return Files.readString(d.server().getDataDir().resolve("server.log")).split("CMD_SYNCDATA", -1).length - 1;
    }

    @Test
    public void securityEncryptsForTheKeyOwner() throws Exception {
        // A fresh 1024-bit RSA pair. Both keys go into the script as Base64 of their encoded
        // forms, NO_WRAP so each stays on one line.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        String pub = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
        String priv = Base64.encodeToString(kp.getPrivate().getEncoded(), Base64.NO_WRAP);
        try (Driver d = run("var secret = JSMSecurity.getBase64EncryptedString_RSA1024('the code is 42', '" + pub + "');\n"
                + "JSMLog.println('secret ' + (secret.indexOf('the code is 42') < 0));\n"
                + "JSMLog.println('plain ' + JSMSecurity.getDecryptedStringFromBase64_RSA(secret, '" + priv + "'));")) {
            // "secret true" means the ciphertext does not contain the plain text; "plain" proves
            // the private key decrypts it.
            assertLogged("secret true", "plain the code is 42");
        }
    }

    @Test
    public void externalDbCreatesWritesAndReads() throws Exception {
        // The database file lives in a new temporary folder, so the create-table step always
        // starts without an existing file.
        String path = Files.createTempDirectory("jsm").resolve("visits.db").toString();
        try (Driver d = run("var db = JSMExternalDb.getDbDefinition('" + path + "', false, true);\n"
                + "JSMExternalDb.execSQL(db, 'CREATE TABLE visit (name TEXT, n INTEGER)');\n"
                + "JSMExternalDb.execSQL(db, \"INSERT INTO visit VALUES ('Ann', 2)\");\n"
                + "var rows = JSON.parse(JSMExternalDb.select(db, 'SELECT * FROM visit'));\n"
                + "JSMLog.println('rows ' + rows.length + ' ' + rows[0].name + ' ' + rows[0].n);")) {
            assertLogged("rows 1 Ann 2");
        }
    }

    @Test
    public void uiWaitingDialogBadgeAndSingleForm() throws Exception {
        // Wait shows a waiting dialog, Count inserts a VISITS record and sets the badge, and Form
        // shows question 30 as a dialog with two buttons. Question 30 is marked |SNGL|, question
        // 40 lists the VISITS table, and a tabgendef record defines that table.
        ScriptSession s = ScriptEventsTest.actions(
                "Wait", "JSMUi.showWaitingDialog(true, 'Loading visitors');",
                "Count", "JSMTg.insertOrReplace(JSON.stringify({tabname: 'VISITS', key: 'V1', val01: 'Ann'}));\n"
                        + "JSMUi.updateBadgeCounter(9);",
                "Form", "JSMUi.showSingleFormAsDialog(30, 'Keep', 'Drop');")
                .script(10, 101, 9, "JSMUi.hideWaitingDialog();")
                .script(10, 19, 0, "JSMUi.showToast('single form ' + singleFormIdd + ' ' + buttonClick);")
                .question("idd = 30\nqorder = 30\ntipo = 3\ndescrizione = Extra note\ncondizione = |SNGL|")
                .question("idd = 40\nqorder = 40\ntipo = 126\ndescrizione = Visits\ncondizionep1 = VISITS")
                .records("tabgendef", "tabname = VISITS\ntabdesc = Visits\nidxvalkey = 0\ndescval01 = Name\nflag3 = 1");
        try (Driver d = s.open()) {
            ScriptJobsTest.action(d, "Wait");
            assertTrue(d.report(), d.shownTexts().stream().anyMatch(t -> "Loading visitors".equals(t.rawText)));
            // The hide script is action 9, which has no menu entry, so the test runs it through
            // the engine and discards the callback list.
            AppDataCollectionScript.getInstance().actionQuestion(10, 9, ScriptEngineTest.record(new ArrayList<>(), "hide"));
            d.settle();
            assertEquals(d.report(), null, d.lastDialog());

            ScriptJobsTest.action(d, "Count");
            // The badge is expected to read 1, the one VISITS record the action inserted.
            assertTrue(d.report(), d.shownTexts().stream().anyMatch(t -> t.view instanceof BadgeView && "1".equals(t.rawText)));

            ScriptJobsTest.action(d, "Form");
            // The question's text must be shown in a dialog window, not on the main form.
            assertTrue(d.report(), d.shownTexts().stream().anyMatch(t -> "Extra note".equals(t.rawText) && t.window.equals("dialog")));
            d.click("Keep");
            // Keep reports button 1 together with the single form's question 30.
            assertEquals("single form 30 1", d.lastToast());
        }
    }

    @Test
    public void uiNextAndPrev() throws Exception {
        // Question 10's Forward action calls next, and question 20 gets its own Backward action
        // calling prev, so each step is taken from the question the user is on.
        ScriptSession s = ScriptEventsTest.actions("Forward", "JSMUi.next();")
                .records("questionsactions", "idq = 9\nidd = 20\nida = 1\naction = SCRIPT\ndescrizione = Backward")
                .script(20, 101, 1, "JSMUi.prev();");
        try (Driver d = s.open()) {
            ScriptJobsTest.action(d, "Forward");
            assertEquals(d.report(), "Second", ScriptSession.question(d));
            ScriptJobsTest.action(d, "Backward");
            assertEquals(d.report(), "First", ScriptSession.question(d));
        }
    }

    @Test
    public void intentBroadcastAndItsAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName peer = new ComponentName("com.example.peer", "com.example.peer.AskReceiver");
        // The peer package, its receiver and a filter for ASK are registered so the package
        // manager can resolve the broadcast to that component.
        pm.installPackage(new PackageInfo() {{ packageName = peer.getPackageName(); }});
        pm.addReceiverIfNotPresent(peer);
        pm.addIntentFilterForReceiver(peer, new IntentFilter("com.example.ASK"));
        ScriptSession s = ScriptEventsTest.actions("Ask", "JSMLog.println('sent ' + JSMIntent.sendBroadcast('com.example.ASK', "
                        + "JSON.stringify([{name: 'visitor', value: 'Ann'}]), 'com.example.ANSWER', 7, 5000));")
                .script(0, 6, 0, "JSMLog.println('answer ' + filterAction + ' ' + idRef + ' ' + reachedTimeout + ' '"
                        + " + JSON.parse(jsonListOfJSIntentExtra)[0].value);");
        try (Driver d = s.open()) {
            ScriptJobsTest.action(d, "Ask");
            Intent sent = shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "com.example.ASK".equals(i.getAction())).findFirst().orElseThrow();
            assertEquals(peer, sent.getComponent());
            assertEquals("Ann", sent.getStringExtra("visitor"));
            // The answer is broadcast as the peer would send it, with the action the script waits
            // for and one extra.
            app.sendBroadcast(new Intent("com.example.ANSWER").putExtra("badge", "B-17"));
            d.settle();
            // sendBroadcast prints 0. The answer callback gets the filter action, reference 7, no
            // timeout and the answer's extra.
            assertLogged("sent 0", "answer com.example.ANSWER 7 false B-17");
        }
    }

    @Test
    public void locationAnswersTheScriptsCallback() throws Exception {
        ScriptSession s = ScriptEventsTest.actions("Where", "JSMLocation.getLocation(3, -1, 10);")
                .script(10, 16, 0, "JSMLog.println('location ' + idRef + ' ' + isTimeout + ' ' + lat + ' ' + lng);");
        try (Driver d = s.open()) {
            ShadowLocationManager lm = shadowOf((LocationManager) d.foreground().getSystemService(Context.LOCATION_SERVICE));
            // The GPS provider is enabled before the call so the request can be made on it; the
            // fix is fed afterwards.
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ScriptJobsTest.action(d, "Where");
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.07);
            here.setLongitude(7.68);
            here.setAccuracy(5);
            here.setTime(System.currentTimeMillis());
            lm.simulateLocation(here);
            d.settle();
            // The callback gets reference 3, no timeout and the coordinates that were fed.
            assertLogged("location 3 false 45.07 7.68");
        }
    }

    @Test
    public void iotMessageReachesTheBoardsInbox() throws Exception {
        try (Driver d = run("JSMLog.println('iot ' + JSMIoT.sendMessage(JSON.stringify({destinationClientId: 'board-7', "
                + "command: 'PULSE', pin: 'R1', value: '1', interval: 500})) + ' ' + JSMIoT.isBluetoothAvailable());\n"
                + "JSMBeacon.startScanning();\nJSMLog.println('beacons ' + JSMBeacon.getCurrentBeaconsList());")) {
            // Both calls print true: the message was sent and Bluetooth is reported available.
            assertLogged("iot true true");
            // Messages for a board land in a folder named after its client id under the server's
            // data; the first file in it is read.
            Path inbox = d.server().getDataDir().resolve("iot").resolve("board-7");
            String message = Files.readString(Files.list(inbox).findFirst().orElseThrow());
            assertTrue(message, message.contains("\"command\":\"PULSE\"") && message.contains("\"interval\":500"));
        }
    }

    @Test
    public void summaryPdfFieldsFillTheTemplate() throws Exception {
        // the summary's PDF template, served by the stand-in: one text field "visitor"
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Builds a one-page PDF in memory, with a text field named visitor at the given rectangle.
        Document doc = new Document();
        PdfWriter w = PdfWriter.getInstance(doc, pdf);
        doc.open();
        doc.add(new Paragraph("Visit"));
        w.addAnnotation(new TextField(w, new Rectangle(100, 700, 300, 720), "visitor").getTextField());
        doc.close();
        // Question 30 uses visit.pdf from the served resources. Its script sets the visitor field
        // to Ann, and an action on the same question shares the content.
        ScriptSession s = new ScriptSession().resource("visit.pdf", pdf.toByteArray())
                .question("idd = 30\nqorder = 5\ntipo = 48\ndescrizione = Visit sheet\ncondizione = |PDF:visit.pdf|")
                .script(30, 12, 0, "JSMSummaryPdf.setField('visitor', 'Ann', 1);")
                .records("questionsactions", "idq = 9\nidd = 30\nida = 1\naction = SCRIPT\ndescrizione = Share")
                .script(30, 101, 1, "JSMUtil.shareContent();");
        try (Driver d = s.open()) {
            // Exactly one filled copy, ending in _summary.pdf, is expected in the app's files
            // folder.
            File[] filled = d.foreground().getFilesDir().listFiles((dir, name) -> name.endsWith("_summary.pdf"));
            assertEquals(d.report(), 1, filled.length);
            // the value is flattened into the page: the field is gone, its text stays
            String page = PdfTextExtractor.getTextFromPage(new PdfReader(filled[0].getAbsolutePath()), 1);
            assertTrue(page, page.contains("Ann"));
            d.report();
            ScriptJobsTest.action(d, "Share");
            // The report lists intents started outside the app, so a SEND intent in it proves the
            // content was shared.
            String shared = d.report();
            assertTrue(shared, shared.contains("started outside the app") && shared.contains("android.intent.action.SEND"));
        }
    }

    @Test
    public void iotPulseReachesTheBoardOverBluetooth() throws Exception {
        String address = "AA:BB:CC:DD:EE:01";
        // a long timeout (60 s): under Robolectric the waiting dialog's spinner pushes the simulated
        // clock on by itself within a step (each frame it asks for advances it), so 5 s pass at once
        ScriptSession s = ScriptEventsTest.actions("Open", "JSMIoT.mdcBoardPulseCommand(2, 300, 0, '" + address
                + "', 60, 2, 'Door open', 'Too far', 'No board', 'Timed out');");
        try (Driver d = s.open()) {
            // the board stand-in: a BLE device with the UART service, as Robolectric's Bluetooth has it
            BluetoothAdapter adapter = ((BluetoothManager) d.foreground().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Bluetooth is switched on before the action so the app's scan can start.
            shadowOf(adapter).setEnabled(true);
            ScriptJobsTest.action(d, "Open");
            BluetoothDevice board = adapter.getRemoteDevice(address);
            // Each registered scan callback gets one result for the board, with signal -40 and no
            // scan record.
            for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(board, null, -40, 0));
            }
            // The app is expected to have opened a GATT connection to the board; the first one is
            // used.
            BluetoothGatt gatt = shadowOf(board).getBluetoothGatts().get(0);
            BluetoothGattService uart = new BluetoothGattService(IOTMdcBoard.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(new BluetoothGattCharacteristic(IOTMdcBoard.UART_RX_CHAR_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // The board offers the UART service with a writable RX characteristic and then reports
            // itself connected, so the app can discover the service and write to it.
            shadowOf(gatt).addDiscoverableService(uart);
            shadowOf(gatt).notifyConnection(address);
            d.settle();
            // The pulse is written as ASCII text: the command, then the first two arguments 2 and
            // 300, ended by a newline. The toast is the success text passed to the call.
            assertEquals("PULSE,2,300\n", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));
            assertEquals(d.report(), "Door open", d.lastToast());
        }
    }
}
