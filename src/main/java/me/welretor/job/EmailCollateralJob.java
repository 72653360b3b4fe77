/*
 * Asks the server to email collateral for one exhibitor, as a persistent job that waits for
 * network. onRun posts SYNCING on the event bus, then makes the all-collateral call when
 * collateralID is blank and the single-item call otherwise. The shared callback posts
 * SYNC_COMPLETE or ERROR, each carrying this job.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.ApiSyncStatus;

import org.apache.commons.lang3.repacked.StringUtils;

public class EmailCollateralJob extends Job {

    /**
     * Queue group name; the queue runs jobs in the same group one at a time.
     */
    public static final String EMAIL_COLLATERAL_JOB = "email_collateral";

    private final String exhibitorUID;

    private final String collateralID;


    public EmailCollateralJob(String exhibitorUID, String collateralID) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(EMAIL_COLLATERAL_JOB));

        this.exhibitorUID = exhibitorUID;
        // a blank collateral id emails all collateral
        this.collateralID = collateralID;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        // Null, empty and whitespace-only ids all count as blank here.
        if (StringUtils.isBlank(collateralID)) {
            ServerApi.sendAllCollateralEmail(exhibitorUID, new CollateralEmailNetworkRequestCallBack());
        } else {
            ServerApi.sendCollateralEmailById(exhibitorUID, collateralID, new CollateralEmailNetworkRequestCallBack());
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A throwable from onRun makes the queue cancel the job instead of running it again.
        return false;
    }

    private class CollateralEmailNetworkRequestCallBack extends NetworkRequestCallBack<Void>{
        @Override
        protected void handleResponse(ApiResponse<Void> response) {
            EventBus.getDefault().post(
                    new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, EmailCollateralJob.this));
        }

        @Override
        protected void handleServerError(ResponseException re) {
            // ERROR is posted only after the base handler has processed the exception.
            super.handleServerError(re);
            EventBus.getDefault().post(
                    new JobStatusEvent(ApiSyncStatus.ERROR, EmailCollateralJob.this));
        }
    }
}
