/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.DAO2 (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.belsaro.android.lib.GulliverLib;
import com.belsaro.android.lib.modelinterface.ModelInterface;

import java.util.Vector;

/**
 * Base class of the data access objects: one subclass per table, described by a
 * {@link DAOTableDesc}. Subclasses build {@link DAOStatement}s and run them through the protected
 * {@code execute*} helpers, which bind the statement's typed values and run it on this DAO's
 * {@link SQLiteDatabase} (so inside any transaction the calling thread has begun on it). Rows are
 * turned into models by the subclass's {@link #getRecordFromResultSet(DAOResultset)}.
 */
public abstract class DAO2 {

    private final SQLiteDatabase mDatabase;
    private final DAOTableDesc mTableDesc;
    private DAOStatement mMassiveStatement;

    public DAO2(SQLiteDatabase database, DAOTableDesc tableDesc) {
        mDatabase = database;
        mTableDesc = tableDesc;
    }

    // ---------------------------------------------------------------- hooks for the subclasses

    /** All rows of the table, as models. */
    protected abstract Vector getRecord() throws Exception;

    /** Inserts the model; returns the number of rows written. */
    public abstract int insertRecord(ModelInterface model, boolean modified) throws Exception;

    /** Updates the model's row; returns the number of rows changed. */
    public abstract int updateRecord(ModelInterface model, boolean modified) throws Exception;

    /** Deletes the model's row; returns the number of rows deleted. */
    public abstract int deleteRecord(ModelInterface model) throws Exception;

    /**
     * Inserts or replaces the model's row through {@link #getMassiveInsertOrReplaceStatement()}
     * and {@link #executeMassiveInsertOrReplaceSQL()}.
     */
    public abstract int massiveInsertOrReplaceRecord(ModelInterface model, boolean modified) throws Exception;

    /** Builds one model from the current row of {@code resultSet}. */
    protected abstract ModelInterface getRecordFromResultSet(DAOResultset resultSet) throws Exception;

    /** The {@code INSERT OR REPLACE} statement text used by the massive insert. */
    protected abstract StringBuffer getSqlStatementForMassiveInsertOrReplace();

    // ---------------------------------------------------------------- helpers for the subclasses

    /**
     * Runs a SELECT and maps every row through {@link #getRecordFromResultSet(DAOResultset)}.
     *
     * @return the models in row order; empty, never null, when no row matches
     */
    protected Vector executeQuerySQL(DAOStatement statement) throws Exception {
        Vector<ModelInterface> result = new Vector<>();
        DAOResultset resultSet = query(statement);
        try {
            while (resultSet.next()) {
                ModelInterface model = getRecordFromResultSet(resultSet);
                if (model != null) {
                    result.add(model);
                }
            }
        } finally {
            resultSet.close();
        }
        return result;
    }

    /** Runs a SELECT and maps its first row; null when there is no row. */
    protected ModelInterface executeOneQuerySQL(DAOStatement statement) throws Exception {
        DAOResultset resultSet = query(statement);
        try {
            return resultSet.first() ? getRecordFromResultSet(resultSet) : null;
        } finally {
            resultSet.close();
        }
    }

    /** Runs an INSERT, UPDATE or DELETE; returns the number of rows it changed (1 for an insert). */
    protected int executeUpdateSQL(DAOStatement statement) throws Exception {
        return update(statement);
    }

    /**
     * Runs a SELECT and returns its rows unmapped, positioned before the first row. The caller
     * walks it with {@link DAOResultset#next()} and must close it.
     */
    protected DAOResultset executeRawQuery(DAOStatement statement) throws Exception {
        return query(statement);
    }

    /**
     * The statement built from {@link #getSqlStatementForMassiveInsertOrReplace()}, created on
     * the first call and then reused for the life of this DAO (until {@link #close()}).
     */
    protected DAOStatement getMassiveInsertOrReplaceStatement() {
        if (mMassiveStatement == null) {
            mMassiveStatement = DAOStatement.prepareStatement(getSqlStatementForMassiveInsertOrReplace().toString());
        }
        return mMassiveStatement;
    }

    /**
     * Runs the statement of {@link #getMassiveInsertOrReplaceStatement()} with its current
     * values; returns the number of rows written (1).
     */
    protected int executeMassiveInsertOrReplaceSQL() throws Exception {
        return update(getMassiveInsertOrReplaceStatement());
    }

    // ---------------------------------------------------------------- public API

    /**
     * The rows whose modified column is set (non-zero), as models. Never throws: on any error it
     * logs and returns what it has, an empty Vector at worst.
     */
    public Vector getModifiedRecord() {
        try {
            DAOStatement statement = DAOStatement.prepareStatement("SELECT " + mTableDesc.getColumns()
                    + " FROM " + mTableDesc.getName()
                    + " WHERE " + mTableDesc.getModifiedColumn() + " <> 0");
            return executeQuerySQL(statement);
        } catch (Exception e) {
            GulliverLib.log("DAO2.getModifiedRecord failed on " + tableName(), e);
            return new Vector<ModelInterface>();
        }
    }

    /** The number of rows in the table. */
    public int getRecordCount() {
        return (int) android.database.DatabaseUtils.queryNumEntries(db(), mTableDesc.getName());
    }

    /** Deletes every row of the table; returns the number of rows deleted. */
    public int deleteAll() throws Exception {
        return update(DAOStatement.prepareStatement("DELETE FROM " + mTableDesc.getName()));
    }

    /**
     * Releases what this DAO holds (its cached massive statement). The database stays open; the
     * DAO can still be used and rebuilds the statement when needed.
     */
    public void close() {
        if (mMassiveStatement != null) {
            mMassiveStatement.close();
            mMassiveStatement = null;
        }
    }

    // ---------------------------------------------------------------- internals

    private android.database.sqlite.SQLiteDatabase db() {
        if (mDatabase == null) {
            throw new IllegalStateException("DAO for " + tableName() + " has no database");
        }
        return mDatabase.getAndroidDatabase();
    }

    private String tableName() {
        return mTableDesc == null ? "?" : mTableDesc.getName();
    }

    /** Runs a query with typed bindings; the result is positioned before its first row. */
    private DAOResultset query(DAOStatement statement) {
        final Object[] values = statement.getValues();
        Cursor cursor = db().rawQueryWithFactory(
                (db, driver, editTable, query) -> {
                    bind(query, values);
                    return new SQLiteCursor(driver, editTable, query);
                },
                statement.getSql(), null, null);
        return new DAOResultset(cursor);
    }

    private int update(DAOStatement statement) {
        SQLiteStatement compiled = db().compileStatement(statement.getSql());
        try {
            bind(compiled, statement.getValues());
            return compiled.executeUpdateDelete();
        } finally {
            compiled.close();
        }
    }

    private static void bind(SQLiteProgram program, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Long) {
                program.bindLong(index, (Long) value);
            } else if (value instanceof Double) {
                program.bindDouble(index, (Double) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }
}
