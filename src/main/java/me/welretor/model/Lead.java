/*
 * Carries a scanned lead between the local lead table and memory. The Cursor constructor and the
 * static getContentValuesForLead mirror each other: 0 stands for a null updated date, 1/0 for the
 * sync flags, and the qualification array is stored as a comma-joined string. The four sync fields
 * are transient, so they live in table columns but not in the serialized form. Their setters let
 * callers mark a lead as syncing, synced or due again at tryNextStamp before it is written back.
 */
package me.welretor.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A lead scanned by the current user. Until the server gives it an id it is known by its temp id;
 * synced tells whether the server has the latest version.
 */
public class Lead extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String tempId;
    private LeadUser leadUser;
    private User user;
    private String notes;
    private String scannedData;
    private Date created;
    private int scanType;
    private int source;
    private int[] qualificationValues;

    /**
     * Sync bookkeeping: transient keeps it out of the serialized form, while lead_synced,
     * lead_is_syncing, lead_try_next_time and lead_sync_retries keep it in the table.
     */
    private transient boolean synced;
    private transient boolean syncing;
    private transient long tryNextStamp;
    private transient int syncRetries;

    public Lead() {
    }

    /**
     * Reads a row of UtilCursor.ILeadsQuery.
     */
    public Lead(Cursor cursor) {
        id = cursor.getString(UtilCursor.ILeadsQuery.LEAD_ID);
        long updatedTime = cursor.getLong(UtilCursor.ILeadsQuery.UPDATED);
        // 0 in the column means no updated date, matching the write side.
        updated = updatedTime == 0 ? null : new Date(updatedTime);
        tempId = cursor.getString(UtilCursor.ILeadsQuery.TEMP_ID);
        // A LeadUser is always created, even when all its columns are null, so after a read
        // leadUser is never null and hasLinkedUser depends only on its id.
        leadUser = new LeadUser();
        leadUser.setId(cursor.getString(UtilCursor.ILeadsQuery.LEAD_USER_ID));
        leadUser.setIdentifier(cursor.getString(UtilCursor.ILeadsQuery.IDENTIFIER));
        leadUser.setFirstName(cursor.getString(UtilCursor.ILeadsQuery.FIRST_NAME));
        leadUser.setLastName(cursor.getString(UtilCursor.ILeadsQuery.LAST_NAME));
        leadUser.setEmailAddress(cursor.getString(UtilCursor.ILeadsQuery.EMAIL));
        leadUser.setImageUrl(cursor.getString(UtilCursor.ILeadsQuery.IMAGE_URL));
        leadUser.setTitle(cursor.getString(UtilCursor.ILeadsQuery.TITLE));
        leadUser.setCompany(cursor.getString(UtilCursor.ILeadsQuery.LEAD_COMPANY));
        String capturerId = cursor.getString(UtilCursor.ILeadsQuery.LEAD_CAPTURER_ID);
        // The capturer is created only when the column holds an id, and then it holds nothing but
        // that id.
        if (capturerId != null) {
            user = new User();
            user.setId(capturerId);
        }
        notes = cursor.getString(UtilCursor.ILeadsQuery.NOTES);
        scannedData = cursor.getString(UtilCursor.ILeadsQuery.SCANNED_DATA);
        // Unlike updated, scanned-at is wrapped as is, so a stored 0 gives the epoch instant
        // rather than null.
        created = new Date(cursor.getLong(UtilCursor.ILeadsQuery.SCANNED_AT));
        scanType = cursor.getInt(UtilCursor.ILeadsQuery.LEAD_SCANTYPE);
        source = cursor.getInt(UtilCursor.ILeadsQuery.LEAD_SOURCE);
        // For both flags, only exactly 1 reads as true.
        synced = cursor.getInt(UtilCursor.ILeadsQuery.IS_SYNCED) == 1;
        syncing = cursor.getInt(UtilCursor.ILeadsQuery.IS_SYNCING) == 1;
        tryNextStamp = cursor.getLong(UtilCursor.ILeadsQuery.TRY_NEXT);
        syncRetries = cursor.getInt(UtilCursor.ILeadsQuery.LEAD_SYNC_RETRIES);
        String qualification = cursor.getString(UtilCursor.ILeadsQuery.LEAD_QUALIFICATION);
        // For example, "3,0,2" becomes {3, 0, 2}, and a null or blank column leaves the array
        // null. parseInt accepts no spaces and no empty parts, so "3, 0" or "3,,2" throws
        // NumberFormatException and the whole read fails.
        if (StringUtils.isNotBlank(qualification)) {
            String[] values = qualification.split(",");
            qualificationValues = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                qualificationValues[i] = Integer.parseInt(values[i]);
            }
        }
    }

    /**
     * The row of the lead table; the qualification values are kept comma separated.
     */
    public static ContentValues getContentValuesForLead(Lead lead) {
        // The method is static and reads lead's fields directly, so lead must not be null.
        ContentValues cv = new ContentValues();
        cv.put("lead_id", lead.id);
        cv.put("lead_temp_id", lead.tempId);
        cv.put("lead_updated", lead.updated == null ? 0 : lead.updated.getTime());
        // With no leadUser, these eight keys are left out of the ContentValues entirely rather
        // than set to null, so an update keeps the stored person columns and an insert falls back
        // to the column defaults.
        if (lead.leadUser != null) {
            cv.put("lead_user_id", lead.leadUser.getId());
            cv.put("lead_identifer", lead.leadUser.getIdentifier());
            cv.put("lead_first_name", lead.leadUser.getFirstName());
            cv.put("lead_last_name", lead.leadUser.getLastName());
            cv.put("lead_email", lead.leadUser.getEmailAddress());
            cv.put("lead_image_url", lead.leadUser.getImageUrl());
            cv.put("lead_title", lead.leadUser.getTitle());
            cv.put("lead_company", lead.leadUser.getCompany());
        }
        // Unlike the person columns, the capturer id is always put, as null when there is no user.
        cv.put("lead_capturer_id", lead.user == null ? null : lead.user.getId());
        cv.put("lead_notes", lead.notes);
        cv.put("lead_scanned_data", lead.scannedData);
        cv.put("lead_scanned_at", lead.created == null ? 0 : lead.created.getTime());
        cv.put("lead_scan_type", lead.scanType);
        cv.put("lead_source", lead.source);
        // Flags are stored as 1/0 to match the == 1 checks in the Cursor constructor.
        cv.put("lead_synced", lead.synced ? 1 : 0);
        cv.put("lead_is_syncing", lead.syncing ? 1 : 0);
        cv.put("lead_try_next_time", lead.tryNextStamp);
        cv.put("lead_sync_retries", lead.syncRetries);
        String qualification = null;
        // Joins with commas and no spaces, the form the Cursor constructor parses: {3, 0, 2} gives
        // "3,0,2". An empty array gives the empty string, which reads back as null because it is
        // blank, and a null array gives a null column.
        if (lead.qualificationValues != null) {
            StringBuilder builder = new StringBuilder();
            for (int value : lead.qualificationValues) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(value);
            }
            qualification = builder.toString();
        }
        cv.put("lead_qualification", qualification);
        return cv;
    }

    /**
     * A lead counts as linked only when its person has a non-blank id; an identifier alone is not
     * enough.
     */
    public boolean hasLinkedUser() {
        return leadUser != null && StringUtils.isNotBlank(leadUser.getId());
    }

    public boolean hasNotes() {
        return StringUtils.isNotBlank(notes);
    }

    public boolean hasScannedData() {
        return StringUtils.isNotBlank(scannedData);
    }

    public String getTempId() {
        return tempId;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public LeadUser getLeadUser() {
        return leadUser;
    }

    public void setLeadUser(LeadUser leadUser) {
        this.leadUser = leadUser;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getScannedData() {
        return scannedData;
    }

    public void setScannedData(String scannedData) {
        this.scannedData = scannedData;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int[] getQualificationValues() {
        return qualificationValues;
    }

    public void setQualificationValues(int[] qualificationValues) {
        this.qualificationValues = qualificationValues;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public long getTryNextStamp() {
        return tryNextStamp;
    }

    public void setTryNextStamp(long tryNextStamp) {
        this.tryNextStamp = tryNextStamp;
    }
}
