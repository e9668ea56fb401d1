/*
 * Stand-in for the maker's library class com.belsaro.android.lib.http.HttpURLConnectionHelper (not
 * served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.http;

import com.belsaro.android.lib.util.Base64Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Creates configured, not yet connected {@link HttpURLConnection}s. The caller may still set
 * request properties, then writes the body (if any) and reads the response.
 */
public final class HttpURLConnectionHelper {

    private HttpURLConnectionHelper() {
    }

    /**
     * A POST connection ready for a request body: {@code doOutput} and {@code doInput} on, no
     * caches.
     */
    public static HttpURLConnection getHttpURLConnection(String url, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        return getHttpURLConnection("POST", url, null, null, null, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * A connection for {@code method} (GET when null or empty) with the given request headers
     * (null means none). {@code doOutput} is turned on only for methods that carry a body (POST,
     * PUT, PATCH), since on a GET it would turn the request into a POST.
     */
    public static HttpURLConnection getHttpURLConnection(String method, String url, Map<String, String> headers,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        return getHttpURLConnection(method, url, headers, null, null, connectTimeoutMs, readTimeoutMs);
    }

    /**
     * As {@link #getHttpURLConnection(String, String, Map, int, int)}, plus HTTP Basic
     * authentication when {@code username} is not empty (a null password counts as empty).
     */
    public static HttpURLConnection getHttpURLConnection(String method, String url, Map<String, String> headers,
            String username, String password, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection opened = new URL(url).openConnection();
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        String verb = method == null || method.trim().isEmpty() ? "GET" : method.trim().toUpperCase(Locale.ROOT);
        connection.setRequestMethod(verb);
        connection.setConnectTimeout(Math.max(0, connectTimeoutMs));
        connection.setReadTimeout(Math.max(0, readTimeoutMs));
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if (verb.equals("POST") || verb.equals("PUT") || verb.equals("PATCH")) {
            connection.setDoOutput(true);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        if (username != null && !username.isEmpty()) {
            String credentials = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64Utils.encode(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }
}
