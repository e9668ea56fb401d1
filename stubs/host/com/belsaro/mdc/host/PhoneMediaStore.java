/*
 * Host side (Robolectric), test source root stubs/host: stands in for the phone's media store
 * (authority "media"), which a gallery's answer points into: content://media/external/images/media/N
 * with the picture's file in column _data, as the apps of the time read it.
 */
package com.belsaro.mdc.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The phone's media store: the pictures a gallery hands back, by number. */
public class PhoneMediaStore extends ContentProvider {

    private static PhoneMediaStore registered;
    private final List<File> files = new ArrayList<>();

    /** Adds a picture (registering the store with the content resolver once) and returns its media Uri. */
    static Uri add(File file) {
        if (registered == null || ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) != registered) {
            registered = Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        }
        registered.files.add(file);
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(registered.files.size())).build();
    }

    private File fileOf(Uri uri) {
        try {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f = fileOf(uri);
        if (f == null) return null;
        String[] cols = projection != null ? projection
                : new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            switch (cols[i]) {
                case MediaStore.MediaColumns.DATA: row[i] = f.getAbsolutePath(); break;
                case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = f.getName(); break;
                case MediaStore.MediaColumns.SIZE: row[i] = f.length(); break;
                case MediaStore.MediaColumns._ID: row[i] = uri.getLastPathSegment(); break;
                default: row[i] = null;
            }
        }
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
