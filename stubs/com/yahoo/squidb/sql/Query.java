/*
 * Small working replacement of SquiDB 2.x (not served): a SELECT of all columns of one table, with
 * its condition and ordering; condition values stay bind arguments.
 */
package com.yahoo.squidb.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

    private Table mTable;
    private Criterion mWhere;
    private final List<Order> mOrders = new ArrayList<>();

    private Query() {
    }

    /**
     * Selects all columns.
     */
    public static Query select() {
        return new Query();
    }

    public Query from(Table table) {
        mTable = table;
        return this;
    }

    public Table getTable() {
        return mTable;
    }

    public Query where(Criterion criterion) {
        mWhere = criterion;
        return this;
    }

    public Query orderBy(Order... orders) {
        mOrders.addAll(Arrays.asList(orders));
        return this;
    }

    /**
     * Returns the SQL of this query and appends its bind arguments to args.
     */
    public String toSql(List<String> args) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(mTable.getName());
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere.toSql(args));
        }
        for (int i = 0; i < mOrders.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(mOrders.get(i));
        }
        return sql.toString();
    }
}
