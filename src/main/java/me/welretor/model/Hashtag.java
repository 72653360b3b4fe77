package me.welretor.model;

import android.content.ContentValues;

/**
 * A hashtag used in posts, with how often it was used.
 */
public class Hashtag extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private int count;

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("count", count);
        return cv;
    }
}
