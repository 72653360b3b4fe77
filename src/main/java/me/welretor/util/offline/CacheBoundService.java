package me.welretor.util.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncEvent;
import me.welretor.events.ApiSyncStatus;
import me.welretor.image.Utils;
import me.welretor.model.Lead;

/**
 * Sends the leads scanned on the device to the server, one after the other, and posts how far it
 * is as a sticky ApiSyncEvent. A lead that fails goes behind the others (RETRY_DELAY later) and
 * waits for the next start of the service.
 */
public class CacheBoundService extends Service {

    private static final long RETRY_DELAY = 60 * 1000;

    private LeadTaskQueueHelper mQueue;
    private boolean mSyncing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mQueue = LeadTaskQueueHelper.create(this, null);
        if (!mSyncing) {
            syncNext();
        }
        return START_NOT_STICKY;
    }

    private void syncNext() {
        final Lead lead = mQueue.peek();
        if (lead == null) {
            finish(ApiSyncStatus.NOTHING_TO_SYNC);
            return;
        }
        if (!Utils.isNetworkConnected(this)) {
            finish(ApiSyncStatus.NO_NETWORK);
            return;
        }
        mSyncing = true;
        EventBus.getDefault().postSticky(new ApiSyncEvent(ApiSyncStatus.SYNCING));
        lead.setSyncing(true);
        mQueue.update(lead, false);
        ServerApi.saveLead(lead, new NetworkRequestCallBack<Lead>() {
            @Override
            protected void handleResponse(ApiResponse<Lead> response) {
                // The server's id and the person it found for the badge; the row is still known by
                // its temp id, which remove() matches.
                if (response.getValue() != null) {
                    lead.setId(response.getValue().getId());
                    lead.setLeadUser(response.getValue().getLeadUser());
                }
                lead.setSyncing(false);
                lead.setSynced(true);
                mQueue.remove(lead);
                syncNext();
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                retryLater(lead, ApiSyncStatus.ERROR);
            }

            @Override
            protected void handleNoNetwork(ResponseException exception) {
                super.handleNoNetwork(exception);
                retryLater(lead, ApiSyncStatus.NO_NETWORK);
            }
        });
    }

    private void retryLater(Lead lead, ApiSyncStatus status) {
        lead.setSyncing(false);
        lead.setTryNextStamp(System.currentTimeMillis() + RETRY_DELAY);
        mQueue.update(lead, false);
        finish(status);
    }

    private void finish(ApiSyncStatus status) {
        mSyncing = false;
        EventBus.getDefault().postSticky(new ApiSyncEvent(status));
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
