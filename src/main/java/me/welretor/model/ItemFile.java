/*
 * Holds one file attached to an item, with a name, URL and display order, and with the file's own
 * id kept in BaseModel. The cursor constructor reads it by column position, and makeContentValues
 * writes it back under columns prefixed item_file_.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class ItemFile extends BaseModel implements Serializable {

    private static final long serialVersionUID = -5134729260538091524L;

    private String itemId;
    private String name;
    private String url;
    private int displayOrder;


    public ItemFile() {

    }

    /**
     * Skips column 0; columns 1 to 5 give the id, name, URL, display order and item id, so the
     * query must select them in that order.
     */
    public ItemFile(Cursor cursor) {
        id = cursor.getString(1);
        name = cursor.getString(2);
        url = cursor.getString(3);
        displayOrder = cursor.getInt(4);
        itemId = cursor.getString(5);
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * These column names must stay in step with the positions the cursor constructor reads; the id
     * comes through getId rather than the field.
     */
    public ContentValues makeContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("item_file_id", this.getId());
        cv.put("item_file_name", name);
        cv.put("item_file_url", url);
        cv.put("item_file_item_id", itemId);
        cv.put("item_file_display_order", this.displayOrder);
        return cv;
    }

    @Override
    public String toString() {
        return "ItemFiles [itemId=" + itemId + ", name=" + name + ", url=" + url + ", displayOrder="
                + displayOrder + "]";
    }

}
