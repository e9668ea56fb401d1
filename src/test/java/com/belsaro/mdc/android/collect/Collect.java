package com.belsaro.mdc.android.collect;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.support.v4.content.FileProvider;

import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppGlobalConstant;
import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.Views;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Test helper: the app behind activation, synced and logged in; the app DB read back. */
final class Collect {
    private Collect() {
    }

    /** Behind activation, intro skipped, synced from the stand-in, logged in as demo: FrmMdcApp on "Site name". */
    static Driver open() throws IOException {
        return open(UnaryOperator.identity());
    }

    /** As {@link #open()} with the server's questions table changed by edit before the sync. */
    static Driver open(UnaryOperator<String> edit) throws IOException {
        Driver d = newDriver();
        String url = d.startServers();
        Path questions = d.server().getDataDir().resolve("tables/questions.txt");
        Files.writeString(questions, edit.apply(Files.readString(questions)));
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize").rotate();
        d.type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
        return d;
    }

    /**
     * As {@link #open()} with the server's setting guicustomenableappbar = 0 (dashboard home): the
     * sync brings it, the app asks to restart, the user starts it again and logs in; on
     * FrmDataCollectionChoice (questionnaire tiles).
     */
    static Driver openDashboard() throws IOException {
        Driver d = newDriver();
        String url = d.startServers();
        Files.writeString(d.server().getDataDir().resolve("settings.txt"), "guicustomenableappbar = 0\n",
                StandardOpenOption.APPEND);
        d.behindActivation(url, "demo", "demo123", "NORTH").click("Skip").drawer("Synchronize").click("OK").start();
        d.type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
        return d;
    }

    /**
     * A driver on a fresh app: singletons cleared; the phone's storage root kept where the app's
     * first run in this sandbox put its public folder (AppGlobalConstant holds that path), emptied.
     */
    static Driver newDriver() throws IOException {
        resetSingletons();
        Driver d = new Driver(System.out);
        Path storage = Path.of(AppGlobalConstant.PUBLIC_ROOT_DOWNLOAD_FOLDER_NAME).getParent().getParent();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        if (Files.isDirectory(storage)) { // and empty, as on a new phone
            try (Stream<Path> s = Files.walk(storage)) {
                for (Path f : s.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList())) {
                    if (!f.equals(storage)) Files.delete(f);
                }
            }
        }
        return d;
    }

    /**
     * Tests share one Robolectric sandbox, so the app's singletons ("static X me" of class X) would
     * carry the previous test's app (its database, parameters, login) into the next one: cleared
     * here, as a new process would start without them (App, the Application, is new each test).
     */
    static void resetSingletons() throws IOException {
        ClassLoader cl = App.class.getClassLoader();
        Path root;
        try {
            root = Path.of(cl.getResource("com/belsaro/mdc/android/app/App.class").toURI()).getParent().getParent()
                    .getParent().getParent().getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        for (String pkg : new String[] {"com/belsaro/mdc/android", "com/dalnedor"}) {
            if (!Files.isDirectory(root.resolve(pkg))) continue;
            try (Stream<Path> s = Files.walk(root.resolve(pkg))) {
                for (Path f : s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    try {
                        Class<?> c = Class.forName(name, false, cl);
                        for (Field fl : c.getDeclaredFields()) {
                            int m = fl.getModifiers();
                            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && fl.getType() == c && c != App.class) {
                                fl.setAccessible(true);
                                fl.set(null, null);
                            }
                        }
                    } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                        // a class that does not load here has no state to clear
                    }
                }
            }
        }
        try { // FileProvider keeps the roots (files dir, ...) of the first test in a static cache
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /** Site visit (questionnaire 1) answered from "Site name" to the summary: text, radio, checkboxes, integer, decimal, date, time, memo. */
    static Driver fillSiteVisit(Driver d) {
        d.type("txtInput", "North yard").menu("Next").click("Sunny").menu("Next").click("Helmet").click("Gloves").menu("Next");
        d.type("txtInput", "12").menu("Next").type("txtInput", "21.5").menu("Next").menu("Next").menu("Next");
        return d.type("txtInput", "All fine").menu("Next");
    }

    /** Customer order (questionnaire 2) from the drawer: customer searched ("Neri"), product, quantity 3; on the signature. */
    static Driver fillCustomerOrder(Driver d) {
        d.drawer("Customer order").type("txtSearch", "Neri").click("btnSearch").click("Neri Electrics").menu("Next");
        return d.click("Safety helmet").menu("Next").type("txtInput", "3").menu("Next");
    }

    /** Panel tour (questionnaire 5, from the drawer), Next pressed up to the question with this text. */
    static Driver tourTo(Driver d, String question) {
        return nextTo(d.drawer("Panel tour"), question);
    }

    /** Next pressed up to the question with this text. */
    static Driver nextTo(Driver d, String question) {
        for (int i = 0; i < 12 && !question.equals(question(d)); i++) d.menu("Next");
        if (!question.equals(question(d))) throw new AssertionError("no question \"" + question + "\" ahead");
        return d;
    }

    /** A one-page PDF in the phone's Download folder (where the file chooser opens); its path. */
    static String downloadedPdf(String name) throws Exception {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        java.io.File f = new java.io.File(dir, name);
        com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
        com.itextpdf.text.pdf.PdfWriter.getInstance(doc, new java.io.FileOutputStream(f));
        doc.open();
        doc.add(new com.itextpdf.text.Paragraph("Delivery note 42"));
        doc.close();
        return f.getPath();
    }

    /** A small JPEG picture (a phone photo) in the app's cache folder; its path. */
    static String picture(String name) throws IOException {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f.getPath();
    }

    /** The app's files folder. */
    static String filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    /** The question shown (txtQuestion). */
    static String question(Driver d) {
        return shown(d, "txtQuestion");
    }

    /** The raw text of the first shown view with this id name, or null. */
    static String shown(Driver d, String id) {
        for (Views.Shown s : d.shownTexts()) if (s.id.equals(id)) return s.rawText;
        return null;
    }

    /** The raw texts of the shown views with this id name. */
    static List<String> texts(Driver d, String id) {
        List<String> out = new ArrayList<>();
        for (Views.Shown s : d.shownTexts()) if (s.id.equals(id)) out.add(s.rawText);
        return out;
    }

    /** Whether the shown check box / radio button with this text is checked. */
    static boolean checked(Driver d, String text) {
        for (Views.Shown s : d.shownTexts()) {
            if (s.rawText.equals(text) && s.view instanceof android.widget.CompoundButton) {
                return ((android.widget.CompoundButton) s.view).isChecked();
            }
        }
        throw new AssertionError("no check box or radio button \"" + text + "\"");
    }

    /** Content of the dialog in front, or null. */
    static String dialog(Driver d) {
        return d.lastDialog() == null ? null : Driver.dialogContent(d.lastDialog());
    }

    /** The texts of the server's uploads (uploads/demo), oldest first. */
    static List<String> uploads(Driver d) throws IOException {
        Path dir = d.server().getDataDir().resolve("uploads/demo");
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.sorted().collect(Collectors.toList())) out.add(Files.readString(f));
        }
        return out;
    }

    /** Rows of a query on the app's database (mdcdb.db), each as column -> text. */
    static List<Map<String, String>> rows(String sql, String... args) {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("mdcdb.db").getPath();
        List<Map<String, String>> out = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> r = new LinkedHashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) r.put(c.getColumnName(i), c.getString(i));
                out.add(r);
            }
        }
        return out;
    }

    /** answers.val by idd for questionnaire idq (the latest group). */
    static Map<Integer, String> answers(int idq) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (Map<String, String> r : rows("SELECT idd, val FROM answers WHERE idq = ? AND idgr = "
                + "(SELECT MAX(idgr) FROM answers WHERE idq = ?) ORDER BY idd", "" + idq, "" + idq)) {
            m.put(Integer.parseInt(r.get("idd")), r.get("val"));
        }
        return m;
    }
}
