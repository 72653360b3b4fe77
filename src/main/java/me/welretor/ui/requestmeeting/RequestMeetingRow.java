package me.welretor.ui.requestmeeting;

/**
 * What a row of the meeting request screens hands back when chosen: a duration in minutes, a booth
 * staff member or a time slot, as the event type says.
 */
public class RequestMeetingRow {

    private final Object mData;

    public RequestMeetingRow(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
