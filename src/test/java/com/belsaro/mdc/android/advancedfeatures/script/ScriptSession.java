package com.belsaro.mdc.android.advancedfeatures.script;

import com.belsaro.mdc.host.Driver;
import com.belsaro.mdc.host.Views;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The scripts' tests start here: the sync stand-in on a copy of its example data (plus what a test
 * adds), the app behind the activation, synced, logged in as demo, a questionnaire opened from the
 * drawer. A test's own scripts go into questionnaire 9 "Script test" (questions 10 and 20, texts),
 * whose scripts the test gives.
 */
final class ScriptSession {

    static final int TEST_IDQ = 9;

    private final List<String[]> scripts = new ArrayList<>();
    private final List<String> extraQuestions = new ArrayList<>();
    private final List<String> extraRecords = new ArrayList<>();
    private final Map<String, byte[]> resources = new LinkedHashMap<>();
    private String flags = "|TBO:9|HMO:9|DBG|";

    /** A script of questionnaire 9: idd 0 for the questionnaire's own (type 2 enter, 3 exit). */
    ScriptSession script(int idd, int type, int idref, String body) {
        scripts.add(new String[] {String.valueOf(idd), String.valueOf(type), String.valueOf(idref), body});
        return this;
    }

    /** Enter script (type 10) of question idd of questionnaire 9. */
    ScriptSession enter(int idd, String body) {
        return script(idd, 10, 0, body);
    }

    /** Another question of questionnaire 9, as "field = value" lines. */
    ScriptSession question(String record) {
        extraQuestions.add(record);
        return this;
    }

    /** Records appended to tables/NAME.txt of the data copy. */
    ScriptSession records(String table, String record) {
        extraRecords.add(table + "\n" + record);
        return this;
    }

    /** A file the stand-in serves at .../resources/PATH. */
    ScriptSession resource(String path, byte[] content) {
        resources.put(path, content);
        return this;
    }

    /** The |...| tags of questionnaire 9's flag5. */
    ScriptSession flags(String flag5) {
        flags = flag5;
        return this;
    }

    /** Starts everything and opens the questionnaire named in the drawer. */
    Driver open(String questionnaire) throws IOException {
        Driver d = new Driver(new PrintStream(OutputStream.nullOutputStream()));
        try {
            String url = d.startServers();
            write(d.server().getDataDir());
            d.behindActivation(url, "demo", "demo123", "NORTH");
            d.click("Skip");
            d.drawer("Synchronize");
            d.rotate(); // the main form, made again, asks for the login the synced settings turn on
            d.type("txtUser", "demo").type("txtPwd", "demo123").click("custom_signin_button");
            d.drawer(questionnaire);
            return d;
        } catch (IOException | RuntimeException | Error e) {
            d.close();
            throw e;
        }
    }

    /** Opens questionnaire 9 with the scripts given. */
    Driver open() throws IOException {
        return open("Script test");
    }

    private void write(Path dir) throws IOException {
        Path tables = dir.resolve("tables");
        append(tables.resolve("questionnaires.txt"), "idq = 9\ndescrizione = Script test\nlang = en\nenable = 1");
        append(tables.resolve("questionnairesext.txt"), "idq = 9\nflag5 = " + flags);
        append(tables.resolve("questions.txt"), "idq = 9\nidd = 10\nqorder = 10\ntipo = 3\ndescrizione = First");
        append(tables.resolve("questions.txt"), "idq = 9\nidd = 20\nqorder = 20\ntipo = 3\ndescrizione = Second");
        for (String q : extraQuestions) append(tables.resolve("questions.txt"), "idq = 9\n" + q);
        for (String r : extraRecords) {
            int nl = r.indexOf('\n');
            append(tables.resolve(r.substring(0, nl) + ".txt"), r.substring(nl + 1));
        }
        for (Map.Entry<String, byte[]> r : resources.entrySet()) {
            Path f = dir.resolve("resources").resolve(r.getKey());
            Files.createDirectories(f.getParent());
            Files.write(f, r.getValue());
        }
        for (String[] s : scripts) {
            String file = "scripts/test-" + s[0] + "-" + s[1] + "-" + s[2] + ".js";
            Files.writeString(dir.resolve(file), s[3]);
            append(tables.resolve("scripts.txt"), "idq = 9\nidd = " + s[0] + "\ntype = " + s[1] + "\nidref = " + s[2]
                    + "\nscript = @file:" + file);
        }
    }

    private static void append(Path file, String record) throws IOException {
        Files.writeString(file, "\n\n" + record.strip() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ------------------------------------------------------------------ reading what is shown

    /** The text of the first shown view with this id name, or null. */
    static String text(Driver d, String idName) {
        for (Views.Shown s : d.shownTexts()) {
            if (s.id.equals(idName)) return s.rawText;
        }
        return null;
    }

    /** The toolbar's title (the first shown text inside the toolbar). */
    static String title(Driver d) {
        return text(d, "(toolbar)");
    }

    /** The question's text. */
    static String question(Driver d) {
        return text(d, "txtQuestion");
    }

    static boolean shown(Driver d, String idName) {
        return text(d, idName) != null;
    }

    /** All upload texts the server has stored for user demo, joined. */
    static String uploads(Driver d) throws IOException {
        Path dir = d.server().getDataDir().resolve("uploads").resolve("demo");
        if (!Files.isDirectory(dir)) return "";
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().map(p -> {
                try {
                    return Files.readString(p);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining("\n"));
        }
    }
}
