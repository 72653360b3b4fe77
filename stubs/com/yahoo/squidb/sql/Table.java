/*
 * Small working replacement of SquiDB 2.x (not served): a table of a generated model, with its
 * columns (the model's PROPERTIES array, filled after this object is made), id column and table
 * constraint, and the SQL that creates it.
 */
package com.yahoo.squidb.sql;

import android.text.TextUtils;

import com.yahoo.squidb.data.TableModel;

public class Table {

    private final Class<? extends TableModel> mModelClass;
    private final Property<?>[] mProperties;
    private final String mName;
    private final String mConstraint;
    private Property.LongProperty mIdProperty;

    /**
     * databaseName names an attached database; only the main database is used here.
     */
    public Table(Class<? extends TableModel> modelClass, Property<?>[] properties, String name,
            String databaseName, String tableConstraint) {
        mModelClass = modelClass;
        mProperties = properties;
        mName = name;
        mConstraint = tableConstraint;
    }

    public Class<? extends TableModel> getModelClass() {
        return mModelClass;
    }

    public String getName() {
        return mName;
    }

    public Property.LongProperty getIdProperty() {
        return mIdProperty;
    }

    public void setIdProperty(Property.LongProperty idProperty) {
        mIdProperty = idProperty;
    }

    public Index index(String name, Property<?>... columns) {
        return new Index(name, this, columns);
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName).append(" (");
        for (int i = 0; i < mProperties.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(mProperties[i].getColumnDefinition());
        }
        if (!TextUtils.isEmpty(mConstraint)) {
            sql.append(", ").append(mConstraint.trim());
        }
        return sql.append(')').toString();
    }
}
