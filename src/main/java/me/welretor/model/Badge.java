/*
 * Holds one badge's name, description, enabled and disabled image URLs and display order, with its
 * id kept in BaseModel. The cursor constructor reads a badge by column position, and
 * getContentValues writes it back under named columns. isAcquired is never loaded or stored, so
 * callers must set it after each load. equals and hashCode cover the id, name, description and
 * both URLs.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Badge extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String disabledImageUrl;
    private String imageUrl;
    private int displayOrder;

    /**
     * Transient, so Java serialization skips it, and getContentValues does not write it; after any
     * load it is false until set again.
     */
    public transient boolean isAcquired;

    public Badge() {
    }

    /**
     * Reads by position, not by name: column 1 is the id, 2 the name, 3 the description, 4 the
     * disabled image URL, 5 the image URL and 6 the display order, while column 0 is skipped. The
     * cursor must already sit on a row, and its query must return the columns in this order.
     */
    public Badge(Cursor cursor) {

        id = cursor.getString(1);
        name = cursor.getString(2);
        description = cursor.getString(3);
        imageUrl = cursor.getString(5);
        disabledImageUrl = cursor.getString(4);
        displayOrder = cursor.getInt(6);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisabledImageUrl() {
        return disabledImageUrl;
    }

    public void setDisabledImageUrl(String disabledImageUrl) {
        this.disabledImageUrl = disabledImageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /**
     * Keys are column names while the cursor constructor reads by position, so a change to the
     * table layout has to be made in both places.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("badge_id", id);
        cv.put("name", name);
        cv.put("badge_description", description);
        cv.put("badge_image_url", imageUrl);
        cv.put("badge_disabled_image_url", disabledImageUrl);
        cv.put("badges_display_order", displayOrder);
        return cv;
    }

    @Override
    public String toString() {
        return "Badge [name=" + name + ", description=" + description + ", disabledImageUrl="
                + disabledImageUrl + ", imageUrl=" + imageUrl + ", displayOrder=" + displayOrder + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Badge badge = (Badge) o;

        // id and name are compared without a null check, so both must be set; description and the
        // URLs may be null and then match only another null. displayOrder is not compared.
        return id.equals(badge.id)
                && (description != null ? description.equals(badge.description) : badge.description == null)
                && (disabledImageUrl != null ? disabledImageUrl.equals(badge.disabledImageUrl)
                : badge.disabledImageUrl == null)
                && (imageUrl != null ? imageUrl.equals(badge.imageUrl) : badge.imageUrl == null)
                && name.equals(badge.name);
    }

    @Override
    public int hashCode() {
        // Starts from BaseModel's hash and folds in name, description and both URLs with the
        // multiply-by-31 scheme, with a null optional field adding 0; name must be non-null.
        int result = super.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (disabledImageUrl != null ? disabledImageUrl.hashCode() : 0);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        return result;
    }
}
