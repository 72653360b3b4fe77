/*
 * Carries one rating between the local ratings query and the table. The Cursor constructor builds
 * the rating together with partial Item and User objects holding only the columns the query joins
 * in. getContentValues writes back only their ids, so those partial objects are never written in
 * full here.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import me.welretor.ui.itemlists.UtilCursor;

/**
 * A rating (1 to 5) with an optional review that a user gave an item.
 */
public class ItemRating extends BaseModel {

    private static final long serialVersionUID = 1L;

    private Item item;
    private User source;
    private int rating;
    private String comments;

    /**
     * Reads a row of UtilCursor.IItemRatingsQuery.
     */
    public ItemRating(Cursor cursor) {
        id = cursor.getString(UtilCursor.IItemRatingsQuery.RATING_ID);
        comments = cursor.getString(UtilCursor.IItemRatingsQuery.COMMENTS);
        // The CREATED column fills the inherited updated field and is wrapped as is, so a stored 0
        // becomes the epoch instant rather than null.
        updated = new Date(cursor.getLong(UtilCursor.IItemRatingsQuery.CREATED));
        isDisabled = cursor.getInt(UtilCursor.IItemRatingsQuery.IS_DISABLED) == 1;
        rating = cursor.getInt(UtilCursor.IItemRatingsQuery.RATING);
        // Only id, list, image, name and description are set, and every other Item field stays at
        // its default; saving this item through Item.getContentValues would write nulls and zeros
        // for the rest.
        item = new Item();
        item.setId(cursor.getString(UtilCursor.IItemRatingsQuery.ITEM_ID));
        item.setListId(cursor.getString(UtilCursor.IItemRatingsQuery.ITEM_TOPIC_ID));
        item.setImageUrl(cursor.getString(UtilCursor.IItemRatingsQuery.ITEM_IMAGE_URL));
        item.setName(cursor.getString(UtilCursor.IItemRatingsQuery.ITEM_NAME));
        item.setDescription(cursor.getString(UtilCursor.IItemRatingsQuery.ITEM_DESCRIPTION));
        // The rater is rebuilt the same way from the USER_ columns, holding only id, user name,
        // names, image, title and company.
        source = new User();
        source.setId(cursor.getString(UtilCursor.IItemRatingsQuery.USER_ID));
        source.setUserName(cursor.getString(UtilCursor.IItemRatingsQuery.USER_USER_NAME));
        source.setFirstName(cursor.getString(UtilCursor.IItemRatingsQuery.USER_FIRST_NAME));
        source.setLastName(cursor.getString(UtilCursor.IItemRatingsQuery.USER_LAST_NAME));
        source.setImageUrl(cursor.getString(UtilCursor.IItemRatingsQuery.USER_IMAGE_URL));
        source.setTitle(cursor.getString(UtilCursor.IItemRatingsQuery.USER_TITLE));
        source.setCompany(cursor.getString(UtilCursor.IItemRatingsQuery.USER_COMPANY));
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("rating_id", id);
        // item has to be set, because its id is read without a null check; a missing source, by
        // contrast, gives a null user_id.
        cv.put("item_id", item.getId());
        cv.put("user_id", source == null ? null : source.getId());
        cv.put("rating", rating);
        cv.put("comments", comments);
        // A null updated is written as 0.
        cv.put("updated", updated == null ? 0 : updated.getTime());
        cv.put("is_disabled", isDisabled ? 1 : 0);
        return cv;
    }

    public Item getItem() {
        return item;
    }

    public User getSource() {
        return source;
    }

    public int getRating() {
        return rating;
    }

    public String getComments() {
        return comments;
    }
}
