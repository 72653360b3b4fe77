/*
 * Holds one comment on a post and converts comment lists to and from JSON with a Gson instance
 * that the caller supplies.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * A comment on a post of the activity feed.
 */
public class CheckinComment extends BaseModel {

    private static final long serialVersionUID = 1L;

    private User user;
    private String comment;
    private Date created;

    public static List<CheckinComment> createCommentList(String json, Gson gson) {
        // The anonymous TypeToken subclass keeps the List element type, so Gson builds
        // CheckinComment objects rather than generic maps.
        return gson.fromJson(json, new TypeToken<List<CheckinComment>>() {
        }.getType());
    }

    public static String createCommentListJson(List<CheckinComment> comments, Gson gson) {
        return gson.toJson(comments);
    }

    public User getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreated() {
        return created;
    }
}
