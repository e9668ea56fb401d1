/*
 * Stand-in for the maker's library class com.belsaro.debugdb.DebugDB (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.debugdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small HTTP server for looking into the app's SQLite databases from a browser on the same
 * network. {@code GET /} lists each database of the app with its tables and row counts;
 * {@code GET /?db=NAME&table=TABLE} shows the rows of one table. Databases that the plain SQLite
 * library cannot open (an encrypted one, for instance) are listed with the error.
 *
 * <p>One server runs at a time: {@link #start} stops the previous one first.
 */
public final class DebugDB {

    /** Rows shown at most for one table. */
    private static final int MAX_ROWS = 1000;

    private static ServerSocket sServerSocket;
    private static Thread sThread;
    private static int sPort;

    private DebugDB() {}

    /**
     * Starts serving on {@code port}, on every network interface. Failures (port in use, no
     * permission) are printed and leave the server stopped.
     */
    public static synchronized void start(Context context, int port) {
        shutDown();
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            final ServerSocket serverSocket = new ServerSocket(port);
            sServerSocket = serverSocket;
            sPort = port;
            sThread = new Thread(() -> serve(appContext, serverSocket), "DebugDB");
            sThread.setDaemon(true);
            sThread.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sServerSocket = null;
            sThread = null;
        }
    }

    /** Stops the server if it runs; does nothing otherwise. */
    public static synchronized void shutDown() {
        if (sServerSocket != null) {
            try {
                sServerSocket.close();
            } catch (IOException ignored) {
            }
        }
        sServerSocket = null;
        sThread = null;
    }

    /** A line telling where the server can be reached, or that it is not running. */
    public static synchronized String getAddressLog() {
        if (sServerSocket == null) {
            return "Debug DB is not running";
        }
        return "Open http://" + getLocalIpAddress() + ":" + sPort + " in your browser";
    }

    // ---------------------------------------------------------------------------------------------

    private static void serve(Context context, ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(context, socket);
            } catch (IOException | RuntimeException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void handle(Context context, Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        // Headers are read and ignored.
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // skip
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";

        String status = "200 OK";
        String body;
        if (!parts[0].equals("GET")) {
            status = "405 Method Not Allowed";
            body = page("Debug DB", "<p>Only GET is served.</p>");
        } else {
            Uri uri = Uri.parse("http://localhost" + target);
            String db = uri.getQueryParameter("db");
            String table = uri.getQueryParameter("table");
            if (db != null && table != null) {
                body = tablePage(context, db, table);
            } else {
                body = indexPage(context);
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        String header = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static List<String> databaseNames(Context context) {
        List<String> names = new ArrayList<>();
        for (String name : context.databaseList()) {
            if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
                continue;
            }
            names.add(name);
        }
        Collections.sort(names);
        return names;
    }

    private static String indexPage(Context context) {
        StringBuilder sb = new StringBuilder();
        List<String> names = databaseNames(context);
        if (names.isEmpty()) {
            sb.append("<p>No databases.</p>");
        }
        for (String name : names) {
            sb.append("<h2>").append(escape(name)).append("</h2>");
            File file = context.getDatabasePath(name);
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                sb.append("<table border=\"1\" cellpadding=\"4\"><tr><th>Table</th><th>Rows</th></tr>");
                for (String table : tableNames(db)) {
                    String link = "/?db=" + Uri.encode(name) + "&table=" + Uri.encode(table);
                    sb.append("<tr><td><a href=\"").append(escape(link)).append("\">")
                            .append(escape(table)).append("</a></td><td>")
                            .append(countRows(db, table)).append("</td></tr>");
                }
                sb.append("</table>");
            } catch (RuntimeException e) {
                sb.append("<p>Cannot open: ").append(escape(String.valueOf(e.getMessage()))).append("</p>");
            }
        }
        return page("Debug DB", sb.toString());
    }

    private static String tablePage(Context context, String dbName, String table) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p><a href=\"/\">All tables</a></p>");
        sb.append("<h2>").append(escape(dbName)).append(" / ").append(escape(table)).append("</h2>");
        if (!databaseNames(context).contains(dbName)) {
            sb.append("<p>No such database.</p>");
            return page(table, sb.toString());
        }
        File file = context.getDatabasePath(dbName);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            if (!tableNames(db).contains(table)) {
                sb.append("<p>No such table.</p>");
                return page(table, sb.toString());
            }
            try (Cursor c = db.rawQuery("SELECT * FROM " + quote(table) + " LIMIT " + (MAX_ROWS + 1), null)) {
                sb.append("<table border=\"1\" cellpadding=\"4\"><tr>");
                for (String column : c.getColumnNames()) {
                    sb.append("<th>").append(escape(column)).append("</th>");
                }
                sb.append("</tr>");
                int rows = 0;
                while (c.moveToNext() && rows < MAX_ROWS) {
                    rows++;
                    sb.append("<tr>");
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String value;
                        if (c.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                            byte[] blob = c.getBlob(i);
                            value = "(blob, " + (blob == null ? 0 : blob.length) + " bytes)";
                        } else {
                            value = c.isNull(i) ? "NULL" : c.getString(i);
                        }
                        sb.append("<td>").append(escape(value)).append("</td>");
                    }
                    sb.append("</tr>");
                }
                sb.append("</table>");
                if (c.getCount() > MAX_ROWS) {
                    sb.append("<p>Only the first ").append(MAX_ROWS).append(" rows are shown.</p>");
                }
            }
        } catch (RuntimeException e) {
            sb.append("<p>Cannot read: ").append(escape(String.valueOf(e.getMessage()))).append("</p>");
        }
        return page(table, sb.toString());
    }

    private static List<String> tableNames(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        return tables;
    }

    private static long countRows(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + quote(table), null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String escape(String text) {
        return Html.escapeHtml(text);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }
}
