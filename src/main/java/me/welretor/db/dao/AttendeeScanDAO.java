package me.welretor.db.dao;

import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Criterion;
import com.yahoo.squidb.sql.Query;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.model.BaseModel;

/**
 * Stores the session attendance scans and notifies AttendeeScan.CONTENT_URI on change.
 */
public class AttendeeScanDAO extends BaseDao {

    @Inject
    DDSquidDatabase mDatabase;

    public AttendeeScanDAO() {
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public String type() {
        return "AttendeeScan";
    }

    /**
     * The scans of the session in the event, newest first.
     */
    public List<AttendeeScan> getAllAttendeesBySession(String sessionId, String eventId) {
        List<AttendeeScan> scans = new ArrayList<>();
        SquidCursor<AttendeeScan> cursor = mDatabase.query(AttendeeScan.class, Query.select()
                .where(Criterion.and(AttendeeScan.SESSION_ID.eq(sessionId), AttendeeScan.EVENT_ID.eq(eventId)))
                .orderBy(AttendeeScan.UPDATED_AT.desc()));
        try {
            while (cursor.moveToNext()) {
                scans.add(new AttendeeScan(cursor));
            }
        } finally {
            cursor.close();
        }
        return scans;
    }

    /**
     * Writes the scan, replacing the stored scan of the same sync id.
     */
    public void createOrUpdateScanObject(Context context, AttendeeScan attendeeScan) {
        mDatabase.persist(attendeeScan);
        context.getContentResolver().notifyChange(AttendeeScan.CONTENT_URI, null);
    }

    /**
     * Writes the session's scans the server knows of (me.welretor.model.AttendeeScan); the first
     * extra is the session id. A scan matched to a user has status 1, else 4.
     */
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... extras) throws Exception {
        String sessionId = (String) extras[0];
        String eventId = EventConfigManager.getInstance(context).getEventConfig().getId();
        for (BaseModel model : data) {
            me.welretor.model.AttendeeScan scan = (me.welretor.model.AttendeeScan) model;
            String userId = scan.getScannedUser() == null ? null : scan.getScannedUser().getUserId();
            // A scan made on this device is stored under its own sync id; it gives way to the server's.
            mDatabase.deleteWhere(AttendeeScan.class, AttendeeScan.SCAN_ID.eq(scan.getScanId()));
            mDatabase.persist(new AttendeeScan()
                    .setEventId(eventId)
                    .setSessionId(sessionId)
                    .setSyncId(scan.getScanId())
                    .setScanId(scan.getScanId())
                    .setScannedUserId(userId)
                    .setSyncStatus(userId == null ? 4 : 1)
                    .setUpdatedAt(scan.getCreated() == null ? 0 : scan.getCreated().getTime()));
        }
        context.getContentResolver().notifyChange(AttendeeScan.CONTENT_URI, null);
    }

    /**
     * Removes the scan kept while the server had not answered.
     */
    public void deleteTempAttendeeScanObject(Context context, String syncId) {
        mDatabase.deleteWhere(AttendeeScan.class, AttendeeScan.SYNC_ID.eq(syncId));
        context.getContentResolver().notifyChange(AttendeeScan.CONTENT_URI, null);
    }
}
