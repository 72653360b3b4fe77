package me.welretor.model;

import android.content.ContentValues;

/**
 * A user that can be mentioned in a post.
 */
public class Mention extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;
    private String imageUrl;

    /**
     * A mentioned user is known only by name and image, so the user row is not complete.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("user_id", id);
        cv.put("first_name", firstName);
        cv.put("last_name", lastName);
        cv.put("image_url", imageUrl);
        cv.put("is_complete", 0);
        return cv;
    }
}
