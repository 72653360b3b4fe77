package me.welretor.model;

import android.content.ContentValues;

/**
 * A directed relation between two items, such as a session and its speaker.
 */
public class ItemRelationship extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String type;
    private String sourceItemId;
    private String targetItemId;

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("item_relationship_id", id);
        cv.put("item_relationship_type", type);
        cv.put("source_item_id", sourceItemId);
        cv.put("target_item_id", targetItemId);
        return cv;
    }
}
