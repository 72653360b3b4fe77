/*
 * Holds the data of one push notification for Gson mapping: the nested aps alert, a title,
 * details, a route, a numeric message type, and chat or meeting references. The alert text is kept
 * inside a private Aps object and exposed only as a String. The TYPE_ constants give the numbers
 * that pushNotificationType is compared against, and the alert label strings are public constants.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.repacked.StringUtils;

public class Payload implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String UPDATE_ALERT = "Update Alert";
    public static final String MENTION_ALERT = "Mention Alert";
    public static final String LIKE_ALERT = "Like Alert";
    public static final String COMMENT_ALERT = "Comment Alert";

    /**
     * Maps the JSON key "aps" to the nested Aps object, whose only field is read from the key
     * "alert".
     */
    @SerializedName("aps")
    private Aps aps;
    private int checkInId;
    private String title;
    private String details;
    private String route;
    /**
     * PushMessageType declares no retention, so by Java's default it is not visible through
     * reflection at runtime and adds no check on the int.
     */
    @PushMessageType
    private int pushNotificationType;

    private String meetingId;
    private int messageIndex;
    private String messagePreview;
    private String roomId;
    private String fromUserId;
    private String fromUserName;

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public int getMessageIndex() {
        return messageIndex;
    }

    public void setMessageIndex(int messageIndex) {
        this.messageIndex = messageIndex;
    }

    public String getMessagePreview() {
        return messagePreview;
    }

    public void setMessagePreview(String messagePreview) {
        this.messagePreview = messagePreview;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    /**
     * Returns the alert text, not the Aps object, and gives "" when there is no Aps or its alert
     * is null or empty.
     */
    public String getAps() {
        return aps == null || StringUtils.isEmpty(aps.getAlert()) ? "" : aps.getAlert();
    }

    /**
     * Copies only the alert into this payload's own Aps, which is created on the first call. The
     * "" + concatenation turns a null alert into the text "null", which getAps then returns. A
     * null argument throws.
     */
    public void setAps(Payload.Aps aps) {
        if (this.aps == null) {
            this.aps = new Aps();
        }
        this.aps.setAlert("" + aps.getAlert());
    }

    public int getCheckinId() {
        return checkInId;
    }

    public void setCheckinId(int checkinId) {
        checkInId = checkinId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public int getPushNotificationType() {
        return pushNotificationType;
    }

    public void setPushNotificationType(int pushNotificationType) {
        this.pushNotificationType = pushNotificationType;
    }

    @Override
    public String toString() {
        // Aps does not override toString, so the aps entry prints as the default object text
        // rather than the alert. meetingId is not printed.
        return "Payload{" +
                "aps=" + aps +
                ", checkInId=" + checkInId +
                ", title='" + title + '\'' +
                ", details='" + details + '\'' +
                ", route='" + route + '\'' +
                ", pushNotificationType=" + pushNotificationType +
                ", messageIndex='" + messageIndex + '\'' +
                ", messagePreview='" + messagePreview + '\'' +
                ", roomId=" + roomId +
                ", fromUserId=" + fromUserId +
                ", fromUserName='" + fromUserName + '\'' +
                '}';
    }

    /**
     * Inner model class for Aps
     */
    private static class Aps implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("alert")
        private String alert;

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }
    }

    public @interface PushMessageType {
    }

    /**
     * Values 0 through 7 for pushNotificationType.
     */
    public static final int TYPE_WEB_LINKED_PUSH = 0;
    public static final int TYPE_CHECKIN = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_WAITLIST = 4;
    public static final int TYPE_CHAT = 5;
    public static final int TYPE_CHANNEL = 6;
    public static final int TYPE_MEETING = 7;

    /**
     * Declares no members and is not applied to any field in this class.
     */
    public @interface PushMessageTitle {
    }
}
