/*
 * Sends one attendee scan to the server as a persistent job that waits for network, and keeps a
 * local record in step with it. When queued, onAdded stores a temporary record keyed by mSyncId.
 * onRun posts the scan; a successful response deletes the temporary record and stores one built
 * from the server's reply. All such jobs share one group, so the queue runs them one at a time,
 * and any throwable leads to a rerun.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.image.Utils;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

public class AttendeeScanJob extends Job{

    private String mIdentifier;
    private String mScannedData;
    private String mScannedSessionId;
    private String mSyncId;
    private String mEventId;
    private long mCreatedAt;

    public AttendeeScanJob(String sessionId, String identifier, String scannedData, String eventId, String syncId, long createdAt) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy("attendee_scan_user_action"));
        mIdentifier = identifier;
        mScannedData = scannedData;
        mScannedSessionId = sessionId;
        mEventId = eventId;
        mSyncId = syncId;
        mCreatedAt = createdAt;
    }

    @Override
    public void onAdded() {
        //save the scan object to the DB when added to the job queue.
        AttendeeScan tempAttendeeScan = createAttendeeScanObject(null, true);
        AttendeeScanDAO attendeeScanDAO = new AttendeeScanDAO();
        attendeeScanDAO.createOrUpdateScanObject(WelreTorApplication.getInstance(), tempAttendeeScan);
    }

    @Override
    public void onRun() throws Throwable {

        //send the obj to server
        ServerApi.createSessionAttendance(mScannedSessionId, mIdentifier, mScannedData, mCreatedAt, new NetworkRequestCallBack<me.welretor.model.AttendeeScan>() {

            @Override
            protected void handleResponse(
                    ApiResponse<me.welretor.model.AttendeeScan> response) {
                AttendeeScan attendeeScan = createAttendeeScanObject(response, false);
                //delete the temp record.
                AttendeeScanDAO attendeeScanDAO = new AttendeeScanDAO();
                // Deleting by mSyncId before writing the server-backed record replaces the
                // temporary entry rather than leaving both.
                attendeeScanDAO.deleteTempAttendeeScanObject(WelreTorApplication.getInstance(), mSyncId);

                attendeeScanDAO.createOrUpdateScanObject(WelreTorApplication.getInstance(), attendeeScan);
            }

            @Override
            protected void handleServerError(
                    ResponseException re) {
                // A server error only goes to the base handler, so the temporary record stays as
                // written in onAdded.
                super.handleServerError(re);
            }
        });
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Every throwable from onRun makes the queue run the job again.
        return true;
    }

    @Override
    protected void onCancel() {

    }

    private AttendeeScan createAttendeeScanObject(ApiResponse<me.welretor.model.AttendeeScan> response, boolean isTemp){
        AttendeeScan attendeeScan = new AttendeeScan();
        attendeeScan.setEventId(mEventId);
        attendeeScan.setSyncId(mSyncId);
        attendeeScan.setScannedText(mScannedData);
        attendeeScan.setIdentifier(mIdentifier);
        attendeeScan.setSessionId(mScannedSessionId);
        attendeeScan.setUpdatedAt(mCreatedAt);
        if(isTemp) {
            // Status 2 when a network connection exists at queuing time, 3 when not.
            if(Utils.isNetworkConnected(WelreTorApplication.getInstance())) {
                attendeeScan.setSyncStatus(2);
            }else {
                attendeeScan.setSyncStatus(3);
            }
        }else {
            // A response with no value leaves only the job's fields set, with no sync status or
            // scan id.
            if(response.getValue() != null) {
                User scannedUser = response.getValue().getScannedUser();
                String scanId = response.getValue().getScanId();

                attendeeScan.setScanId(scanId);
                // For example, a scanned user with id u42 gives status 1 and that user id; a
                // missing user or a blank id such as a single space gives status 4.
                if(scannedUser != null && StringUtils.isNotBlank(scannedUser.getUserId())) {
                    attendeeScan.setScannedUserId(scannedUser.getUserId());
                    attendeeScan.setSyncStatus(1);
                }else {
                    attendeeScan.setSyncStatus(4);
                }
                // The server's creation time replaces the local mCreatedAt.
                attendeeScan.setUpdatedAt(response.getValue().getCreated().getTime());
            }
        }
        return attendeeScan;
    }
}
