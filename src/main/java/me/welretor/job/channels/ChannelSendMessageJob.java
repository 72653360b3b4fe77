/*
 * Sends one chat message to a room and reconciles the local copy with the server's reply. onAdded
 * stores the message right away so it exists locally before sending, and onRun builds a JSON body
 * and posts it. A reply with an Index other than -1 renumbers the local message to the server's
 * index and moves the room's latest and last-received markers to it. An Index of -1 marks the room
 * as disabled locally and posts a DisabledRoomEvent. A server error sets the stored message's send
 * status to the failure code. All these jobs share one group, so messages go out one at a time in
 * queue order.
 */
package me.welretor.job.channels;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.MessageDAO;
import me.welretor.db.dao.RoomDAO;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.events.ChannelEvents;
import me.welretor.job.Priority;
import me.welretor.util.DDLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelSendMessageJob extends Job {
    public static final String SEND_MESSAGE_ACTION = "send_message_action";
    /**
     * Send status values for a stored message; the server error path writes SEND_FAILURE_CODE
     * through updateSendFailedStatusForMessage.
     */
    public static final int SEND_SUCCESS_CODE = 0;
    public static final int SEND_FAILURE_CODE = 1;
    public static final int SEND_DISABLED_ROOM_CODE = -1;

    /**
     * Keys of the outgoing JSON, which has the form {"Type": type, "Data": {"body": text}}.
     */
    private static final String TYPE = "Type";
    private static final String DATA = "Data";
    private static final String BODY = "body";


    private Message mMessage;
    /**
     * Transient, so it is lost when the job is persisted and is injected again in onRun.
     */
    @Inject
    transient ChannelService mChannelService;

    public ChannelSendMessageJob(Message msg) {
        super(new Params(Priority.HIGH)
                .requireNetwork()
                .persist()
                .groupBy(SEND_MESSAGE_ACTION));

        mMessage = msg;

        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public void onAdded() {
        // Stored under the message's local index, which updateMessage and
        // updateSendFailedStatusForMessage later use to find the row.
        saveMessage();
    }

    @Override
    public void onRun() throws Throwable {
        WelreTorApplication.getInstance().inject(this);

        JSONObject jsonMessage = formSentMessageJson();
        // A null body means building the JSON failed, and then no request is sent.
        if (jsonMessage != null) {
            mChannelService.sendChatMessage(mMessage.getRoom_id(), jsonMessage, new NetworkRequestCallBack<JsonObject>() {
                @Override
                protected void handleResponse(ApiResponse<JsonObject> response) {
                    JsonObject jObj = response.getValue();
                    if (jObj != null) {
                        // A reply without an Index field leaves the local message as it is.
                        if (jObj.get("Index") != null) {
                            JsonElement jElement = jObj.get("Index");
                            int index = jElement.getAsInt();
                            if (index != -1) {
                             /*
                             * Replace the local message index with the one from the server.
                             */
                                updateMessage(index);
                            } else {
                                // An Index of -1 is treated as a disabled room.
                                deleteDisabledRoomData();
                            }
                        }
                    }
                }

                @Override
                protected void handleServerError(ResponseException exception) {
                    updateSendFailedStatusForMessage(SEND_FAILURE_CODE);
                }
            });
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    private void saveMessage() {
        WelreTorApplication.getInstance().getContentResolver().insert(MessageTable.CONTENT_URI, mMessage.getContentValues());
    }

    private void updateMessage(int index) {
        MessageDAO messageDAO = new MessageDAO();
        // Matches the row by room id and local index and sets the server index. For example, local
        // index 42 and server index 57 turn row (room, 42) into (room, 57).
        ArrayList<ContentProviderOperation> operationList = messageDAO.updateMessageIndex(Integer.toString(mMessage.getRoom_id()), mMessage.getIndex(), index);
        try {
            WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), operationList);
            // Inside the try after applyBatch, so the markers only move when the batch did not
            // throw.
            ChannelStateManager.setLatestMessageForRoomId(WelreTorApplication.getInstance(), Integer.toString(mMessage.getRoom_id()), index);
            ChannelStateManager.setLastReceivedMessageForRoomId(WelreTorApplication.getInstance(), Integer.toString(mMessage.getRoom_id()), index);
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } catch (OperationApplicationException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }

    private void deleteDisabledRoomData() {
        // Only the id and the disabled flag are set, and cacheAll stores this one room in that
        // state.
        Room room = new Room();
        room.setId(Integer.toString(mMessage.getRoom_id()));

        room.setDisabled(true);
        List<Room> roomList = new ArrayList<>();
        roomList.add(room);
        try {
            RoomDAO roomDAO = new RoomDAO();
            roomDAO.cacheAll(WelreTorApplication.getInstance().getApplicationContext(), roomList, null);
            ChannelEvents.DisabledRoomEvent event = new ChannelEvents.DisabledRoomEvent();
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }

    private JSONObject formSentMessageJson() {
        JSONObject jsonMsg = null;
        try {
            jsonMsg = new JSONObject();
            jsonMsg.put(TYPE, mMessage.getType());
            JSONObject jDataObj = new JSONObject();
            jDataObj.put(BODY, mMessage.getData().getBody());
            jsonMsg.put(DATA, jDataObj);
        } catch (JSONException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            // Reset so that onRun sees null rather than a partly filled object.
            jsonMsg = null;
        }

        return jsonMsg;
    }

    private void updateSendFailedStatusForMessage(int sendFailedStatus) {
        MessageDAO messageDAO = new MessageDAO();
        // Uses the local index, because this path runs only when the send failed and updateMessage
        // was never called.
        ArrayList<ContentProviderOperation> operationList = messageDAO.updateMessageSendStatus(Integer.toString(mMessage.getRoom_id()), mMessage.getIndex(), sendFailedStatus);
        try {
            WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), operationList);
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } catch (OperationApplicationException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }
}
