/*
 * Small working replacement of SquiDB 2.x (not served): one ORDER BY term, made by
 * Property.asc() or Property.desc().
 */
package com.yahoo.squidb.sql;

public class Order {

    private final String mSql;

    Order(String sql) {
        mSql = sql;
    }

    @Override
    public String toString() {
        return mSql;
    }
}
