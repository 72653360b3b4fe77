/*
 * Pairs a payload of any type with an integer code saying which meeting-request event happened.
 * The codes cover time and requestee events, clicks on accept, confirm, cancel and decline,
 * showing meeting details, a meeting-list sync error, and success or failure results for
 * accepting, declining and cancelling a meeting.
 */
package me.welretor.events;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RequestMeetingEvent<T> {
    public static final int TIME_EVENT = 0;
    public static final int REQUESTEE_EVENT = 1;
    public static final int MEETING_TIME_EVENT = 2;
    public static final int TIME_CLICKED_EVENT = 3;
    public static final int REQUESTEE_CLICKED_EVENT = 4;

    public static final int ACCEPT_MEETING_CLICKED_EVENT = 5;
    public static final int CONFIRM_MEETING_CLICKED_EVENT = 6;
    public static final int CANCEL_MEETING_CLICKED_EVENT = 7;
    public static final int DECLINE_MEETING_CLICKED_EVENT = 8;
    public static final int SHOW_MEETING_DETAILS_EVENT = 9;

    public static final int MEETING_LIST_SYNC_ERROR_EVENT = 10;

    public static final int ACCEPT_MEETING_SUCCESS_EVENT = 11;
    public static final int ACCEPT_MEETING_FAILURE_EVENT = 12;
    public static final int DECLINE_MEETING_SUCCESS_EVENT = 13;
    public static final int DECLINE_MEETING_FAILURE_EVENT = 14;
    public static final int CANCEL_MEETING_SUCCESS_EVENT = 15;
    public static final int CANCEL_MEETING_FAILURE_EVENT = 16;


    /**
     * The annotation lists all seventeen codes, 0 through 16. With SOURCE retention it exists only
     * for lint checks while compiling, so at runtime any int is accepted and nothing checks it.
     */
    @IntDef({TIME_EVENT,REQUESTEE_EVENT,MEETING_TIME_EVENT,TIME_CLICKED_EVENT,REQUESTEE_CLICKED_EVENT, ACCEPT_MEETING_CLICKED_EVENT, CONFIRM_MEETING_CLICKED_EVENT, CANCEL_MEETING_CLICKED_EVENT, DECLINE_MEETING_CLICKED_EVENT, SHOW_MEETING_DETAILS_EVENT, MEETING_LIST_SYNC_ERROR_EVENT, ACCEPT_MEETING_SUCCESS_EVENT, ACCEPT_MEETING_FAILURE_EVENT, DECLINE_MEETING_SUCCESS_EVENT, DECLINE_MEETING_FAILURE_EVENT, CANCEL_MEETING_SUCCESS_EVENT, CANCEL_MEETING_FAILURE_EVENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event{}

    /**
     * The payload type depends on the event and is chosen by whoever builds it, for example a
     * meeting object or an error.
     */
    protected T data;
    protected @Event int eventType;
    public RequestMeetingEvent(T data, @Event int eventType){
        this.data=data;
        this.eventType=eventType;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
