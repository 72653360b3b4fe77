/*
 * Small working replacement of SquiDB 2.x (not served): a typed column of a Table. It gives the
 * column's SQL definition, converts stored values to its Java type and builds the conditions and
 * orderings of queries (values always go in as bind arguments).
 */
package com.yahoo.squidb.sql;

import android.text.TextUtils;

public abstract class Property<T> {

    private final Table mTable;
    private final String mName;
    private final String mConstraints;

    protected Property(Table table, String name, String constraints) {
        mTable = table;
        mName = name;
        mConstraints = constraints;
    }

    public Table getTable() {
        return mTable;
    }

    public String getName() {
        return mName;
    }

    public String getColumnDefinition() {
        return mName + " " + getSqlType() + (TextUtils.isEmpty(mConstraints) ? "" : " " + mConstraints);
    }

    protected abstract String getSqlType();

    /**
     * Converts a value as it is held in ContentValues or read from a cursor to this column's type.
     */
    public abstract T cast(Object value);

    public Criterion eq(Object value) {
        return value == null ? isNull() : new Criterion(mName + " = ?", value);
    }

    public Criterion isNull() {
        return new Criterion(mName + " IS NULL");
    }

    public Order asc() {
        return new Order(mName + " ASC");
    }

    public Order desc() {
        return new Order(mName + " DESC");
    }

    public static class StringProperty extends Property<String> {

        public StringProperty(Table table, String name) {
            this(table, name, null);
        }

        public StringProperty(Table table, String name, String constraints) {
            super(table, name, constraints);
        }

        @Override
        protected String getSqlType() {
            return "TEXT";
        }

        @Override
        public String cast(Object value) {
            return value == null ? null : value.toString();
        }
    }

    public static class LongProperty extends Property<Long> {

        public LongProperty(Table table, String name) {
            this(table, name, null);
        }

        public LongProperty(Table table, String name, String constraints) {
            super(table, name, constraints);
        }

        @Override
        protected String getSqlType() {
            return "INTEGER";
        }

        @Override
        public Long cast(Object value) {
            if (value == null || value instanceof Long) {
                return (Long) value;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
    }

    public static class IntegerProperty extends Property<Integer> {

        public IntegerProperty(Table table, String name) {
            this(table, name, null);
        }

        public IntegerProperty(Table table, String name, String constraints) {
            super(table, name, constraints);
        }

        @Override
        protected String getSqlType() {
            return "INTEGER";
        }

        @Override
        public Integer cast(Object value) {
            if (value == null || value instanceof Integer) {
                return (Integer) value;
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
    }

    /**
     * Stored as INTEGER 1 or 0.
     */
    public static class BooleanProperty extends Property<Boolean> {

        public BooleanProperty(Table table, String name) {
            this(table, name, null);
        }

        public BooleanProperty(Table table, String name, String constraints) {
            super(table, name, constraints);
        }

        @Override
        protected String getSqlType() {
            return "INTEGER";
        }

        @Override
        public Boolean cast(Object value) {
            if (value == null || value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue() != 0;
            }
            return "1".equals(value) || Boolean.parseBoolean(value.toString());
        }
    }
}
