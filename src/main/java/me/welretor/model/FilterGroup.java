package me.welretor.model;

/**
 * A group of filters (a track, an exhibitor category, ...) of a list.
 */
public class FilterGroup extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String listId;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getListId() {
        return listId;
    }
}
