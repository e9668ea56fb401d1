/*
 * Stand-in for the maker's library class com.belsaro.android.lib.http.HttpSplitMultipartRequest
 * (not served by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads a file held in memory to a URL in segments, one HTTP POST per segment.
 *
 * <h2>Request format</h2>
 * The file is cut into {@code segmentCount = max(1, ceil(fileSize / segmentSize))} consecutive
 * segments of {@code segmentSize} bytes (the last may be shorter; an empty file is sent as one
 * empty segment; a segment size of 0 or less sends the file in one segment). Segments are sent in
 * order, each as one {@code POST} to the URL with
 * {@code Content-Type: multipart/form-data; boundary=...} and a fixed {@code Content-Length}. The
 * body holds these parts, in this order, each with
 * {@code Content-Disposition: form-data; name="<name>"}:
 * <ol>
 * <li>one text field per entry of the params table, named by its key (UTF-8 text);</li>
 * <li>{@code fileName}: the file name given to the constructor;</li>
 * <li>{@code fileSize}: the whole file's size in bytes (decimal);</li>
 * <li>{@code segmentIndex}: this segment's position, starting at 0;</li>
 * <li>{@code segmentCount}: the number of segments;</li>
 * <li>{@code segmentOffset}: the byte offset of this segment in the file;</li>
 * <li>{@code file}: the segment's bytes, with {@code filename="<fileName>"} and the
 * {@code Content-Type} given to the constructor.</li>
 * </ol>
 * Inside the {@code name="..."} and {@code filename="..."} header parameters, {@code "} is sent as
 * {@code %22} and CR and LF as {@code %0D} and {@code %0A}; field values are sent unchanged. The server reassembles the file from the segments (by {@code segmentOffset}) and
 * answers each request with a 2xx status once it has stored that segment; any other status, or a
 * network error, stops the upload and makes {@link #send()} return false. The response body is
 * read and ignored.
 */
public class HttpSplitMultipartRequest {

    private static final String CRLF = "\r\n";
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final byte[] mFileData;
    private final String mFileName;
    private final String mUrl;
    private final String mContentType;
    private final Hashtable<String, String> mParams;
    private final int mSegmentSize;
    private HttpSplitMultipartRequestListener mListener;

    /**
     * @param fileData         the whole file
     * @param fileName         the file name sent to the server and passed to the listener
     * @param url              where each segment is posted
     * @param contentType      the content type of the file part (application/octet-stream when
     *                         null or empty)
     * @param params           text fields sent with every segment (may be null)
     * @param segmentSizeBytes the size of a segment in bytes
     */
    public HttpSplitMultipartRequest(byte[] fileData, String fileName, String url, String contentType,
            Hashtable<String, String> params, int segmentSizeBytes) {
        mFileData = fileData == null ? new byte[0] : fileData;
        mFileName = fileName == null ? "" : fileName;
        mUrl = url;
        mContentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
        mParams = params == null ? new Hashtable<String, String>() : params;
        mSegmentSize = segmentSizeBytes > 0 ? segmentSizeBytes : Math.max(1, mFileData.length);
    }

    public void setHttpSplitMultipartRequestListener(HttpSplitMultipartRequestListener listener) {
        mListener = listener;
    }

    /**
     * Sends every segment in order.
     *
     * @return true when the server accepted all of them
     * @throws IOException on a network error
     */
    public boolean send() throws IOException {
        int total = mFileData.length;
        int segmentCount = Math.max(1, (total + mSegmentSize - 1) / mSegmentSize);
        for (int index = 0; index < segmentCount; index++) {
            int offset = index * mSegmentSize;
            int length = Math.min(mSegmentSize, total - offset);
            if (!sendSegment(index, segmentCount, offset, length)) {
                return false;
            }
            if (mListener != null) {
                mListener.onSendProgress(mFileName, offset + length, total);
            }
        }
        return true;
    }

    private boolean sendSegment(int index, int segmentCount, int offset, int length) throws IOException {
        String boundary = "----MdcSegment" + UUID.randomUUID().toString().replace("-", "");
        byte[] body = buildBody(boundary, index, segmentCount, offset, length);

        HttpURLConnection connection = HttpURLConnectionHelper.getHttpURLConnection(mUrl, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        try {
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            drain(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return status >= 200 && status < 300;
        } finally {
            connection.disconnect();
        }
    }

    private byte[] buildBody(String boundary, int index, int segmentCount, int offset, int length) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(length + 2048);
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            writeField(body, boundary, param.getKey(), param.getValue());
        }
        writeField(body, boundary, "fileName", mFileName);
        writeField(body, boundary, "fileSize", String.valueOf(mFileData.length));
        writeField(body, boundary, "segmentIndex", String.valueOf(index));
        writeField(body, boundary, "segmentCount", String.valueOf(segmentCount));
        writeField(body, boundary, "segmentOffset", String.valueOf(offset));
        writeText(body, "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + quote(mFileName) + "\"" + CRLF
                + "Content-Type: " + mContentType + CRLF
                + CRLF);
        body.write(mFileData, offset, length);
        writeText(body, CRLF + "--" + boundary + "--" + CRLF);
        return body.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream body, String boundary, String name, String value) throws IOException {
        writeText(body, "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + quote(name) + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF
                + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    private static void writeText(ByteArrayOutputStream body, String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String text) {
        return text.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static void drain(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) >= 0) {
                // Discard the response.
            }
        } catch (IOException e) {
            // The status code already decided the outcome.
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Nothing to do.
            }
        }
    }
}
