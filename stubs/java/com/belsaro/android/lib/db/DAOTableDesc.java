/*
 * Stand-in for the maker's library class com.belsaro.android.lib.db.DAOTableDesc (not served by
 * any registry), written from its callers in this app.
 */
package com.belsaro.android.lib.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable description of one table: an id, the table name, the column list in its declared
 * order (the order in which INSERT statements bind their values) and the name of the column that
 * marks a row as modified ("dirty").
 */
public class DAOTableDesc {

    private final int mId;
    private final String mName;
    private final List<String> mColumnNames;
    private final String mColumns;
    private final String mModifiedColumn;

    /**
     * @param id             a number that tells the tables apart
     * @param name           the table name, returned unchanged by {@link #getName()}
     * @param columns        comma-separated column names; blanks around each name are ignored
     * @param modifiedColumn the column that holds 1 for modified rows and 0 for the others
     */
    public DAOTableDesc(int id, String name, String columns, String modifiedColumn) {
        mId = id;
        mName = name;
        List<String> names = new ArrayList<>();
        if (columns != null) {
            for (String column : columns.split(",")) {
                String trimmed = column.trim();
                if (!trimmed.isEmpty()) {
                    names.add(trimmed);
                }
            }
        }
        mColumnNames = Collections.unmodifiableList(names);
        mColumns = joinColumns(null, null);
        mModifiedColumn = modifiedColumn == null ? null : modifiedColumn.trim();
    }

    public int getId() {
        return mId;
    }

    /** The table name exactly as given to the constructor. */
    public String getName() {
        return mName;
    }

    /** The columns in declared order, comma-separated without blanks: {@code "a,b,c"}. */
    public String getColumns() {
        return mColumns;
    }

    /**
     * The columns in declared order, each qualified by a table alias and renamed with a prefix:
     * {@code getColumns("s2", "s2_")} gives {@code "s2.a AS s2_a, s2.b AS s2_b"}. An empty alias
     * leaves the column unqualified; a null prefix counts as empty.
     */
    public String getColumns(String tableAlias, String columnAliasPrefix) {
        return joinColumns(tableAlias, columnAliasPrefix == null ? "" : columnAliasPrefix);
    }

    /** The name of the column that marks modified rows. */
    public String getModifiedColumn() {
        return mModifiedColumn;
    }

    @Override
    public String toString() {
        return "DAOTableDesc{" + mId + ", " + mName + ", [" + mColumns + "], " + mModifiedColumn + "}";
    }

    /** Plain list when prefix is null, otherwise "alias.col AS prefixcol" items. */
    private String joinColumns(String tableAlias, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String column : mColumnNames) {
            if (sb.length() > 0) {
                sb.append(prefix == null ? "," : ", ");
            }
            if (prefix == null) {
                sb.append(column);
            } else {
                if (tableAlias != null && !tableAlias.isEmpty()) {
                    sb.append(tableAlias).append('.');
                }
                sb.append(column).append(" AS ").append(prefix).append(column);
            }
        }
        return sb.toString();
    }
}
