/*
 * Part of the sync server stand-in (see SyncServer; the real sync server can't be had here): the
 * stand-in's data folder, plain text files a person can edit, and the download text the app's
 * sync/InputReader parses, built from them.
 */
package com.belsaro.mdc.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * The data folder of the sync server stand-in.
 *
 * <h2>Record files</h2>
 * {@code users.txt}, {@code tables/<table>.txt} and {@code profiles/<user>.txt} hold records as
 * blocks of {@code field = value} lines; a blank line ends a record, a line starting with
 * {@code #} is a comment. A value {@code @file:relative/path} is replaced by that file's text
 * (for scripts). Fields a record leaves out are sent empty (the app reads them as "" or 0).
 *
 * <h2>Layout</h2>
 * <pre>
 * users.txt            users: user, pwd, descrizione, codagente, codgruppo, infomessage
 * settings.txt         "paramname = paramvalue" lines, sent as table configtable (app params)
 * server.properties    tabgenPageSize (lookup rows per CMD_TABGEN page), updateAppUrl (empty: off)
 * tables/*.txt         one file per table of the download (names as in TABLES), tabgen.txt paged
 * functions/NAME.txt   answer of server function NAME (CMD_FUNCTION), with ${...} substituted
 * scripts/             script bodies referenced by tables/scripts.txt
 * resources/           files the app downloads (GET .../resources/PATH), e.g. summary PDF templates
 * written by the server:
 * uploads/USER/TS.txt                 each CMD_SYNCDATA upload text, stored before answering
 * media/USER/IDQ-IDGR-IDD-PROGR/NAME  media files joined from their segments
 * gpstracker/USER/TS.txt              CMD_SYNCLOCATIONDATA uploads
 * iot/DESTINATION/TS.json             CMD_IOTMESSAGE messages, waiting for the board
 * pushtokens/USER.txt                 CMD_CM_REGISTER token
 * profiles/USER.txt                   CMD_UPDATE_USER_PROFILE name, surname, photo
 * outbox/TS-KIND.txt                  service-util messages (password recovery, e-mail)
 * server.log                          one line per request
 * </pre>
 */
final class DataFolder {

    static final String SEP = "|?|";
    static final String NL = "$#!NL!#$";
    static final String END = "#!#!--END--!#!#";

    /** Tables of the download, in the order they are sent; tabgen goes through CMD_TABGEN pages. */
    static final List<String> TABLES = List.of("questionnaires", "questionnairesext", "questionnairesgroups",
            "questions", "questionsext", "questionsactions", "answersitems", "tabgendef", "tabgenext",
            "tabgens1", "tabgenacq", "translations", "scripts");

    final Path dir;
    private final AtomicInteger counter = new AtomicInteger();

    DataFolder(Path dir) {
        this.dir = dir;
    }

    // ------------------------------------------------------------------ record files

    /** The records of a block file; none when the file is missing. */
    List<Map<String, String>> records(Path file) {
        List<Map<String, String>> list = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return list;
        }
        Map<String, String> rec = new LinkedHashMap<>();
        for (String line : readLines(file)) {
            String t = line.trim();
            if (t.isEmpty()) {
                if (!rec.isEmpty()) list.add(rec);
                rec = new LinkedHashMap<>();
            } else if (!t.startsWith("#")) {
                int eq = t.indexOf('=');
                if (eq <= 0) continue;
                String value = t.substring(eq + 1).trim();
                if (value.startsWith("@file:")) {
                    value = read(dir.resolve(value.substring(6).trim()));
                }
                rec.put(t.substring(0, eq).trim(), value);
            }
        }
        if (!rec.isEmpty()) list.add(rec);
        return list;
    }

    List<Map<String, String>> table(String name) {
        return records(dir.resolve("tables").resolve(name + ".txt"));
    }

    static String block(Map<String, String> rec) {
        StringBuilder sb = new StringBuilder();
        rec.forEach((k, v) -> sb.append(k).append(" = ").append(v.replace("\r", "").replace("\n", " ")).append('\n'));
        return sb.append('\n').toString();
    }

    // ------------------------------------------------------------------ users

    Map<String, String> user(String name) {
        for (Map<String, String> u : records(dir.resolve("users.txt"))) {
            if (u.getOrDefault("user", "").equals(name)) return u;
        }
        return null;
    }

    boolean login(String name, String pwd) {
        Map<String, String> u = user(name);
        return u != null && u.getOrDefault("pwd", "").equals(pwd);
    }

    synchronized void addUser(Map<String, String> rec) throws IOException {
        Files.writeString(dir.resolve("users.txt"), "\n" + block(rec), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    Map<String, String> profile(String name) {
        List<Map<String, String>> p = records(dir.resolve("profiles").resolve(safe(name) + ".txt"));
        return p.isEmpty() ? new LinkedHashMap<>() : p.get(0);
    }

    // ------------------------------------------------------------------ settings

    Properties serverProperties() {
        Properties p = new Properties();
        Path f = dir.resolve("server.properties");
        if (Files.isRegularFile(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    int tabgenPageSize() {
        try {
            return Math.max(1, Integer.parseInt(serverProperties().getProperty("tabgenPageSize", "100").trim()));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /** configtable rows from settings.txt ("paramname = paramvalue" per line). */
    List<Map<String, String>> configtable() {
        List<Map<String, String>> list = new ArrayList<>();
        Path f = dir.resolve("settings.txt");
        if (!Files.isRegularFile(f)) return list;
        for (String line : readLines(f)) {
            String t = line.trim();
            int eq = t.indexOf('=');
            if (t.startsWith("#") || eq <= 0) continue;
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("paramname", t.substring(0, eq).trim());
            rec.put("paramvalue", t.substring(eq + 1).trim());
            list.add(rec);
        }
        return list;
    }

    // ------------------------------------------------------------------ download text

    /** The download text answering CMD_SYNCDATA (everything but the tabgen rows). */
    String mainDownload(boolean deleteAll) {
        StringBuilder sb = new StringBuilder("VERSION=2\n");
        if (deleteAll) sb.append("CMD=DELETE_ALL\n");
        String updateUrl = serverProperties().getProperty("updateAppUrl", "").trim();
        if (!updateUrl.isEmpty()) sb.append("CMD=UPDATE_APP?").append(updateUrl).append('\n');
        for (String t : TABLES) appendTable(sb, t, table(t));
        appendTable(sb, "configtable", configtable());
        return sb.append(END).append('\n').toString();
    }

    int tabgenPages() {
        int rows = table("tabgen").size();
        int size = tabgenPageSize();
        return (rows + size - 1) / size;
    }

    /** Page {@code step} (1-based) of the tabgen rows, or null when there is no such page. */
    String tabgenPage(int step) {
        List<Map<String, String>> rows = table("tabgen");
        int size = tabgenPageSize();
        int from = (step - 1) * size;
        if (step < 1 || from >= rows.size()) return null;
        StringBuilder sb = new StringBuilder("VERSION=2\n");
        appendTable(sb, "tabgen", rows.subList(from, Math.min(rows.size(), from + size)));
        return sb.append(END).append('\n').toString();
    }

    /** T=, one TF= (the union of the records' fields), then RO=1 and V= per record. */
    static void appendTable(StringBuilder sb, String name, List<Map<String, String>> recs) {
        if (recs.isEmpty()) return;
        Set<String> fields = new LinkedHashSet<>();
        recs.forEach(r -> fields.addAll(r.keySet()));
        sb.append("T=").append(name).append('\n');
        sb.append("TF=").append(String.join(SEP, fields)).append('\n');
        for (Map<String, String> r : recs) {
            List<String> values = new ArrayList<>();
            for (String f : fields) {
                values.add(r.getOrDefault(f, "").replace("\r", "").replace("\n", NL));
            }
            sb.append("RO=1\n").append("V=").append(String.join(SEP, values)).append('\n');
        }
    }

    // ------------------------------------------------------------------ files written

    /** The file resources/REL of this folder, or null when there is none (or REL leaves it). */
    Path resource(String rel) {
        Path root = dir.resolve("resources").normalize();
        Path f = root.resolve(rel).normalize();
        return f.startsWith(root) && Files.isRegularFile(f) ? f : null;
    }

    /** Writes {@code data} to sub/USER/TIMESTAMP-N.ext and returns the path. */
    Path store(String sub, String user, String ext, byte[] data) throws IOException {
        Path d = dir.resolve(sub).resolve(safe(user));
        Files.createDirectories(d);
        Path f = d.resolve(timestamp() + "-" + counter.incrementAndGet() + "." + ext);
        Files.write(f, data);
        return f;
    }

    static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
    }

    /** A name safe as one path element. */
    static String safe(String name) {
        String s = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._@-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }

    synchronized void log(String line) {
        try {
            Files.writeString(dir.resolve("server.log"), timestamp() + " " + line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // logging is best effort
        }
    }

    static String read(Path f) {
        try {
            return Files.readString(f, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> readLines(Path f) {
        return List.of(read(f).split("\r?\n", -1));
    }

    /** Copies the folder {@code from} into {@code to} (created), replacing files of the same name. */
    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
