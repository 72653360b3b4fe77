/*
 * Holds an image URL and converts lists of images to and from JSON text with the Gson the caller
 * passes; the anonymous TypeToken subclass carries the List<Image> type, which erasure would
 * otherwise lose.
 */
package me.welretor.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * An uploaded image.
 */
public class Image extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String url;

    public static List<Image> createImageList(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<List<Image>>() {
        }.getType());
    }

    public static String createImageListJson(List<Image> images, Gson gson) {
        return gson.toJson(images);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
