/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.DAOResultset (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of a query, read by column name.
 * <ul>
 * <li>Column names are matched ignoring case ({@code "azioneP1"} finds {@code azionep1}). The
 * lookup is done here, because {@code SQLiteCursor.getColumnIndex} matches case-sensitively. When
 * two result columns share a name, the first one is read.</li>
 * <li>A name that is not in the result throws {@link IllegalArgumentException}.</li>
 * <li>SQL NULL reads as null from {@link #getString} and as 0 from the numeric getters.</li>
 * </ul>
 */
public class DAOResultset {

    private final Cursor mCursor;
    private Map<String, Integer> mColumnIndexes;

    /** Wraps {@code cursor}, which must be positioned before its first row. */
    DAOResultset(Cursor cursor) {
        mCursor = cursor;
    }

    /** Moves to the next row; false when there is none. The first call moves to the first row. */
    public boolean next() {
        return mCursor.moveToNext();
    }

    public String getString(String column) {
        int index = indexOf(column);
        return mCursor.isNull(index) ? null : mCursor.getString(index);
    }

    public int getInt(String column) {
        int index = indexOf(column);
        return mCursor.isNull(index) ? 0 : mCursor.getInt(index);
    }

    public long getLong(String column) {
        int index = indexOf(column);
        return mCursor.isNull(index) ? 0L : mCursor.getLong(index);
    }

    public double getDouble(String column) {
        int index = indexOf(column);
        return mCursor.isNull(index) ? 0d : mCursor.getDouble(index);
    }

    /** Releases the underlying cursor. Calling it again is harmless. */
    public void close() {
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
    }

    /** Moves to the first row; false when there are no rows. */
    boolean first() {
        return mCursor.moveToFirst();
    }

    private int indexOf(String column) {
        if (mColumnIndexes == null) {
            String[] names = mCursor.getColumnNames();
            Map<String, Integer> indexes = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                String key = names[i].toLowerCase(Locale.ROOT);
                if (!indexes.containsKey(key)) {
                    indexes.put(key, i);
                }
            }
            mColumnIndexes = indexes;
        }
        Integer index = column == null ? null : mColumnIndexes.get(column.toLowerCase(Locale.ROOT));
        if (index == null) {
            throw new IllegalArgumentException("Column '" + column + "' is not in the result");
        }
        return index;
    }
}
