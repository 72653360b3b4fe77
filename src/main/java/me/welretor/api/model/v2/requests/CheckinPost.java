package me.welretor.api.model.v2.requests;

import java.util.List;

import me.welretor.model.activityfeed.MetadataTag;

/**
 * A new status update (check-in): its text, the item it is posted at (may be null) and the
 * mentions and hashtags in the text.
 */
public class CheckinPost {
    private String itemId;
    private String notes;
    private List<MetadataTag> metadataTags;

    public CheckinPost(String itemId, String notes, List<MetadataTag> metadataTags) {
        this.itemId = itemId;
        this.notes = notes;
        this.metadataTags = metadataTags;
    }
}
