/*
 * Stand-in for the licence (activation) server that the app calls at the fixed address
 * http://activationsmart.example/activation (activation/ActivationProcess). The licence check
 * stays in force: this stand-in refuses every request and never hands out a sync server address
 * or account.
 */
package com.belsaro.mdc.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Refuses every activation request.
 * <p>
 * Request: POST, body a Gson {@code ActivationRequestModel} ({@code {"reqCode":1000,
 * "activationCode":"email|password",...}}); reqCode 1000 get user, 1001 mark activated, 1002
 * sign-up, 1003 usage data. Answer: {@code {"retCode":1001}} (1020, "sign-up not allowed", for
 * reqCode 1002), a code ActivationProcess hands to its error path (onAPAError / onAPSError /
 * onAPUDError) and never carries an activation user.
 * <p>
 * The app keeps its fixed activation address, so runs reach this stand-in through the JVM proxy
 * setting ({@code http.proxyHost=127.0.0.1}, {@code http.proxyPort=PORT}): requests then arrive
 * with an absolute URI ({@code POST http://activationsmart.example/activation HTTP/1.1}), which
 * com.sun.net.httpserver accepts, keeping the host in {@code getRequestURI()}. {@link SyncServer}
 * hands every request for host {@value #HOST} to {@link #refuse}, so the sync server's one port
 * serves as the proxy for both. Run alone (main / {@link #start}), this server refuses activation
 * requests and answers 502 to requests for any other host.
 */
public final class ActivationServer {

    public static final String HOST = "activationsmart.example";

    private HttpServer http;
    private ExecutorService pool;

    /** Starts on 127.0.0.1:port (0 = any free port); dataDir (may be null) gets activation.log. */
    public ActivationServer start(int port, Path dataDir) throws IOException {
        Consumer<String> log = line -> {
            if (dataDir == null) return;
            try {
                Files.createDirectories(dataDir);
                Files.writeString(dataDir.resolve("activation.log"), DataFolder.timestamp() + " " + line + "\n",
                        StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                // best effort
            }
        };
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            if (isActivationHost(host(ex))) {
                refuse(ex, log);
            } else {
                ex.getRequestBody().readAllBytes();
                send(ex, 502, "text/plain", "only " + HOST + " is served here");
            }
        });
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    static boolean isActivationHost(String host) {
        return HOST.equalsIgnoreCase(host);
    }

    /** The host a request is for: from an absolute request URI, else from the Host header. */
    static String host(HttpExchange ex) {
        String host = ex.getRequestURI().getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']')) {
                host = host.substring(0, host.lastIndexOf(':'));
            }
        }
        return host;
    }

    /** Answers one activation request with a refusal. */
    static void refuse(HttpExchange ex, Consumer<String> log) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int reqCode = 0;
        String code = "";
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            JsonElement rc = req.get("reqCode");
            reqCode = rc == null ? 0 : rc.getAsInt();
            JsonElement ac = req.get("activationCode");
            code = ac == null || ac.isJsonNull() ? "" : ac.getAsString();
        } catch (RuntimeException e) {
            // not a request model: refused all the same
        }
        int retCode = reqCode == 1002 ? 1020 : 1001;
        String user = code.contains("|") ? code.substring(0, code.indexOf('|')) : code;
        log.accept("activation reqCode=" + reqCode + " user=" + user + " -> refused retCode=" + retCode);
        send(ex, 200, "application/json", "{\"retCode\":" + retCode + "}");
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Args: [port (default 0 = any free)] [log folder]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = args.length > 1 ? Path.of(args[1]) : null;
        ActivationServer s = new ActivationServer().start(port, dir);
        System.out.println("Activation server stand-in (always refuses): http://127.0.0.1:" + s.getPort()
                + "/activation ; as a proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }
}
