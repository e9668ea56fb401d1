/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.FileNameUtils (not served
 * by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import org.apache.commons.io.FilenameUtils;

/** File name helpers on commons-io's {@link FilenameUtils}, never returning null. */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The extension of the file name at the end of {@code path}, without the dot
     * ({@code "a/b.PDF"} gives {@code "PDF"}); {@code ""} when there is none or path is null.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String extension = FilenameUtils.getExtension(path);
        return extension == null ? "" : extension;
    }

    /**
     * The directory part of {@code path}, with its trailing separator ({@code "/a/b/c.txt"} gives
     * {@code "/a/b/"}); {@code ""} when path has no directory part or is null.
     */
    public static String getFullPath(String path) {
        if (path == null) {
            return "";
        }
        String fullPath = FilenameUtils.getFullPath(path);
        return fullPath == null ? "" : fullPath;
    }
}
