/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.widget.freehanddrawview.ImageSource
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.widget.freehanddrawview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The picture a {@link FreeHandDrawView} draws on: a bitmap in memory or an image file. */
public final class ImageSource {

    private final Bitmap bitmap;
    private final String path;

    private ImageSource(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }

    /** A bitmap in memory; null means no picture (a failed decode upstream leaves a blank surface). */
    public static ImageSource bitmap(Bitmap bitmap) {
        return new ImageSource(bitmap, null);
    }

    /** @throws NullPointerException when {@code path} is null */
    public static ImageSource file(String path) {
        if (path == null) throw new NullPointerException("path must not be null");
        return new ImageSource(null, path);
    }

    /**
     * The picture (null for a null bitmap), a file being decoded with its longer side brought
     * down to at most {@code maxSide} pixels (by powers of two).
     *
     * @throws IllegalArgumentException when the file cannot be decoded
     */
    Bitmap load(int maxSide) {
        if (path == null) return bitmap;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Cannot decode image " + path);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, opts);
        if (decoded == null) throw new IllegalArgumentException("Cannot decode image " + path);
        return decoded;
    }
}
