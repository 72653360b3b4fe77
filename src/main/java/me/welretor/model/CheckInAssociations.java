package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Reads and writes the associations of a post as they are kept in the activity table.
 */
public class CheckInAssociations {

    public static List<CheckInAssociation> createLikeList(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<List<CheckInAssociation>>() {
        }.getType());
    }

    public static String createCheckinAssociationListJson(List<CheckInAssociation> associations, Gson gson) {
        return gson.toJson(associations);
    }
}
