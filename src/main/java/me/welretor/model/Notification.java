/*
 * Turns a notification into a row of the notifications table. The source user is flattened to its
 * id, and the description's metadata tags become JSON through MetadataTagListHelper, using a Gson
 * parser from Utils.
 */
package me.welretor.model;

import android.content.ContentValues;

import java.util.List;

import me.welretor.image.Utils;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.util.MetadataTagListHelper;

/**
 * A notification for the current user, from the user dump.
 */
public class Notification extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String type;
    private User source;
    private String targetId;
    private boolean isHidden;
    private String route;
    private String postImageUrl;
    private List<MetadataTag> descriptionMetadataTags;

    /**
     * The row of the notifications table; the metadata tags of the description are kept as JSON.
     */
    public static ContentValues getContentValuesForNotification(Notification notification) {
        ContentValues cv = new ContentValues();
        cv.put("notification_id", notification.id);
        cv.put("notification_title", notification.title);
        cv.put("notification_description", notification.description);
        cv.put("notification_type", notification.type);
        // Only the source user's id is stored; a missing source gives a null column.
        cv.put("notification_source_id", notification.source == null ? null : notification.source.getId());
        cv.put("notification_target_id", notification.targetId);
        // Booleans are stored as 1 or 0.
        cv.put("notification_is_hidden", notification.isHidden ? 1 : 0);
        cv.put("notification_route", notification.route);
        cv.put("notification_post_image_url", notification.postImageUrl);
        // With no tags, whether null or empty, the column is left out of the values entirely
        // rather than written as empty JSON.
        if (notification.descriptionMetadataTags != null && !notification.descriptionMetadataTags.isEmpty()) {
            cv.put("notification_description_metadata_tags", MetadataTagListHelper
                    .createMetadataTagListJson(notification.descriptionMetadataTags, Utils.createGsonParser()));
        }
        // A missing update time is stored as 0 instead of null.
        cv.put("notification_updated", notification.updated == null ? 0 : notification.updated.getTime());
        return cv;
    }

    public User getSource() {
        return source;
    }
}
