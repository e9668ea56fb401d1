/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.GZipUtils (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** GZIP helpers. */
public final class GZipUtils {

    private GZipUtils() {
    }

    /**
     * Decompresses GZIP data (all members, when there are several).
     *
     * @throws IOException when the data is not valid GZIP
     */
    public static byte[] uncompress(byte[] gzData) throws IOException {
        if (gzData == null) {
            throw new IOException("No data to uncompress");
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzData))) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }
}
