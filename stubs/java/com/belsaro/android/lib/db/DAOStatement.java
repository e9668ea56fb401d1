/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.DAOStatement (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL text with typed, 1-based parameters. It is not tied to a database: {@link DAO2} runs it
 * against its own database. Running it neither consumes the statement nor clears its values, so
 * it can be rebound and run again any number of times.
 * <p>
 * Values bind as SQL integers ({@link #setInt}, {@link #setLong}), reals ({@link #setDouble}) or
 * text ({@link #setString}); a null string, and any parameter left unset, binds SQL NULL. Text is
 * bound as it is: LIKE patterns built by the caller are not escaped.
 */
public class DAOStatement {

    private final String mSql;
    private final List<Object> mValues = new ArrayList<>();

    private DAOStatement(String sql) {
        mSql = sql;
    }

    /**
     * Creates a statement for {@code sql}.
     *
     * @throws IllegalArgumentException when {@code sql} is null or blank
     */
    public static DAOStatement prepareStatement(String sql) {
        if (sql == null || sql.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty SQL statement");
        }
        return new DAOStatement(sql);
    }

    /** Binds text, or SQL NULL when {@code value} is null, to the 1-based parameter {@code index}. */
    public void setString(int index, String value) {
        set(index, value);
    }

    public void setInt(int index, int value) {
        set(index, Long.valueOf(value));
    }

    public void setLong(int index, long value) {
        set(index, Long.valueOf(value));
    }

    public void setDouble(int index, double value) {
        set(index, Double.valueOf(value));
    }

    /**
     * Drops the bound values. The statement keeps its SQL and can be bound and run again; closing
     * a statement that never ran, or closing it twice, is harmless.
     */
    public void close() {
        mValues.clear();
    }

    /** The SQL text followed by the bound values, for logs. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mSql);
        if (!mValues.isEmpty()) {
            sb.append(" [");
            for (int i = 0; i < mValues.size(); i++) {
                Object value = mValues.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(i + 1).append('=');
                if (value instanceof String) {
                    sb.append('\'').append(value).append('\'');
                } else {
                    sb.append(value);
                }
            }
            sb.append(']');
        }
        return sb.toString();
    }

    String getSql() {
        return mSql;
    }

    /**
     * The bound values by position (index 0 holds parameter 1): null, {@link Long},
     * {@link Double} or {@link String}.
     */
    Object[] getValues() {
        return mValues.toArray();
    }

    private void set(int index, Object value) {
        if (index < 1) {
            throw new IllegalArgumentException("Parameter index must be 1 or more: " + index);
        }
        while (mValues.size() < index) {
            mValues.add(null);
        }
        mValues.set(index - 1, value);
    }
}
