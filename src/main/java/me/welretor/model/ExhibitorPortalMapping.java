/*
 * Links an item id to an exhibitor portal id, with the mapping's own id kept in BaseModel.
 * getContentValuesForExhibitorPortalMapping writes the three ids under named columns. Equality
 * uses the two linked ids plus the inherited updated value and disabled flag.
 */
package me.welretor.model;

import android.content.ContentValues;

public class ExhibitorPortalMapping extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String exhibitorPortalId;
    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getExhibitorPortalId() {
        return exhibitorPortalId;
    }

    public void setExhibitorPortalId(String exhibitorPortalId) {
        this.exhibitorPortalId = exhibitorPortalId;
    }

    /**
     * Writes only the three ids; the updated value and disabled flag that equals relies on are not
     * stored here.
     */
    public ContentValues getContentValuesForExhibitorPortalMapping() {
        ContentValues cv = new ContentValues();
        cv.put("mapping_id", id);
        cv.put("item_id", itemId);
        cv.put("exhibitor_portal_id", exhibitorPortalId);
        return cv;
    }

    @Override
    public String toString() {
        return "ExhibitorPortalMapping{" + "itemId='" + itemId + '\'' + ", exhibitorPortalId='" + exhibitorPortalId + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExhibitorPortalMapping)) return false;

        ExhibitorPortalMapping that = (ExhibitorPortalMapping) o;

        // The mapping id itself is not compared, so two mappings that link the same item to the
        // same portal, with the same updated value and flag, are equal.
        return isDisabled() == that.isDisabled()
                && (itemId != null ? itemId.equals(that.itemId) : that.itemId == null)
                && (exhibitorPortalId != null ? exhibitorPortalId.equals(that.exhibitorPortalId) : that.exhibitorPortalId == null)
                && (updated != null ? updated.equals(that.updated) : that.updated == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (itemId != null ? itemId.hashCode() : 0);
        result = 31 * result + (exhibitorPortalId != null ? exhibitorPortalId.hashCode() : 0);
        result = 31 * result + (updated != null ? updated.hashCode() : 0);
        result = 31 * result + (isDisabled() ? 1 : 0);
        return result;
    }
}
