/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.SQLiteDatabase (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import android.content.Context;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * The library's handle on an open database, a thin wrapper over a plain (not encrypted)
 * {@link android.database.sqlite.SQLiteDatabase}. {@link SQLiteOpenHelper} hands it out and
 * {@link DAO2} runs its statements on it, so the DAOs share its connection and its transactions.
 * As on Android, a transaction belongs to the thread that began it.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        if (db == null) {
            throw new IllegalArgumentException("No database");
        }
        mDb = db;
    }

    /** Runs one SQL statement that returns no rows (CREATE, ALTER, DROP, INSERT ...). */
    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /** Switches the database to write-ahead logging; false when that is not possible. */
    public boolean enableWriteAheadLogging() {
        return mDb.enableWriteAheadLogging();
    }

    public void close() {
        mDb.close();
    }

    /** Begins a transaction (transactions may nest). */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    /** Marks the current transaction as successful, so that {@link #endTransaction()} commits it. */
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /** Ends the current transaction: commits it if marked successful, otherwise rolls it back. */
    public void endTransaction() {
        mDb.endTransaction();
    }

    /**
     * Writes a copy of {@code plainDb} to {@code encryptedDb}. Only the empty password is
     * supported, which gives a plain copy: this build has no encryption engine.
     *
     * @throws UnsupportedOperationException for a non-empty password
     * @throws java.io.IOException           when the copy fails
     */
    public static void encrypt(Context context, File plainDb, File encryptedDb, String password) throws Exception {
        if (password != null && !password.isEmpty()) {
            throw new UnsupportedOperationException("Database encryption is not supported");
        }
        FileUtils.copyFile(plainDb, encryptedDb);
    }

    android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return mDb;
    }
}
