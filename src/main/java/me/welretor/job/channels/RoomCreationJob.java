/*
 * Creates a chat room on the server from a room type and a member list, then stores the returned
 * room locally and reports the result. onRun sends {"Type": type, "Users": [members]}. A reply
 * with an Id sets the room's id, and saveRoom turns the room into provider operations through
 * RemoteContentHandler and applies them as one batch. Success is announced with a
 * RoomCreationEvent carrying the new id and the sender. The failure paths post a RoomCreationEvent
 * with false. Nothing is stored before the server replies.
 */
package me.welretor.job.channels;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.events.ChannelEvents;
import me.welretor.job.Priority;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomCreationJob extends Job {
    public static final String CREATE_ROOM_ACTION = "create_room_action";

    private static final String TAG = "RoomCreationJob";
    private static final String TYPE = "Type";
    private static final String ID = "Id";
    private static final String USERS = "Users";

    private Room mRoom;
    /**
     * Not used to build the request; it is passed unchanged into the success event.
     */
    private User mSender;
    /**
     * Transient, so it is lost when the job is persisted and is injected again in onRun.
     */
    @Inject
    transient ChannelService mChannelService;

    public RoomCreationJob(Room room, User sender) {
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .persist()
                .groupBy(CREATE_ROOM_ACTION));

        mRoom = room;
        mSender = sender;

        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        WelreTorApplication.getInstance().inject(this);

                /*
                 * Create the json message
                 */
        mChannelService.createRoom(formMemberListJson(), new NetworkRequestCallBack<JsonObject>() {
            @Override
            protected void handleResponse(ApiResponse<JsonObject> response) {
                JsonObject jObj = response.getValue();
                // A reply with no body or no Id counts as a failure and gets the same event that
                // postError posts.
                if (jObj != null && jObj.get("Id") != null) {
                    JsonElement jElement = jObj.get("Id");
                    String roomId = jElement.getAsString();
                    mRoom.setId(roomId);
                    saveRoom();
                } else {
                    EventBus.getDefault().post(new ChannelEvents.RoomCreationEvent(null, null, false));
                }
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                DDLog.e(TAG, exception.toString(), exception);
                postError();
            }
        });
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwable from onRun is not retried.
        return false;
    }

    private void postError() {
        EventBus.getDefault().post(new ChannelEvents.RoomCreationEvent(null, null, false));
    }


    private void saveRoom() {
        ArrayList<ContentProviderOperation> operationList;
        List<Room> roomList = new ArrayList<>();
        roomList.add(mRoom);
        try {
            RemoteContentHandler remoteContentHandler = new RemoteContentHandler();
            // The cast assumes parseRooms returns an ArrayList, because applyBatch takes one here.
            operationList = (ArrayList) remoteContentHandler.parseRooms(roomList);

            ContentProviderResult[] result = WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), operationList);
            // Success is posted only when the provider returned one result per operation; with any
            // other count, no event is posted.
            if (result.length == operationList.size()) {
                EventBus.getDefault().post(new ChannelEvents.RoomCreationEvent(mRoom.getId(), mSender, true));
            }
        } catch (IOException e) {
            DDLog.e(TAG, e.toString(), e);
            postError();
        } catch (RemoteException e) {
            DDLog.e(TAG, e.toString(), e);
            postError();
        } catch (OperationApplicationException e) {
            DDLog.e(TAG, e.toString(), e);
            postError();
        }
    }

    private JSONObject formMemberListJson() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put(TYPE, mRoom.getType());
            // Built from the room's member collection, so each member becomes one array entry.
            JSONArray jArray = new JSONArray(mRoom.getMembers());
            jsonObj.put(USERS, jArray);
        } catch (JSONException e) {
            DDLog.e(TAG, e.toString(), e);
            // Posts the failure event from here, and the method returns null.
            postError();
            jsonObj = null;
        }
        return jsonObj;
    }
}
