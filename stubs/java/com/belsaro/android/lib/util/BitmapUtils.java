/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.BitmapUtils (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/** Scaling, rotating and sampled decoding of bitmaps. None of these recycles its source. */
public final class BitmapUtils {

    /** Stretches the source to exactly the target size, ignoring its aspect ratio. */
    private static final int SCALE_EXACT = 0;
    /** Scales the source to cover the target size, then crops the centre to exactly that size. */
    private static final int SCALE_CROP = 1;
    /**
     * Scales the source, up or down, to the largest size that fits in the target size, keeping
     * its aspect ratio; the result may be smaller than the target on one side.
     */
    private static final int SCALE_FIT = 2;

    private BitmapUtils() {
    }

    /**
     * Scales {@code src} to {@code width} x {@code height} in one of these modes:
     * <ul>
     * <li>0, exact: stretched to the target size, ignoring the aspect ratio;</li>
     * <li>1, crop: scaled to cover the target size, then centre-cropped to exactly that size
     * (used for square avatars);</li>
     * <li>2, fit: scaled up or down to the largest size that fits in the target, keeping the
     * aspect ratio (used for photos and signatures).</li>
     * </ul>
     * Any other mode is treated as 0. A null source, or a target side of 0 or less, returns
     * {@code src} unchanged.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, int mode) {
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        if (mode == SCALE_FIT) {
            double scale = Math.min((double) width / srcWidth, (double) height / srcHeight);
            return Bitmap.createScaledBitmap(src, scaled(srcWidth, scale), scaled(srcHeight, scale), true);
        }
        if (mode == SCALE_CROP) {
            double scale = Math.max((double) width / srcWidth, (double) height / srcHeight);
            int cropWidth = Math.min(srcWidth, (int) Math.round(width / scale));
            int cropHeight = Math.min(srcHeight, (int) Math.round(height / scale));
            cropWidth = Math.max(1, cropWidth);
            cropHeight = Math.max(1, cropHeight);
            Bitmap cropped = Bitmap.createBitmap(src, (srcWidth - cropWidth) / 2, (srcHeight - cropHeight) / 2,
                    cropWidth, cropHeight);
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Shrinks {@code src}, keeping its aspect ratio, so that it is at most {@code maxWidth} wide
     * and {@code maxHeight} high; a limit of 0 or less means no limit on that side. A bitmap that
     * already fits, or a null one, is returned unchanged (never enlarged).
     */
    public static Bitmap resizeBitmap(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null) {
            return null;
        }
        double scale = 1d;
        if (maxWidth > 0) {
            scale = Math.min(scale, (double) maxWidth / src.getWidth());
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (double) maxHeight / src.getHeight());
        }
        if (scale >= 1d) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, scaled(src.getWidth(), scale), scaled(src.getHeight(), scale), true);
    }

    /**
     * Decodes the image file at {@code path}, subsampled by the largest power of two that keeps
     * it at least {@code reqWidth} x {@code reqHeight}, to save memory on thumbnails. Returns
     * null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (options.outWidth > 0 && options.outHeight > 0 && reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** {@code src} rotated clockwise by {@code degrees}; null gives null. */
    public static Bitmap rotateBmp(Bitmap src, int degrees) {
        if (src == null || degrees % 360 == 0) {
            return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    private static int scaled(int size, double scale) {
        return Math.max(1, (int) Math.round(size * scale));
    }
}
