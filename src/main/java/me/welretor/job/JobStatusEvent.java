package me.welretor.job;

import com.path.android.jobqueue.Job;

import me.welretor.events.ApiSyncStatus;

/**
 * Posted by a job as its call to the server goes on: SYNCING, then SYNC_COMPLETE or ERROR.
 */
public class JobStatusEvent {

    public final ApiSyncStatus mApiSyncStatus;
    public final Job mJob;

    public JobStatusEvent(ApiSyncStatus apiSyncStatus, Job job) {
        mApiSyncStatus = apiSyncStatus;
        mJob = job;
    }
}
