/*
 * Keeps one Meeting for the whole request flow: the constructors set the requestor and the default
 * length, and setters fill in the rest as the screens collect it. setMinutes and setTime both
 * recompute the end time from start plus length, so the end is right whichever of them is called
 * last. Each availability lookup clears the cached answer, then passes the new answer or the error
 * to every registered callback. Callers join with addCallback and stay registered until they
 * remove themselves.
 */
package me.welretor.ui.requestmeeting;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingModel;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;

/**
 * Holds the meeting request that the request screens fill in step by step, fetches the free times
 * of the person asked and sends the finished request.
 */
public class MeetingRequestHandler {

    public interface MeetingAvailabilityCallback {
        void onResult(MeetingRequestResponse meetingRequestResponse);

        void onError(VolleyError error);
    }

    /**
     * getMeetingRequest returns this same object, so changes a caller makes to it are part of what
     * sendMeetingRequest sends.
     */
    private final Meeting mMeetingRequest = new Meeting();
    private MeetingRequestResponse mMeetingRequestResponse;
    private final List<MeetingAvailabilityCallback> mCallbacks = new ArrayList<>();
    /**
     * The length last asked about; getMeetingAvailability changes it without touching the
     * Meeting's minutes, while setMinutes changes both.
     */
    private int mCurrentDuration = RequestMeetingActivity.DEFAULT_TIME_SLOT;

    public MeetingRequestHandler(User currentUser) {
        mMeetingRequest.setMeetingRequestor(currentUser);
        mMeetingRequest.setMinutes(mCurrentDuration);
    }

    public MeetingRequestHandler(User currentUser, User requestee) {
        this(currentUser);
        mMeetingRequest.setMeetingRequestee(requestee);
    }

    public Meeting getMeetingRequest() {
        return mMeetingRequest;
    }

    public MeetingRequestResponse getMeetingRequestResponse() {
        return mMeetingRequestResponse;
    }

    public int getCurrentDuration() {
        return mCurrentDuration;
    }

    /**
     * Asks for the free times of the user for a meeting of the given length. The last answer is
     * kept until the next request, and every registered callback hears of it.
     */
    public void getMeetingAvailability(User user, int minutes) {
        mCurrentDuration = minutes;
        // Cleared before the call so getMeetingRequestResponse returns null while a lookup is
        // still out.
        mMeetingRequestResponse = null;
        ServerApi.getMeetingAvailability(user.getUserId(), minutes, new NetworkRequestCallBack<MeetingRequestResponse>() {
            @Override
            protected void handleResponse(ApiResponse<MeetingRequestResponse> response) {
                mMeetingRequestResponse = response.getValue();
                // Iterating over a copy lets a callback add or remove callbacks while it is being
                // notified, without a ConcurrentModificationException.
                for (MeetingAvailabilityCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onResult(mMeetingRequestResponse);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The base class handles the error first; the callbacks are told after.
                super.onErrorResponse(error);
                for (MeetingAvailabilityCallback callback : new ArrayList<>(mCallbacks)) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Sends the filled-in request; the server answers with the meeting it created.
     */
    public void sendMeetingRequest(NetworkRequestCallBack<MeetingModel> callback) {
        ServerApi.requestMeeting(mMeetingRequest, callback);
    }

    public void addCallback(MeetingAvailabilityCallback callback) {
        // There is no duplicate check: a callback added twice hears each result twice, and remove
        // takes out only one copy.
        mCallbacks.add(callback);
    }

    public void removeCallback(MeetingAvailabilityCallback callback) {
        mCallbacks.remove(callback);
    }

    public void clearCallback() {
        mCallbacks.clear();
    }

    public void setMinutes(int minutes) {
        mCurrentDuration = minutes;
        mMeetingRequest.setMinutes(minutes);
        updateEndTime();
    }

    public void setDay(Date day) {
        // The day does not affect the end time, which is computed from the time alone.
        mMeetingRequest.setDay(day);
    }

    public void setTime(Date time) {
        mMeetingRequest.setTime(time);
        updateEndTime();
    }

    public void setExhibitor(boolean isExhibitor) {
        mMeetingRequest.setExhibitor(isExhibitor);
    }

    public void setExhibitorItemId(String exhibitorItemId) {
        mMeetingRequest.setExhibitorItemID(exhibitorItemId);
    }

    public void setMeetingLocation(String location) {
        mMeetingRequest.setLocation(location);
    }

    public void setMeetingReason(String reason) {
        mMeetingRequest.setReason(reason);
    }

    public void setMeetingRequestee(User requestee) {
        mMeetingRequest.setMeetingRequestee(requestee);
    }

    private void updateEndTime() {
        Date time = mMeetingRequest.getTime();
        if (time != null) {
            // Minutes become milliseconds as a long, so the product cannot overflow an int; a 9:00
            // start with 30 minutes gives 9:00 plus 1,800,000 ms, which is 9:30. With no start
            // time, the end time stays as it was.
            mMeetingRequest.setEndTime(new Date(time.getTime() + mMeetingRequest.getMinutes() * 60000L));
        }
    }
}
