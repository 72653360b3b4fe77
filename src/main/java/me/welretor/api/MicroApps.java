/*
 * Maps the string names that identify micro apps to enum constants, returning UNKNOWN for any name
 * that has no constant.
 */
package me.welretor.api;

/**
 * Represents microapps as an enum, converted from their String names.
 */
public enum MicroApps {

    TOPIC("topic"),
    AGENDA("agenda"),
    FAVORITES("favorites"),
    PROFILE("profile"),
    LEADERBOARD("leaderboard"),
    TOPICINFO("topicinfo"),
    WEB("web"),
    USERS("users"),
    UNIVERSALFEED("universalFeed"),
    ITEM("item"),
    UPDATE("update"),
    FRIENDS("friends"),
    BADGES("badges"),
    AGENDAGROUP("agendagroup"),
    SUBJECTS("subjects"),
    SURVEY("survey"),
    SETTINGS("settings"),
    MAP("map"),
    PHOTOFEED("photofeed"),
    ABOUT("about"),
    ACTIVITYFEED("activityfeed"),
    ERROR("error"),
    LEADS("leads"),
    QRCODESCANNER("qrcodescanner"),
    POLL("poll"),
    MESSAGES("messages"),
    CHANNELS("channels"),
    UNKNOWN("unknown"),
    MEETINGS("meetings"),
    TARGETEDOFFERS("targetedoffers");

    /**
     * Separate from name(): the stored string "universalFeed" keeps its mixed case, while the
     * constant is UNIVERSALFEED.
     */
    private String name;

    MicroApps(String name) {
        this.name = name;
    }

    /**
     * Scans every constant and matches case-insensitively, so "UniversalFeed" and "UNIVERSALFEED"
     * both give UNIVERSALFEED. A null name never matches and falls through to UNKNOWN.
     */
    public static MicroApps getMicroAppByName(String microAppName) {
        for (MicroApps app : MicroApps.values()) {
            if (app.name.equalsIgnoreCase(microAppName)) {
                return app;
            }
        }

        return MicroApps.UNKNOWN;
    }
}
