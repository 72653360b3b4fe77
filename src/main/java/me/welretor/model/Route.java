/*
 * Turns a route name string into a RouteType and carries the ids a route may need: item, survey,
 * room and meeting. Names are looked up, lowercased, in a fixed map that is built once at class
 * load. The type defaults to ERROR, and the String setter replaces it with the lookup result,
 * which can be null.
 */
package me.welretor.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Route {

    /**
     * The WEB route's key is "http", so setType("HTTP") lowercases to "http" and yields WEB. The
     * other keys are the constant names in lowercase, except ACTIVITY_FEED, whose key
     * "activityfeed" has no underscore.
     */
    private static final String WEB = "http";
    private static final String SURVEY = "survey";
    private static final String ITEM = "item";
    private static final String ERROR = "error";
    private static final String CHECKIN = "checkin";
    private static final String PROFILE = "profile";
    private static final String AGENDA = "agenda";
    private static final String ACTIVITY_FEED = "activityfeed";
    private static final String ACTIVITY = "activity";
    private static final String TOPICINFO = "topicinfo";
    private static final String UPDATE = "update";
    private static final String SHOWUP = "showup";
    private static final String ABOUT = "about";
    private static final String MAP = "map";
    private static final String LEADERBOARD = "leaderboard";
    private static final String FRIENDS = "friends";
    private static final String QRCODESCANNER = "qrcodescanner";
    private static final String USERS = "users";
    private static final String TOPIC = "topic";
    private static final String LEADS = "leads";
    private static final String FAVORITES = "favorites";
    private static final String PHOTOFEED = "photofeed";
    private static final String HASHTAG = "hashtag";
    private static final String POLL = "poll";
    private static final String MESSAGES = "messages";
    /**
     * These two keys are public, so other code can build matching route names.
     */
    public static final String CHANNELS = "channels";
    public static final String MEETINGS = "meetings";

    /**
     * Holds exactly one lowercase key for each of the 27 RouteType constants; an added constant
     * stays unreachable from setType(String) until it gets a put below.
     */
    private static final Map<String,RouteType> routeTypeMap;

    static{
        Map<String,RouteType> m = new HashMap<>();
        m.put(ITEM, RouteType.ITEM);
        m.put(SURVEY,RouteType.SURVEY);
        m.put(ERROR, RouteType.ERROR);
        m.put(WEB, RouteType.WEB);
        m.put(CHECKIN, RouteType.CHECKIN);
        m.put(PROFILE, RouteType.PROFILE);
        m.put(AGENDA, RouteType.AGENDA);
        m.put(ACTIVITY_FEED, RouteType.ACTIVITY_FEED);
        m.put(ACTIVITY, RouteType.ACTIVITY);
        m.put(TOPICINFO, RouteType.TOPICINFO);
        m.put(UPDATE, RouteType.UPDATE);
        m.put(SHOWUP, RouteType.SHOWUP);
        m.put(ABOUT, RouteType.ABOUT);
        m.put(MAP, RouteType.MAP);
        m.put(LEADERBOARD, RouteType.LEADERBOARD);
        m.put(FRIENDS, RouteType.FRIENDS);
        m.put(QRCODESCANNER, RouteType.QRCODESCANNER);
        m.put(USERS, RouteType.USERS);
        m.put(TOPIC, RouteType.TOPIC);
        m.put(LEADS, RouteType.LEADS);
        m.put(FAVORITES, RouteType.FAVORITES);
        m.put(PHOTOFEED, RouteType.PHOTOFEED);
        m.put(HASHTAG, RouteType.HASHTAG);
        m.put(POLL, RouteType.POLL);
        m.put(MESSAGES, RouteType.MESSAGES);
        m.put(CHANNELS, RouteType.CHANNELS);
        m.put(MEETINGS, RouteType.MEETINGS);
        // Wrapping the map makes any later put throw UnsupportedOperationException, so lookups see
        // the same table after class initialization.
        routeTypeMap = Collections.unmodifiableMap(m);
    }

    private String itemId = null;
    /**
     * Stays ERROR until one of the setType overloads runs.
     */
    private RouteType type = RouteType.ERROR;
    private String surveyId = null;
    private String roomId = null;
    private String meetingId = null;


    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public RouteType getType() {
        return type;
    }

    /**
     * Lowercases using the root locale. A name not in the map sets the type to null,
     * not ERROR. A null argument throws.
     */
    public void setType(String type) {
        this.type = routeTypeMap.get(type.toLowerCase(Locale.ROOT));
    }

    /**
     * Stores the argument unchanged, null included, and skips the map lookup.
     */
    public void setType(RouteType type) {
        this.type = type;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * The declaration order differs from the map's, and shown code does not use the ordinals; name
     * lookups go only through routeTypeMap.
     */
    public enum RouteType {
        WEB, SURVEY, ITEM, ERROR, CHECKIN, PROFILE, AGENDA, ACTIVITY_FEED,
        ACTIVITY, TOPICINFO, SHOWUP, UPDATE, ABOUT, LEADERBOARD, MAP, FRIENDS, LEADS, QRCODESCANNER
        , USERS, TOPIC, FAVORITES, PHOTOFEED, HASHTAG, POLL, MESSAGES, CHANNELS, MEETINGS
    }

}
