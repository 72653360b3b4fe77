package me.welretor.model;

import android.content.ContentValues;

import java.util.Date;

/**
 * A photo posted in the event's activity feed.
 */
public class PhotoFeed extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String activityId;
    private Date created;
    private int numberOfComments;
    private int numberOfLikes;
    private String image;

    /**
     * The row of the photo feed table.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("activity_id", activityId);
        cv.put("created", created == null ? 0 : created.getTime());
        cv.put("numberOfComments", numberOfComments);
        cv.put("numberOfLikes", numberOfLikes);
        cv.put("image", image);
        return cv;
    }
}
