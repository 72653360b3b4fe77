/*
 * Converts a check-in between a query row and ContentValues. The session is kept only as an Item
 * with an id, and the user only as id, names and image.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A user showing up (checking in) at a session.
 */
public class Showup extends BaseModel {

    private static final long serialVersionUID = 1L;

    private Item item;
    private User user;

    /**
     * Reads a row of UtilCursor.IShowupQuery.
     */
    public Showup(Cursor cursor) {
        // The Item carries just the session id; its other fields stay unset.
        item = new Item();
        item.setId(cursor.getString(UtilCursor.IShowupQuery.SESSION_ID));
        user = new User();
        user.setId(cursor.getString(UtilCursor.IShowupQuery.USER_ID));
        user.setFirstName(cursor.getString(UtilCursor.IShowupQuery.FIRST_NAME));
        user.setLastName(cursor.getString(UtilCursor.IShowupQuery.LAST_NAME));
        user.setImageUrl(cursor.getString(UtilCursor.IShowupQuery.USER_IMAGE_URL));
    }

    /**
     * Requires item and user to be non-null, since their fields are read without checks.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("showup_id", id);
        cv.put("session_id", item.getId());
        cv.put("user_id", user.getId());
        cv.put("user_first_name", user.getFirstName());
        cv.put("user_last_name", user.getLastName());
        cv.put("user_image_url", user.getImageUrl());
        return cv;
    }

    public Item getItem() {
        return item;
    }

    public User getUser() {
        return user;
    }
}
