/*
 * Fetches the chat room tied to a session item from the channel service and stores it locally,
 * together with a record linking the room id to that item id. RemoteContentHandler turns the
 * reply's room into provider operations, the session mapping's operations are appended, and the
 * whole list is applied in one applyBatch call. A SessionChannelEvent then reports the room with
 * true. It reports null with false when the reply is empty, the server fails or the write throws.
 * Nothing is stored before the reply arrives.
 */
package me.welretor.job.channels;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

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
import me.welretor.api.model.v2.channels.SessionRoomMapping;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.RemoteContentHandler;
import me.welretor.events.ChannelEvents;
import me.welretor.job.Priority;
import me.welretor.util.DDLog;

public class SessionChannelCreationJob extends Job {

    public static final String SESSION_CHANNEL_CREATE_ACTION = "session_channel_create_action";

    private static final String TAG = "SessionChannelCreationJob";

    /**
     * Session item id that is sent to the server and stored in the mapping row.
     */
    private String mItemId;
    /**
     * Transient, so it is lost when the job is persisted and is injected again in onRun.
     */
    @Inject
    transient ChannelService mChannelService;

    public SessionChannelCreationJob(String itemId) {
        super(new Params(Priority.HIGH)
        .requireNetwork()
        .persist()
        .groupBy(SESSION_CHANNEL_CREATE_ACTION));
        mItemId = itemId;

        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        WelreTorApplication.getInstance().inject(this);

        mChannelService.fetchSessionChannel(mItemId, new NetworkRequestCallBack<Room>() {
            @Override
            protected void handleResponse(ApiResponse<Room> response) {
                // Guards against a null response object as well as a null value.
                Room room = response != null ? response.getValue() : null;
                // An empty response carries no room and is reported as a failure.
                if (room == null) {
                    postError();
                    return;
                }
                saveRoom(room);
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
        EventBus.getDefault().post(new ChannelEvents.SessionChannelEvent(null, false));
    }

    private void saveRoom(Room room) {
        ArrayList<ContentProviderOperation> operationList;
        List<Room> roomList = new ArrayList<>();
        roomList.add(room);
        try {
            RemoteContentHandler remoteContentHandler = new RemoteContentHandler();
            // The cast assumes parseRooms returns an ArrayList, since addAll and applyBatch then
            // work on this list.
            operationList = (ArrayList) remoteContentHandler.parseRooms(roomList);

            // Create a mapping between the room created and the itemId of the session.
            SessionRoomMapping sessionRoomMapping = new SessionRoomMapping(room.getId(), mItemId);

            // Add that mapping to the act of saving the room into DB.
            operationList.addAll(sessionRoomMapping.getContentProviderOperation());

            // Room operations come first in the list and the mapping operations after them, so
            // they are applied in that order within the batch.
            WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), operationList);
            // Posted only if applyBatch returned without throwing; any of the three caught
            // exceptions sends the failure event instead.
            EventBus.getDefault().post(new ChannelEvents.SessionChannelEvent(room, true));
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
}
