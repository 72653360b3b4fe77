package me.welretor.model;

/**
 * A level (floor) of the event map.
 */
public class MapLevel extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }
}
