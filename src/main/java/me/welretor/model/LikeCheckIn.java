/*
 * Pairs a like with its post id and user, and turns lists of likes to and from JSON with a
 * caller-supplied Gson; the anonymous TypeToken keeps the element type, so parsed entries are
 * LikeCheckIn objects.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * A like of a post of the activity feed.
 */
public class LikeCheckIn extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String checkInId;
    private User user;

    public static List<LikeCheckIn> createLikeList(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<List<LikeCheckIn>>() {
        }.getType());
    }

    public static String createLikeListJson(List<LikeCheckIn> likes, Gson gson) {
        return gson.toJson(likes);
    }

    public String getCheckInId() {
        return checkInId;
    }

    public User getUser() {
        return user;
    }
}
