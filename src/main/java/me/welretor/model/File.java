/*
 * Holds one file entry and turns it into a row for the local file table.
 */
package me.welretor.model;

import android.content.ContentValues;

/**
 * A file or link of a files list.
 */
public class File extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String url;
    private int displayOrder;
    private String listId;

    /**
     * Every column key is prefixed file_, and the inherited id becomes file_id; null fields are
     * still put, so they clear their columns on update.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("file_id", id);
        cv.put("file_name", name);
        cv.put("file_url", url);
        cv.put("file_display_order", displayOrder);
        cv.put("file_list_id", listId);
        return cv;
    }
}
