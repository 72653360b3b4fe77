/*
 * Models a joinable group read from one group-query row, keeping its id and name plus a selection
 * flag.
 */
package me.welretor.model;

import android.database.Cursor;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A group (interest) that attendees can join.
 */
public class UserGroup extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Because it is transient, serialization leaves it out, so a deserialized group comes back
     * unchecked.
     */
    private transient boolean checked;

    /**
     * Reads a row of UtilCursor.IGroupsQuery.
     */
    public UserGroup(Cursor cursor) {
        id = cursor.getString(UtilCursor.IGroupsQuery.GROUP_ID);
        name = cursor.getString(UtilCursor.IGroupsQuery.GROUP_NAME);
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
