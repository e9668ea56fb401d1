/*
 * Stand-in for the maker's library class
 * com.belsaro.android.lib.http.HttpSplitMultipartRequestListener (not served by any registry),
 * written from its callers in this app.
 */
package com.belsaro.android.lib.http;

/** Progress of a {@link HttpSplitMultipartRequest}. */
public interface HttpSplitMultipartRequestListener {

    /**
     * Called after each segment has been accepted by the server.
     *
     * @param tag   the name of the file being sent
     * @param sent  the bytes of the file sent so far
     * @param total the size of the file in bytes
     */
    void onSendProgress(String tag, int sent, int total);
}
