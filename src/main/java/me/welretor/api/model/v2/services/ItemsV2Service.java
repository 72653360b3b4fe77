/*
 * Builds the v2 API requests for items and sends each one at once. Each method fills an item URL
 * template through createApiV2Url, adds a JSON body for writes, and gives ApiRequestBuilder a
 * parser for the matching ApiResponse type. Results reach the caller only through the
 * NetworkRequestCallBack; nothing is returned and no state is kept between calls.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.AttendeeScan;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;
import me.welretor.model.ItemRating;
import me.welretor.model.Showup;

/**
 * Items (sessions, speakers, exhibitors, ...): one item, its ratings, check-ins, the user's
 * favorites and the attendance scanned at a session.
 */
public class ItemsV2Service extends BaseService {

    /**
     * Each template holds one %s, which takes the id passed to the method.
     */
    private static final String ITEM_URL = "items/%s";
    private static final String ITEM_RATINGS_URL = "items/%s/ratings";
    private static final String ITEM_SHOWUPS_URL = "items/%s/showups";
    private static final String ATTENDANCE_URL = "items/%s/attendance";
    private static final String FAVORITES_URL = "items/%s/favorites";

    public void getItem(String itemId, NetworkRequestCallBack<Item> callBack) {
        // The anonymous TypeToken subclass keeps the full generic type ApiResponse<Item> at run
        // time. Gson needs it to parse the wrapped value despite type erasure, and the same
        // pattern recurs in every method here.
        ApiRequestBuilder.get(createApiV2Url(ITEM_URL, itemId), new TypeToken<ApiResponse<Item>>() {
        }.getType(), callBack).execute();
    }

    public void getItemRatings(String itemId, NetworkRequestCallBack<List<ItemRating>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(ITEM_RATINGS_URL, itemId), new TypeToken<ApiResponse<List<ItemRating>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * For rating 4 and comment "good", the body is {"Rating":4,"Comment":"good"}. The answer is
     * parsed as the rating.
     */
    public void rateItem(String itemId, int rating, String comment, NetworkRequestCallBack<ItemRating> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Rating", rating);
        body.addProperty("Comment", comment);
        new ApiRequestBuilder<ItemRating>()
                .setUrl(createApiV2Url(ITEM_RATINGS_URL, itemId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<ItemRating>forType(new TypeToken<ApiResponse<ItemRating>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * A check-in carries nothing besides the item in the path, so the body is an empty JSON
     * object.
     */
    public void createShowup(String itemId, NetworkRequestCallBack<Showup> callBack) {
        new ApiRequestBuilder<Showup>()
                .setUrl(createApiV2Url(ITEM_SHOWUPS_URL, itemId))
                .setMethod(Request.Method.POST)
                .setBody("{}")
                .setParser(BaseJsonParser.<Showup>forType(new TypeToken<ApiResponse<Showup>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Adds the item to the user's favorites (bookmarks), or with bookmark false removes it; the
     * answer is the favorite.
     */
    public void setFavorite(String itemId, boolean bookmark, NetworkRequestCallBack<ItemFavorite> callBack) {
        ApiRequestBuilder<ItemFavorite> builder = new ApiRequestBuilder<ItemFavorite>()
                .setUrl(createApiV2Url(FAVORITES_URL, itemId))
                .setMethod(bookmark ? Request.Method.POST : Request.Method.DELETE)
                .setParser(BaseJsonParser.<ItemFavorite>forType(new TypeToken<ApiResponse<ItemFavorite>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack);
        // Only the POST carries a body; the DELETE is sent without one.
        if (bookmark) {
            builder.setBody("{}");
        }
        builder.build().execute();
    }

    /**
     * The scans recorded for the session, parsed as one list.
     */
    public void getSessionAttendance(String sessionId, NetworkRequestCallBack<List<AttendeeScan>> callBack) {
        ApiRequestBuilder.get(createApiV2Url(ATTENDANCE_URL, sessionId), new TypeToken<ApiResponse<List<AttendeeScan>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * createdAt is in milliseconds since the epoch. It is turned into a Date and written by the v2
     * serializer so it follows the same date format as other v2 bodies; 0 becomes the start of the
     * epoch in that format.
     */
    public void createSessionAttendance(String sessionId, String identifier, String scannedData, long createdAt,
                                        NetworkRequestCallBack<AttendeeScan> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Identifier", identifier);
        body.addProperty("ScannedData", scannedData);
        body.add("Created", getV2JsonSerializer().toJsonTree(new Date(createdAt)));
        new ApiRequestBuilder<AttendeeScan>()
                .setUrl(createApiV2Url(ATTENDANCE_URL, sessionId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<AttendeeScan>forType(new TypeToken<ApiResponse<AttendeeScan>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
