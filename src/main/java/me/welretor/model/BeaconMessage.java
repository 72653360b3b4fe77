/*
 * Describes a message tied to one beacon, identified by a beacon id plus major and minor numbers,
 * with a type code, a trigger delay, display text, an action button and an optional active time
 * window. Instances come either from a database cursor read by column position or from explicit
 * values. getContentValues writes them back and stores a missing time as 0, which the cursor
 * constructor turns back into null. getTypeString maps the type code to a string key, and
 * shouldProcessBeaconMessage tests a timestamp against the window.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class BeaconMessage extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String beaconId;
    private int majorId;
    private int minorId;
    private int beaconMessageType;
    private int secondsToTrigger;
    private String name;
    private String title;
    private String body;
    private String actionButtonText;
    private String actionButtonLink;
    private Date startTime;
    private Date endTime;
    /**
     * Set only through its setter: neither constructor fills it and getContentValues does not
     * store it, so it is 0 after a load from the database.
     */
    private int millisecondsToTrigger;

    public int getMillisecondsToTrigger() {
        return millisecondsToTrigger;
    }

    public void setMillisecondsToTrigger(int millisecondsToTrigger) {
        this.millisecondsToTrigger = millisecondsToTrigger;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Codes held in beaconMessageType; getTypeString maps each of them to the matching string key
     * below.
     */
    public static final int TYPE_WELCOME = 1;
    public static final int TYPE_POLL_OR_SURVEY = 2;
    public static final int TYPE_APP_CONTENT = 3;
    public static final int TYPE_EXHIBITOR = 4;

    private static final String STRING_WELCOME = "welcome";
    private static final String STRING_POLL_OR_SURVEY = "surveyorpoll";
    private static final String STRING_APP_CONTENT = "content";
    private static final String STRING_EXHIBITOR = "sponsored";

    /**
     * Reads by position, skipping column 0: 1 is the id, 2 the beacon id, 3 and 4 major and minor,
     * 5 the type, 6 the seconds to trigger, 7 to 11 the name, title, body, button text and button
     * link, and 12 and 13 the start and end times in epoch milliseconds.
     */
    public BeaconMessage(Cursor cursor){
        id = cursor.getString(1);
        beaconId = cursor.getString(2);
        majorId = cursor.getInt(3);
        minorId = cursor.getInt(4);
        beaconMessageType = cursor.getInt(5);
        secondsToTrigger = cursor.getInt(6);
        name = cursor.getString(7);
        title = cursor.getString(8);
        body = cursor.getString(9);
        actionButtonText = cursor.getString(10);
        actionButtonLink = cursor.getString(11);

        // A NULL or 0 start time leaves startTime null, which matches the 0 that getContentValues
        // writes for a missing time.
        if(!cursor.isNull(12)) {
            long startTimeCursor = cursor.getLong(12);
            if(startTimeCursor != 0) {
                startTime = new Date(startTimeCursor);
            }
        }

        // The end time follows the same rule: NULL or 0 gives null.
        if(!cursor.isNull(13)) {
            long endTimeCursor = cursor.getLong(13);
            if(endTimeCursor != 0) {
                endTime = new Date(endTimeCursor);
            }

        }

    }

    /**
     * millisecondsToTrigger is not an argument here, so it stays 0.
     */
    public BeaconMessage(String id, String beaconId, int majorId, int minorId, int beaconMessageType,
                         int secondsToTrigger, String name, String title, String body, String actionButtonText,
                         String actionButtonLink, Date startTime, Date endTime) {
        this.id = id;
        this.beaconId = beaconId;
        this.majorId = majorId;
        this.minorId = minorId;
        this.beaconMessageType = beaconMessageType;
        this.secondsToTrigger = secondsToTrigger;
        this.name = name;
        this.title = title;
        this.body = body;
        this.actionButtonText = actionButtonText;
        this.actionButtonLink = actionButtonLink;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public int getMajorId() {
        return majorId;
    }

    public void setMajorId(int majorId) {
        this.majorId = majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    public void setMinorId(int minorId) {
        this.minorId = minorId;
    }

    public int getBeaconMessageType() {
        return beaconMessageType;
    }

    public void setBeaconMessageType(int beaconMessageType) {
        this.beaconMessageType = beaconMessageType;
    }

    public int getSecondsToTrigger() {
        return secondsToTrigger;
    }

    public void setSecondsToTrigger(int secondsToTrigger) {
        this.secondsToTrigger = secondsToTrigger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public void setActionButtonText(String actionButtonText) {
        this.actionButtonText = actionButtonText;
    }

    public String getActionButtonLink() {
        return actionButtonLink;
    }

    public void setActionButtonLink(String actionButtonLink) {
        this.actionButtonLink = actionButtonLink;
    }

    public ContentValues getContentValues() {

        ContentValues cv = new ContentValues();
        cv.put("beacon_message_id", id);
        cv.put("beacon_id", beaconId);
        cv.put("major_id", majorId);
        cv.put("minor_id", minorId);
        cv.put("beacon_message_type", beaconMessageType);
        cv.put("seconds_to_trigger", secondsToTrigger);
        cv.put("name", name);
        cv.put("title", title);
        cv.put("body", body);
        cv.put("action_button_text", actionButtonText);
        cv.put("action_button_link", actionButtonLink);
        // Dates are stored as epoch milliseconds, and a null date becomes 0. Because the cursor
        // constructor reads 0 as null, a real time of exactly 0 ms would also load as null.
        if(startTime != null) {
            cv.put("start_time", startTime.getTime());
        }
        else{
            cv.put("start_time", 0);
        }
        if(endTime != null){
            cv.put("end_time", endTime.getTime());
        }
        else{
            cv.put("end_time", 0);
        }
        return cv;
    }

    public String getTypeString(){
        // Any code outside 1 to 4, such as 0 or 5, falls through all the branches and returns this
        // empty string.
        String typeString = "";
        if(beaconMessageType == TYPE_WELCOME){
            typeString = STRING_WELCOME;
        }
        else if(beaconMessageType == TYPE_POLL_OR_SURVEY) {
            typeString = STRING_POLL_OR_SURVEY;
        }
        else if(beaconMessageType == TYPE_APP_CONTENT) {
            typeString = STRING_APP_CONTENT;
        }
        else if(beaconMessageType == TYPE_EXHIBITOR) {
            typeString = STRING_EXHIBITOR;
        }
        return typeString;

    }

    /**
     * Returns true unless both bounds are set and the time falls outside them. The bounds are
     * inclusive: with a start of 1000 and an end of 2000, both 1000 and 2000 pass, while 999 and
     * 2001 fail. If either bound is null, the window counts as open and every time passes.
     */
    public boolean shouldProcessBeaconMessage(long datetimeToCheck){
        boolean processBeacon = true;
        if(startTime != null && endTime != null) {
            long startTimeInMillis = startTime.getTime();
            long endTimeInMillis = endTime.getTime();
            if (datetimeToCheck < startTimeInMillis || datetimeToCheck > endTimeInMillis) {
                processBeacon = false;
            }
        }

        return processBeacon;
    }

    @Override
    public String toString() {
        // millisecondsToTrigger is included in the text even though it is never persisted.
        return "BeaconMessage{" +
                "id=" + id +
                ", beaconId='" + beaconId + '\'' +
                ", majorId=" + majorId +
                ", minorId=" + minorId +
                ", beaconMessageType=" + beaconMessageType +
                ", secondsToTrigger=" + secondsToTrigger +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", actionButtonText='" + actionButtonText + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", actionButtonLink='" + actionButtonLink +
                ", millisecondsToTrigger='" + millisecondsToTrigger + '\'' +
                '}';
    }
}
