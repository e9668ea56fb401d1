/*
 * Stand-in for the sync server the app talks to at its "serverurl" (sync/SyncClient,
 * sync/SyncNtpClient, advancedfeatures/serviceutil/ServiceUtilClient, the media upload through
 * the maker's HttpSplitMultipartRequest, and the GPS tracker upload). It also answers, through
 * ActivationServer, the licence (activation) requests that reach its port as a proxy.
 */
package com.belsaro.mdc.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * The sync server stand-in: one HTTP server on 127.0.0.1, answers built from its data folder
 * ({@link DataFolder}) and the request.
 *
 * <h2>URLs</h2>
 * The app derives every URL from its base {@code serverurl} (e.g.
 * {@code http://127.0.0.1:PORT/mdc/sync} or {@code .../mdc/sync?x}): media, NTP and service-util
 * insert {@code mediamps}, {@code ntp}, {@code serviceutil} before the {@code ?} (or {@code ;}),
 * the GPS tracker appends {@code ?gpstracker}. So a request is dispatched on its path (without a
 * {@code ;...} part): ending in {@code mediamps} media segment, {@code ntp} time,
 * {@code serviceutil} service-util, anything else a sync command read from the body. Any path
 * and query are accepted. Requests with an absolute URI (this port used as an HTTP proxy) are
 * served the same way, except those for host {@value ActivationServer#HOST}, which go to
 * {@link ActivationServer#refuse}. A GET answers a line of text (for a person with a browser).
 *
 * <h2>Sync commands</h2>
 * Body: DataOutputStream UTF strings: the header {@code CMD_X-<version>-SYV:3-<area>-false-
 * <deviceId>-<lang>}, user, password, then per command (answers as DataInputStream reads them):
 * <ul>
 * <li>CMD_LOGIN: last user, activation code. Int 1 + UTF SyncUser JSON + UTF LoginExtraData JSON
 * (infoMessage from the user's {@code infomessage}), or int 0.</li>
 * <li>CMD_SIGNUP: sync URL, name, surname, photo. New user appended to users.txt (description: the
 * JSON {"name":...,"surname":...}): int 50 + UTF
 * "{}"; existing user: int 51 + UTF {"infoMessage":...}.</li>
 * <li>CMD_UPDATE_USER_PROFILE: name, surname, photo, kept in profiles/USER.txt. Int 1, int 60,
 * UTF SyncUser JSON; bad login: int 0, int 61.</li>
 * <li>CMD_CM_REGISTER: push token, kept in pushtokens/USER.txt. Int 40; bad login or no token
 * 41.</li>
 * <li>CMD_FUNCTION: function name, parameters. Int 1, int status (200 done, 404 no such function),
 * int length, gzip of the UTF-8 result; bad login: int 0. Functions: {@code echo} (the
 * parameters), {@code time} (yyyyMMddHHmmss), and any {@code functions/NAME.txt} of the data folder:
 * its text with {@code ${user}}, {@code ${params}}, {@code ${time}} and, when the parameters are
 * a JSON object, {@code ${key}} for each of its keys replaced.</li>
 * <li>CMD_SYNCDATA / CMD_SYNCALLDATA: "true"/"false" (last sync done), then the upload text as
 * UTF chunks up to the end of the body. The upload is stored in uploads/USER/ before answering.
 * Int 1, int 10 (upload stored; 11 when it is not upload text or can't be stored), int 20 (21 when
 * the download can't be built), int tabgen page count, int length, gzip of the download text
 * (VERSION=2, CMD=DELETE_ALL for CMD_SYNCALLDATA, CMD=UPDATE_APP?url when server.properties has
 * updateAppUrl, the tables, configtable, end marker). Bad login: four ints 0.</li>
 * <li>CMD_TABGEN: int page count, int step (1..count). Int 1, int 30 (last page) or 31 (more),
 * int length, gzip of that page of the tabgen rows ({@code tabgenPageSize} rows per page); step out
 * of range: int 1, int 21; bad login: int 0, int 0.</li>
 * <li>CMD_IOTMESSAGE (JSMIoT.sendMessage): the message JSON (IOTMessage), kept for the board in
 * iot/DESTINATIONCLIENTID/. Int 1, int 70 (71 without a destination); bad login: int 0.</li>
 * <li>CMD_SYNCLOCATIONDATA (GPS tracker, URL {@code ...?gpstracker}): upload text as UTF chunks,
 * stored in gpstracker/USER/. Int 1, int 10; bad login: int 0, int 0.</li>
 * </ul>
 * GET {@code .../resources/PATH} (a file the app downloads, e.g. a summary PDF template): the file
 * resources/PATH of the data folder, 404 when there is none.
 * Other requests: NTP (body UTF key; answer UTF {@code yyyyMMddHHmmss}, server time); service-util
 * (header {@code CMD-<version>-SYV:1-<area>}; CMD_RECOVER_PWD: login, "", JSON, answer int 131
 * with a message to the user in outbox/, or int 0 for an unknown user; CMD_EMAIL_MESSAGE: key,
 * EmailMessage JSON, kept in outbox/, int 131, or 130 when not JSON); media (multipart segments
 * as documented in HttpSplitMultipartRequest, joined by segmentOffset into
 * media/USER/IDQ-IDGR-IDD-PROGR/FILENAME; 200 per stored segment, 401 bad login, 400 bad segment).
 * An unknown command answers HTTP 400.
 */
public final class SyncServer {

    /** The shipped example data folder, relative to the project folder. */
    public static final Path EXAMPLE = Path.of("stubs", "server-data", "sync");

    private HttpServer http;
    private ExecutorService pool;
    private DataFolder data;
    private boolean echoLog;
    private final Gson gson = new Gson();

    /** Starts on 127.0.0.1:port (0 = any free port) serving the data folder dataDir. */
    public SyncServer start(int port, Path dataDir) throws IOException {
        data = new DataFolder(dataDir);
        Files.createDirectories(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** A base URL for the app's serverurl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/mdc/sync";
    }

    public Path getDataDir() {
        return data.dir;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Copies the shipped example data folder (see {@link #EXAMPLE}) into {@code target}. */
    public static void copyExample(Path target) throws IOException {
        DataFolder.copyTree(EXAMPLE, target);
    }

    private void log(String line) {
        data.log(line);
        if (echoLog) System.out.println(line);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (ActivationServer.isActivationHost(ActivationServer.host(ex))) {
                ActivationServer.refuse(ex, this::log);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath() == null ? "" : ex.getRequestURI().getPath();
            if (path.indexOf(';') >= 0) path = path.substring(0, path.indexOf(';'));
            if ("GET".equals(ex.getRequestMethod()) && path.contains("/resources/")) {
                Path f = data.resource(path.substring(path.indexOf("/resources/") + "/resources/".length()));
                log("GET " + path + (f == null ? " (no such resource)" : ""));
                if (f == null) {
                    ActivationServer.send(ex, 404, "text/plain", "no such resource\n");
                } else {
                    reply(ex, Files.readAllBytes(f));
                }
            } else if ("GET".equals(ex.getRequestMethod())) {
                ActivationServer.send(ex, 200, "text/plain", "MDC sync server stand-in; the app POSTs to this URL\n");
            } else if (path.endsWith("mediamps")) {
                String[] res = media(ex.getRequestHeaders().getFirst("Content-Type"), body);
                ActivationServer.send(ex, Integer.parseInt(res[0]), "text/plain", res[1]);
            } else if (path.endsWith("ntp")) {
                reply(ex, ntp(body));
            } else if (path.endsWith("serviceutil")) {
                reply(ex, serviceUtil(body));
            } else {
                reply(ex, command(body));
            }
        } catch (Exception e) {
            log("error " + ex.getRequestURI() + ": " + e);
            try {
                ActivationServer.send(ex, e instanceof BadRequest ? 400 : 500, "text/plain", String.valueOf(e.getMessage()));
            } catch (IOException ignored) {
                // response already started
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    private static final class BadRequest extends IOException {
        private static final long serialVersionUID = 1L;

        BadRequest(String msg) {
            super(msg);
        }
    }

    /** The command of a header "CMD_X-...". */
    private static String command(String header) {
        int dash = header.indexOf('-');
        return dash < 0 ? header : header.substring(0, dash);
    }

    /** The device id of a sync header (the field before the language), or "". */
    private static String deviceId(String header) {
        String[] f = header.split("-");
        return f.length >= 7 ? f[f.length - 2] : "";
    }

    // ------------------------------------------------------------------ sync commands

    private byte[] command(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        String header;
        try {
            header = in.readUTF();
        } catch (EOFException e) {
            throw new BadRequest("empty request");
        }
        String cmd = command(header);
        String user = in.readUTF();
        String pwd = in.readUTF();
        boolean ok = data.login(user, pwd);
        log(cmd + " user=" + user + (ok || cmd.equals("CMD_SIGNUP") ? "" : " (login refused)"));
        switch (cmd) {
            case "CMD_LOGIN":
                optionalUTF(in); // last logged user
                optionalUTF(in); // activation code
                out.writeInt(ok ? 1 : 0);
                if (ok) {
                    out.writeUTF(gson.toJson(syncUser(user)));
                    Map<String, Object> extra = new LinkedHashMap<>();
                    String info = data.user(user).getOrDefault("infomessage", "");
                    if (!info.isEmpty()) extra.put("infoMessage", info);
                    out.writeUTF(gson.toJson(extra));
                }
                break;
            case "CMD_SIGNUP":
                signup(in, out, user, pwd);
                break;
            case "CMD_UPDATE_USER_PROFILE":
                updateProfile(in, out, user, ok);
                break;
            case "CMD_CM_REGISTER": {
                String token = optionalUTF(in);
                if (ok && !token.isEmpty()) {
                    Path f = data.dir.resolve("pushtokens").resolve(DataFolder.safe(user) + ".txt");
                    Files.createDirectories(f.getParent());
                    Map<String, String> rec = new LinkedHashMap<>();
                    rec.put("token", token);
                    rec.put("deviceid", deviceId(header));
                    rec.put("registered", DataFolder.timestamp());
                    Files.writeString(f, DataFolder.block(rec), StandardCharsets.UTF_8);
                }
                out.writeInt(ok && !token.isEmpty() ? 40 : 41);
                break;
            }
            case "CMD_FUNCTION": {
                String name = optionalUTF(in);
                String params = optionalUTF(in);
                out.writeInt(ok ? 1 : 0);
                if (ok) {
                    String result = function(name, params, user);
                    out.writeInt(result == null ? 404 : 200);
                    writeGzip(out, result == null ? "unknown function " + name : result);
                    log("  function " + name + " -> " + (result == null ? 404 : 200));
                }
                break;
            }
            case "CMD_SYNCDATA":
            case "CMD_SYNCALLDATA":
                syncData(in, out, user, ok, cmd.equals("CMD_SYNCALLDATA"));
                break;
            case "CMD_TABGEN":
                tabgen(in, out, ok);
                break;
            case "CMD_SYNCLOCATIONDATA": {
                String text = chunks(in);
                if (ok) {
                    Path f = data.store("gpstracker", user, "txt", text.getBytes(StandardCharsets.UTF_8));
                    log("  gps track stored in " + data.dir.relativize(f));
                }
                out.writeInt(ok ? 1 : 0);
                out.writeInt(ok ? 10 : 0);
                break;
            }
            case "CMD_IOTMESSAGE": {
                // the board's side: the message waits in iot/DESTINATION/ for the board to fetch it
                String message = optionalUTF(in);
                String dest = "";
                try {
                    dest = JsonParser.parseString(message).getAsJsonObject().get("destinationClientId").getAsString();
                } catch (RuntimeException e) {
                    // not a message: refused below
                }
                out.writeInt(ok ? 1 : 0);
                if (ok) {
                    if (!dest.isEmpty()) {
                        Path f = data.store("iot", dest, "json", message.getBytes(StandardCharsets.UTF_8));
                        log("  iot message stored in " + data.dir.relativize(f));
                    }
                    out.writeInt(dest.isEmpty() ? 71 : 70);
                }
                break;
            }
            default:
                throw new BadRequest("unknown command " + cmd);
        }
        out.flush();
        return buf.toByteArray();
    }

    private void signup(DataInputStream in, DataOutputStream out, String user, String pwd) throws IOException {
        optionalUTF(in); // sync URL
        String name = optionalUTF(in);
        String surname = optionalUTF(in);
        String photo = optionalUTF(in);
        if (user.isEmpty() || data.user(user) != null) {
            out.writeInt(51);
            out.writeUTF("{\"infoMessage\":\"" + (user.isEmpty() ? "No user name" : "The user already exists") + "\"}");
            return;
        }
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("user", user);
        rec.put("pwd", pwd);
        rec.put("descrizione", description(name, surname));
        data.addUser(rec);
        saveProfile(user, name, surname, photo);
        out.writeInt(50);
        out.writeUTF("{}");
    }

    private void updateProfile(DataInputStream in, DataOutputStream out, String user, boolean ok) throws IOException {
        String name = optionalUTF(in);
        String surname = optionalUTF(in);
        String photo = optionalUTF(in);
        out.writeInt(ok ? 1 : 0);
        if (!ok) {
            out.writeInt(61);
            return;
        }
        saveProfile(user, name, surname, photo);
        out.writeInt(60);
        out.writeUTF(gson.toJson(syncUser(user)));
    }

    private void saveProfile(String user, String name, String surname, String photo) throws IOException {
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("nome", name);
        rec.put("cognome", surname);
        rec.put("photo", photo);
        Path f = data.dir.resolve("profiles").resolve(DataFolder.safe(user) + ".txt");
        Files.createDirectories(f.getParent());
        Files.writeString(f, DataFolder.block(rec), StandardCharsets.UTF_8);
    }

    /** The SyncUser JSON fields taken from users.txt and the stored profile. */
    private Map<String, Object> syncUser(String user) {
        Map<String, String> u = data.user(user);
        Map<String, String> p = data.profile(user);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userName", user);
        String name = p.getOrDefault("nome", ""), surname = p.getOrDefault("cognome", "");
        m.put("descrizione", (name + surname).isBlank() ? u.getOrDefault("descrizione", "") : description(name, surname));
        m.put("codagente", u.getOrDefault("codagente", ""));
        m.put("codgruppo", u.getOrDefault("codgruppo", ""));
        String photo = p.getOrDefault("photo", "");
        // the whole JSON travels as one writeUTF (at most 65535 bytes)
        m.put("b64profilePhoto", photo.length() < 60000 ? photo : "");
        return m;
    }

    /** A user's description as the app reads it: the JSON of name and surname ({@code SyncUserDescription}). */
    private String description(String name, String surname) {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("name", name);
        d.put("surname", surname);
        return gson.toJson(d);
    }

    private String function(String name, String params, String user) {
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        if (name.equals("echo")) return params;
        if (name.equals("time")) return now;
        if (!name.matches("[A-Za-z0-9_-]+")) return null;
        Path f = data.dir.resolve("functions").resolve(name + ".txt");
        if (!Files.isRegularFile(f)) return null;
        Map<String, String> vars = new HashMap<>();
        try {
            JsonElement json = JsonParser.parseString(params);
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    vars.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } catch (RuntimeException e) {
            // parameters are not JSON: only the fixed names
        }
        vars.put("user", user);
        vars.put("params", params);
        vars.put("time", now);
        String text = DataFolder.read(f);
        for (Map.Entry<String, String> e : vars.entrySet()) {
            text = text.replace("${" + e.getKey() + "}", e.getValue());
        }
        return text;
    }

    private void syncData(DataInputStream in, DataOutputStream out, String user, boolean ok, boolean all)
            throws IOException {
        String lastSyncDone = optionalUTF(in);
        String upload = chunks(in);
        if (!ok) {
            for (int i = 0; i < 4; i++) out.writeInt(0);
            return;
        }
        int loaded = 10;
        if (!upload.isEmpty() && !upload.startsWith("VERSION=")) {
            loaded = 11;
            log("  upload refused: not upload text");
        } else {
            try {
                Path f = data.store("uploads", user, "txt", upload.getBytes(StandardCharsets.UTF_8));
                log("  upload (lastsyncdone=" + lastSyncDone + ") stored in " + data.dir.relativize(f) + ": "
                        + uploadSummary(upload));
            } catch (IOException e) {
                loaded = 11;
                log("  upload not stored: " + e);
            }
        }
        if (loaded != 10) {
            out.writeInt(1);
            out.writeInt(loaded);
            out.writeInt(0);
            out.writeInt(0);
            return;
        }
        String download;
        int pages;
        try {
            download = data.mainDownload(all);
            pages = data.tabgenPages();
        } catch (RuntimeException e) {
            log("  download not built: " + e);
            out.writeInt(1);
            out.writeInt(10);
            out.writeInt(21);
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeInt(10);
        out.writeInt(20);
        out.writeInt(pages);
        writeGzip(out, download);
        log("  download " + download.length() + " chars, tabgen pages " + pages);
    }

    private void tabgen(DataInputStream in, DataOutputStream out, boolean ok) throws IOException {
        int count = in.readInt();
        int step = in.readInt();
        out.writeInt(ok ? 1 : 0);
        if (!ok) {
            out.writeInt(0);
            return;
        }
        int pages = data.tabgenPages();
        String page = data.tabgenPage(step);
        if (page == null) {
            out.writeInt(21);
            log("  tabgen step " + step + " of " + count + ": no such page (" + pages + " pages)");
            return;
        }
        out.writeInt(step >= pages ? 30 : 31);
        writeGzip(out, page);
        log("  tabgen page " + step + "/" + pages + (count != pages ? " (client expects " + count + ")" : ""));
    }

    /** Counts the V= records per T= table of an upload text. */
    private static String uploadSummary(String upload) {
        Map<String, Integer> counts = new TreeMap<>();
        String table = "?";
        for (String line : upload.split("\n")) {
            if (line.startsWith("T=")) {
                table = line.substring(2);
                counts.putIfAbsent(table, 0);
            } else if (line.startsWith("V=")) {
                counts.merge(table, 1, Integer::sum);
            }
        }
        return counts.toString();
    }

    // ------------------------------------------------------------------ ntp, service util

    private byte[] ntp(byte[] body) throws IOException {
        String key = optionalUTF(new DataInputStream(new ByteArrayInputStream(body)));
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        log("NTP key=" + key + " -> " + now);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeUTF(now);
        return buf.toByteArray();
    }

    private byte[] serviceUtil(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String header = optionalUTF(in);
        String cmd = command(header);
        int code;
        if (cmd.equals("CMD_RECOVER_PWD")) {
            String login = optionalUTF(in);
            optionalUTF(in);
            String json = optionalUTF(in);
            Map<String, String> u = data.user(login);
            if (u == null) {
                code = 0;
            } else {
                outbox("recover", "To: " + login + "\nSubject: password recovery\n\nThe password of user " + login
                        + " is: " + u.getOrDefault("pwd", "") + "\n\nRequest: " + json + "\n");
                code = 131;
            }
        } else if (cmd.equals("CMD_EMAIL_MESSAGE")) {
            optionalUTF(in); // service key
            String json = optionalUTF(in);
            try {
                JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
                outbox("email", new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(msg) + "\n");
                code = 131;
            } catch (RuntimeException e) {
                code = 130;
            }
        } else {
            throw new BadRequest("unknown service-util command " + cmd);
        }
        log("serviceutil " + cmd + " -> " + code);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(code);
        return buf.toByteArray();
    }

    private synchronized void outbox(String kind, String text) throws IOException {
        Path d = data.dir.resolve("outbox");
        Files.createDirectories(d);
        Path f = d.resolve(DataFolder.timestamp() + "-" + System.nanoTime() % 1000 + "-" + kind + ".txt");
        Files.writeString(f, text, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ media

    /** Stores one multipart segment; returns {status, text}. */
    private String[] media(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return new String[] {"400", "not multipart"};
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        Map<String, byte[]> parts = multipart(body, boundary);
        String user = text(parts, "useParam");
        if (!data.login(user, text(parts, "pwdParam"))) {
            log("media user=" + user + " (login refused)");
            return new String[] {"401", "login refused"};
        }
        byte[] file = parts.get("file");
        String name = DataFolder.safe(text(parts, "fileName"));
        long size;
        int index;
        int count;
        long offset;
        try {
            size = Long.parseLong(text(parts, "fileSize"));
            index = Integer.parseInt(text(parts, "segmentIndex"));
            count = Integer.parseInt(text(parts, "segmentCount"));
            offset = Long.parseLong(text(parts, "segmentOffset"));
        } catch (NumberFormatException e) {
            return new String[] {"400", "bad segment fields"};
        }
        if (file == null || offset < 0 || offset + file.length > size || index < 0 || index >= count) {
            return new String[] {"400", "bad segment"};
        }
        String folder = DataFolder.safe(text(parts, "idqParam") + "-" + text(parts, "idgrParam") + "-"
                + text(parts, "iddParam") + "-" + text(parts, "progressivoParam"));
        Path dir = data.dir.resolve("media").resolve(DataFolder.safe(user)).resolve(folder);
        Files.createDirectories(dir);
        Path part = dir.resolve(name + ".part");
        synchronized (this) {
            try (RandomAccessFile raf = new RandomAccessFile(part.toFile(), "rw")) {
                if (index == 0) raf.setLength(0);
                raf.seek(offset);
                raf.write(file);
            }
            if (index == count - 1) {
                if (Files.size(part) != size) return new String[] {"400", "file incomplete"};
                Path target = dir.resolve(name);
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                log("media user=" + user + " stored " + data.dir.relativize(target) + " (" + size + " bytes)");
            }
        }
        return new String[] {"200", "segment " + (index + 1) + " of " + count + " stored"};
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf("\r\n" + delim, start);
            if (next < 0) break;
            int headEnd = s.indexOf("\r\n\r\n", start);
            if (headEnd > 0 && headEnd < next) {
                String head = s.substring(start, headEnd);
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    String name = head.substring(n + 6, head.indexOf('"', n + 6));
                    parts.put(name, s.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            pos = next + 2;
        }
        return parts;
    }

    // ------------------------------------------------------------------ wire helpers

    /** The next UTF string, or "" at the end of the body. */
    private static String optionalUTF(DataInputStream in) throws IOException {
        try {
            return in.readUTF();
        } catch (EOFException e) {
            return "";
        }
    }

    /** Joins the UTF chunks up to the end of the body. */
    private static String chunks(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (in.available() > 0) {
            sb.append(in.readUTF());
        }
        return sb.toString();
    }

    /** int length + gzip bytes of the UTF-8 text. */
    private static void writeGzip(DataOutputStream out, String text) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        out.writeInt(gz.size());
        out.write(gz.toByteArray());
    }

    /**
     * Args: [port (default 0 = any free)] [data folder (default: a new temporary folder)]. A data
     * folder that is missing or empty is first filled with a copy of the example
     * (stubs/server-data/sync, relative to the current folder).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : Files.createTempDirectory("mdc-sync-");
        boolean empty = !Files.isDirectory(dir);
        if (!empty) {
            try (var list = Files.list(dir)) {
                empty = list.findAny().isEmpty();
            }
        }
        if (empty) copyExample(dir);
        SyncServer s = new SyncServer();
        s.echoLog = true;
        s.start(port, dir);
        System.out.println("Sync server stand-in: " + s.getUrl() + " (data folder " + dir.toAbsolutePath() + ")");
        System.out.println("As a proxy (also answers " + ActivationServer.HOST + ", always refusing):"
                + " -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }
}
