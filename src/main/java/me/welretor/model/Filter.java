package me.welretor.model;

import android.content.ContentValues;

import java.util.List;

/**
 * A filter of a filter group, with the items it applies to.
 */
public class Filter extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String color;
    private String filterGroupId;
    private List<String> itemIds;

    public String getFilterGroupId() {
        return filterGroupId;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    /**
     * The row of the filter table, which also carries the group's name, type and list.
     */
    public ContentValues getContentValues(FilterGroup group) {
        ContentValues cv = new ContentValues();
        cv.put("filter_id", id);
        cv.put("filter_name", name);
        cv.put("color", color);
        cv.put("filter_group_id", filterGroupId);
        if (group != null) {
            cv.put("filter_group_name", group.getName());
            cv.put("filter_group_type", group.getType());
            cv.put("list_id", group.getListId());
        }
        return cv;
    }
}
