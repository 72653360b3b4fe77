/*
 * Sends the meeting calls of the v2 API: reads of meetings and free times, and POSTs that create,
 * answer or cancel them. Creating a meeting from a Meeting builds its body field by field, with
 * dates going through the v2 serializer. Answering and cancelling share post, whose Boolean parser
 * reports the outcome. The exhibitor request is a separate overload with only a message body. Each
 * method sends at once and answers only through its callback.
 */
package me.welretor.api.model.v2.services;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.base.ApiRequestBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.json.parsers.BaseJsonParser;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.MeetingModel;
import me.welretor.model.MeetingRequestResponse;

/**
 * The user's meetings: the list, one meeting, a user's free times, inviting someone, answering or
 * cancelling an invitation, and asking an exhibitor for a meeting.
 */
public class RequestMeetingService extends BaseService {

    private static final String MEETINGS_URL = "meetings";
    private static final String MEETING_URL = "meetings/%s";
    private static final String CANCEL_URL = "meetings/%s/cancel";
    private static final String RESPOND_URL = "meetings/%s/respond";
    private static final String MEETING_REQUEST_URL = "items/%s/meetingrequests";
    /**
     * The template takes a user id for %s and the meeting length in minutes for %d; user 42 and 30
     * minutes give users/42/availability?duration=30.
     */
    private static final String AVAILABILITY_URL = "users/%s/availability?duration=%d";

    /**
     * The free start times of the user for a meeting of the given length.
     */
    public void getMeetingAvailability(String userId, int minutes, NetworkRequestCallBack<MeetingRequestResponse> callBack) {
        ApiRequestBuilder.get(createApiV2Url(AVAILABILITY_URL, userId, minutes), new TypeToken<ApiResponse<MeetingRequestResponse>>() {
        }.getType(), callBack).execute();
    }

    /**
     * Invites the requestee to a meeting at the chosen time; the answer is the new meeting.
     */
    public void requestMeeting(Meeting meeting, NetworkRequestCallBack<MeetingModel> callBack) {
        // Day and Time go through the v2 serializer so they follow its date format, while the
        // other fields are added as plain properties.
        Gson gson = getV2JsonSerializer();
        JsonObject body = new JsonObject();
        // A missing requestee does not throw; RequesteeId is simply set to null.
        body.addProperty("RequesteeId", meeting.getMeetingRequestee() != null ? meeting.getMeetingRequestee().getUserId() : null);
        body.add("Day", gson.toJsonTree(meeting.getDay()));
        body.add("Time", gson.toJsonTree(meeting.getTime()));
        body.addProperty("Minutes", meeting.getMinutes());
        body.addProperty("Location", meeting.getLocation());
        body.addProperty("Reason", meeting.getReason());
        body.addProperty("ExhibitorItemId", meeting.getExhibitorItemID());
        body.addProperty("OfferId", meeting.getTargetedOfferID());
        new ApiRequestBuilder<MeetingModel>()
                .setUrl(createApiV2Url(MEETINGS_URL))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<MeetingModel>forType(new TypeToken<ApiResponse<MeetingModel>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * The answer holds a list of meetings, though the callback is typed by one meeting.
     */
    public void getAllMeetings(NetworkRequestCallBack<MeetingListResponse> callBack) {
        ApiRequestBuilder.get(createApiV2Url(MEETINGS_URL), new TypeToken<ApiResponse<List<MeetingListResponse>>>() {
        }.getType(), callBack).execute();
    }

    /**
     * One meeting by id, parsed as MeetingModel like the answer of requestMeeting.
     */
    public void getMeeting(String meetingId, NetworkRequestCallBack<MeetingModel> callBack) {
        ApiRequestBuilder.get(createApiV2Url(MEETING_URL, meetingId), new TypeToken<ApiResponse<MeetingModel>>() {
        }.getType(), callBack).execute();
    }

    /**
     * The reason and the organizer flag go in the body; the answer is the Boolean from the shared
     * post.
     */
    public void cancelMeeting(String meetingId, String reason, boolean isEventOrganizer, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Reason", reason);
        body.addProperty("IsEventOrganizer", isEventOrganizer);
        post(createApiV2Url(CANCEL_URL, meetingId), body, callBack);
    }

    /**
     * The body holds only Accept, so the id in the path alone chooses the meeting.
     */
    public void respondToMeeting(String meetingId, boolean accept, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Accept", accept);
        post(createApiV2Url(RESPOND_URL, meetingId), body, callBack);
    }

    /**
     * Asks the exhibitor of the item for a meeting, with a message.
     */
    public void requestMeeting(String itemId, String message, NetworkRequestCallBack<Void> callBack) {
        // Unlike the Meeting overload, this goes to the item's meetingrequests path and expects no
        // data back.
        JsonObject body = new JsonObject();
        body.addProperty("Message", message);
        new ApiRequestBuilder<Void>()
                .setUrl(createApiV2Url(MEETING_REQUEST_URL, itemId))
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(BaseJsonParser.<Void>forType(new TypeToken<ApiResponse<Void>>() {
                }.getType()))
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }

    /**
     * Used by cancelMeeting and respondToMeeting; createBooleanParser turns the answer into the
     * Boolean given to the callback.
     */
    private void post(String url, JsonObject body, NetworkRequestCallBack<Boolean> callBack) {
        new ApiRequestBuilder<Boolean>()
                .setUrl(url)
                .setMethod(Request.Method.POST)
                .setBody(body.toString())
                .setParser(createBooleanParser())
                .setNetworkRequestCallBack(callBack)
                .build().execute();
    }
}
