/*
 * Small working replacement of SquiDB 2.x (not served): a named index on columns of a table,
 * made by Table.index(), with the SQL that creates it.
 */
package com.yahoo.squidb.sql;

public class Index {

    private final String mName;
    private final Table mTable;
    private final Property<?>[] mColumns;

    Index(String name, Table table, Property<?>[] columns) {
        mName = name;
        mTable = table;
        mColumns = columns;
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE INDEX IF NOT EXISTS ").append(mName)
                .append(" ON ").append(mTable.getName()).append(" (");
        for (int i = 0; i < mColumns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(mColumns[i].getName());
        }
        return sql.append(')').toString();
    }
}
