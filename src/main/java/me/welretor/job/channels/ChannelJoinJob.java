/*
 * Sends a join or leave request for a room and, only after the server accepts it, updates the
 * room's membership flag and member count in the local content provider. The member count passed
 * in is moved by one on success and written together with the new status through a batch built by
 * RoomDAO. Joining also posts a TopicChannelJoinEvent on the EventBus for both success and
 * failure, carrying the count. Leaving posts nothing. Nothing is changed locally when the job is
 * queued.
 */
package me.welretor.job.channels;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.ChannelService;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.RoomDAO;
import me.welretor.events.ChannelEvents;
import me.welretor.job.Priority;
import me.welretor.util.DDLog;

public class ChannelJoinJob extends Job {
    public static final String JOIN_CHANNEL_ACTION = "join_channel_action";
    private static final String TAG = "ChannelJoinJob";

    private int mRoomId;
    private boolean mJoinChannel;
    /**
     * Member count known when the job was built; a successful call moves it by one before it is
     * stored. For example, 5 becomes 6 after a join or 4 after a leave.
     */
    private int mRoomMemberCount;
    /**
     * Transient, so it is lost when the job is persisted and is injected again in onRun.
     */
    @Inject
    transient ChannelService mChannelService;

    public ChannelJoinJob(int roomId, boolean joinStatus, int memberCount) {
        super(new Params(Priority.HIGH)
            .requireNetwork()
            .persist()
            .groupBy(JOIN_CHANNEL_ACTION));
        mRoomId = roomId;
        mJoinChannel = joinStatus;
        mRoomMemberCount = memberCount;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        WelreTorApplication.getInstance().inject(this);

        if(mJoinChannel == true) {
            mChannelService.joinRoom(mRoomId, new NetworkRequestCallBack<Void>() {
                @Override
                protected void handleResponse(ApiResponse<Void> response) {
                    // Incremented before the write and the event, so both carry the new count.
                    mRoomMemberCount += 1;
                    updateRoomMembership(mJoinChannel);

                    broadcastChannelJoinResponseEvent(true);
                }

                @Override
                protected void handleServerError(ResponseException exception) {
                    DDLog.e(DDLog.DEFAULT_TAG, exception.toString(), exception);

                    // The event carries the count passed to the constructor, because the count
                    // only changes on success.
                    broadcastChannelJoinResponseEvent(false);
                }
            });
        } else {
            mChannelService.leaveRoom(mRoomId, new NetworkRequestCallBack<Void>() {
                @Override
                protected void handleResponse(ApiResponse<Void> response) {
                    mRoomMemberCount -= 1;
                    updateRoomMembership(mJoinChannel);
                }

                @Override
                protected void handleServerError(ResponseException exception) {
                    DDLog.e(DDLog.DEFAULT_TAG, exception.toString(), exception);
                }
            });
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwable from onRun is not retried.
        return false;
    }

    /**
     * Builds the update operations with RoomDAO and applies them in one batch to the app's
     * provider authority. A failure is only logged and does not change the count held by the job.
     */
    private void updateRoomMembership(boolean status) {
        RoomDAO roomDAO = new RoomDAO();
        ArrayList<ContentProviderOperation> operationList = roomDAO.updateRoomMembership(Integer.toString(mRoomId), status, mRoomMemberCount);
        try {
            WelreTorApplication.getInstance().getContentResolver().applyBatch(WelreTorApplication.getInstance().getResources().getString(R.string.provider_authority), operationList);
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } catch (OperationApplicationException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        }
    }

    private void broadcastChannelJoinResponseEvent(boolean status) {
        ChannelEvents.TopicChannelJoinEvent event = new ChannelEvents.TopicChannelJoinEvent(status, mRoomMemberCount);
        EventBus.getDefault().post(event);
    }

}
