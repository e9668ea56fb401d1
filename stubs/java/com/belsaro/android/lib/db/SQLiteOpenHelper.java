/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.SQLiteOpenHelper (not served
 * by any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import android.content.Context;

/**
 * Opens, creates and upgrades a plain database file, like Android's own open helper, and hands
 * the library's {@link SQLiteDatabase} wrapper to the callbacks and to the caller.
 * <p>
 * The file is {@code context.getDatabasePath(name)} (a null name gives an in-memory database). On
 * the first {@link #getWritableDatabase()}: a new file gets {@link #onCreate}; a file whose stored
 * version is lower gets {@link #onUpgrade}; then {@link #onOpen} runs. The same wrapper instance
 * goes to all three and is returned. Encrypted databases are not supported: a non-empty password
 * throws {@link UnsupportedOperationException}.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private SQLiteDatabase mWrapper;

    public SQLiteOpenHelper(Context context, String name, String password, int version) {
        if (password != null && !password.isEmpty()) {
            throw new UnsupportedOperationException("Encrypted databases are not supported");
        }
        mHelper = new Delegate(context, name, version);
    }

    /** Opens the database for reading and writing, creating or upgrading it first if needed. */
    public SQLiteDatabase getWritableDatabase() {
        return wrap(mHelper.getWritableDatabase());
    }

    /** Creates the schema of a new database. Runs inside a transaction. */
    public abstract void onCreate(SQLiteDatabase db);

    /** Brings an older database to {@code newVersion}. Runs inside a transaction. */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Called each time the database has been opened. Does nothing by default. */
    public void onOpen(SQLiteDatabase db) {
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mWrapper == null || mWrapper.getAndroidDatabase() != db) {
            mWrapper = new SQLiteDatabase(db);
        }
        return mWrapper;
    }

    /** Android's open helper, passing its callbacks on to the enclosing helper. */
    private class Delegate extends android.database.sqlite.SQLiteOpenHelper {

        Delegate(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }
}
