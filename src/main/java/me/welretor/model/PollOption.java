/*
 * Holds a poll option's id and display name, filled by Gson from the options JSON of a poll.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * An answer option of a poll.
 */
public class PollOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
