/*
 * Small working replacement of SquiDB 2.x (not served): a model stored as a row of a table, known
 * by its row id (NO_ID until it is first saved).
 */
package com.yahoo.squidb.data;

import com.yahoo.squidb.sql.Property;

public abstract class TableModel extends AbstractModel {

    public static final long NO_ID = 0;

    public abstract Property.LongProperty getIdProperty();

    public long getId() {
        Long id = get(getIdProperty());
        return id == null ? NO_ID : id;
    }

    public TableModel setId(long id) {
        set(getIdProperty(), id);
        return this;
    }

    public boolean isSaved() {
        return getId() != NO_ID;
    }
}
