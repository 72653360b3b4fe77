package me.welretor.model;

import java.io.Serializable;

/**
 * Something a post is tied to: an item or a user named in it.
 */
public class CheckInAssociation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
}
