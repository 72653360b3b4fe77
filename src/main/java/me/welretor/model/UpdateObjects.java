package me.welretor.model;

import java.io.Serializable;

/**
 * An update entry of the event configuration; its icon ships in the event's asset package.
 */
public class UpdateObjects implements Serializable {

    private static final long serialVersionUID = 1L;

    private String icon;

    public String getIcon() {
        return icon;
    }
}
