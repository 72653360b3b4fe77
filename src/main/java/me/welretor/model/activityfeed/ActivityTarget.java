/*
 * Holds what an activity points at, copied from the target columns of one activity-query row. It
 * keeps the identifier, the display text, the image URL and the data, fact and item type strings.
 * All values are set once in the constructor and afterwards only read, since the class has no
 * setters.
 */
package me.welretor.model.activityfeed;

import android.database.Cursor;

import java.io.Serializable;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * What an activity is about: an item, a user or a fact.
 */
public class ActivityTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String dataType;
    private String fact;
    private String factType;
    private String itemType;

    /**
     * Reads the target columns of a row of UtilCursor.IActivityQuery.
     */
    public ActivityTarget(Cursor c) {
        description = c.getString(UtilCursor.IActivityQuery.TARGET_DESCRIPTION);
        id = c.getString(UtilCursor.IActivityQuery.TARGET_ID);
        imageUrl = c.getString(UtilCursor.IActivityQuery.TARGET_IMAGE_URL);
        name = c.getString(UtilCursor.IActivityQuery.TARGET_NAME);
        dataType = c.getString(UtilCursor.IActivityQuery.TARGET_DATA_TYPE);
        fact = c.getString(UtilCursor.IActivityQuery.TARGET_FACT);
        factType = c.getString(UtilCursor.IActivityQuery.TARGET_FACT_TYPE);
        itemType = c.getString(UtilCursor.IActivityQuery.TARGET_ITEM_TYPE);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDataType() {
        return dataType;
    }

    public String getFact() {
        return fact;
    }

    public String getFactType() {
        return factType;
    }

    public String getItemType() {
        return itemType;
    }
}
