/*
 * Converts an event list between a query row and the list table's ContentValues. Type and sort are
 * stored as enum ordinals, so the order of the ListType and ListSortOrder constants is part of the
 * stored format.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A list of the event (sessions, speakers, exhibitors, ...) as the data dump sends it.
 */
public class ListConfig extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String imageUrl;
    private ListType type;
    private ListSortOrder sort;
    private boolean isHidden;
    private String subjectId;

    public ListConfig() {
    }

    /**
     * Reads a row of UtilCursor.IListQuery.
     */
    public ListConfig(Cursor cursor) {
        id = cursor.getString(UtilCursor.IListQuery.LIST_ID);
        name = cursor.getString(UtilCursor.IListQuery.NAME);
        description = cursor.getString(UtilCursor.IListQuery.DESCRIPTION);
        int typeOrdinal = cursor.getInt(UtilCursor.IListQuery.TYPE);
        // An ordinal past the end falls back to REGULAR instead of throwing; for example, 7 with
        // four ListType constants.
        type = typeOrdinal < ListType.values().length ? ListType.values()[typeOrdinal] : ListType.REGULAR;
        int sortOrdinal = cursor.getInt(UtilCursor.IListQuery.SORT);
        // Sort uses the same guard but falls back to UNKNOWN.
        sort = sortOrdinal < ListSortOrder.values().length ? ListSortOrder.values()[sortOrdinal] : ListSortOrder.UNKNOWN;
        imageUrl = cursor.getString(UtilCursor.IListQuery.IMAGE_URL);
        // Only 1 reads as hidden; any other stored value means visible.
        isHidden = cursor.getInt(UtilCursor.IListQuery.IS_HIDDEN) == 1;
    }

    public String getName() {
        return name;
    }

    /**
     * The row of the list table; type and sort are kept by ordinal.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("list_id", id);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("image_url", imageUrl);
        // A null type is stored as REGULAR and a null sort as ALPHABETICAL, so an unset sort reads
        // back as ALPHABETICAL rather than UNKNOWN.
        cv.put("type", (type == null ? ListType.REGULAR : type).ordinal());
        cv.put("sort", (sort == null ? ListSortOrder.ALPHABETICAL : sort).ordinal());
        cv.put("is_hidden", isHidden ? 1 : 0);
        cv.put("subject_id", subjectId);
        return cv;
    }
}
