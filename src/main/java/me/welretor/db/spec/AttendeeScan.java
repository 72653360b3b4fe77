package me.welretor.db.spec;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.data.AbstractModel;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Index;
import com.yahoo.squidb.sql.Property.IntegerProperty;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Table;

/**
 * A session attendance scan and its sync state. Written in the form SquiDB generates from
 * AttendeeScanSpec.
 */
public class AttendeeScan extends TableModel {

    public static final Uri CONTENT_URI = AttendeeScanSpec.CONTENT_URI;

    @SuppressWarnings("hiding")
    public static final Property<?>[] PROPERTIES = new Property<?>[10];

    public static final Table TABLE = new Table(AttendeeScan.class, PROPERTIES, "attendee_scan", null, " unique (syncId) on conflict replace");

    public static final LongProperty ID = new LongProperty(TABLE, "_id", "PRIMARY KEY AUTOINCREMENT");

    @Override
    public Property.LongProperty getIdProperty() {
        return ID;
    }

    public static final StringProperty EVENT_ID = new StringProperty(TABLE, "eventId");

    public static final StringProperty SESSION_ID = new StringProperty(TABLE, "sessionId");

    /**
     * The local id of a scan; the stored scan of the same sync id is replaced when the server
     * answers.
     */
    public static final StringProperty SYNC_ID = new StringProperty(TABLE, "syncId", "not null");

    public static final StringProperty SCAN_ID = new StringProperty(TABLE, "scanId");

    public static final StringProperty IDENTIFIER = new StringProperty(TABLE, "identifier");

    public static final StringProperty SCANNED_TEXT = new StringProperty(TABLE, "scannedText");

    public static final StringProperty SCANNED_USER_ID = new StringProperty(TABLE, "scannedUserId");

    /**
     * 1 matched to a user, 2 waiting for the server, 3 waiting for a connection, 4 accepted without a
     * user.
     */
    public static final IntegerProperty SYNC_STATUS = new IntegerProperty(TABLE, "syncStatus");

    public static final LongProperty UPDATED_AT = new LongProperty(TABLE, "updatedAt");

    static {
        TABLE.setIdProperty(ID);
        PROPERTIES[0] = ID;
        PROPERTIES[1] = EVENT_ID;
        PROPERTIES[2] = SESSION_ID;
        PROPERTIES[3] = SYNC_ID;
        PROPERTIES[4] = SCAN_ID;
        PROPERTIES[5] = IDENTIFIER;
        PROPERTIES[6] = SCANNED_TEXT;
        PROPERTIES[7] = SCANNED_USER_ID;
        PROPERTIES[8] = SYNC_STATUS;
        PROPERTIES[9] = UPDATED_AT;
    }

    protected static final ContentValues defaultValues = new ContentValues();

    /**
     * Create a new empty AttendeeScan instance
     */
    public AttendeeScan() {
        super();
    }

    /**
     * Create a AttendeeScan instance populated with data from a cursor. Only includes fields
     * returned by the cursor.
     */
    public AttendeeScan(SquidCursor<AttendeeScan> c) {
        this();
        readPropertiesFromCursor(c);
    }

    /**
     * Create a AttendeeScan instance populated with data from a ContentValues
     * object. Only includes properties present in the ContentValues object.
     */
    public AttendeeScan(ContentValues values) {
        this(values, PROPERTIES);
    }

    /**
     * Create a AttendeeScan instance populated with the allowed properties of a ContentValues
     * object.
     */
    public AttendeeScan(ContentValues values, Property<?>... propertiesAllowed) {
        this();
        readPropertiesFromContentValues(values, propertiesAllowed);
    }

    /**
     * @return a copy of this item
     */
    public AttendeeScan clone() {
        return (AttendeeScan) super.clone();
    }

    /**
     * Getter for eventId
     */
    public String getEventId() {
        return get(EVENT_ID);
    }

    /**
     * Setter for eventId
     */
    public AttendeeScan setEventId(String eventId) {
        set(EVENT_ID, eventId);
        return this;
    }

    /**
     * Getter for sessionId
     */
    public String getSessionId() {
        return get(SESSION_ID);
    }

    /**
     * Setter for sessionId
     */
    public AttendeeScan setSessionId(String sessionId) {
        set(SESSION_ID, sessionId);
        return this;
    }

    /**
     * Getter for syncId
     */
    public String getSyncId() {
        return get(SYNC_ID);
    }

    /**
     * Setter for syncId
     */
    public AttendeeScan setSyncId(String syncId) {
        set(SYNC_ID, syncId);
        return this;
    }

    /**
     * Getter for scanId
     */
    public String getScanId() {
        return get(SCAN_ID);
    }

    /**
     * Setter for scanId
     */
    public AttendeeScan setScanId(String scanId) {
        set(SCAN_ID, scanId);
        return this;
    }

    /**
     * Getter for identifier
     */
    public String getIdentifier() {
        return get(IDENTIFIER);
    }

    /**
     * Setter for identifier
     */
    public AttendeeScan setIdentifier(String identifier) {
        set(IDENTIFIER, identifier);
        return this;
    }

    /**
     * Getter for scannedText
     */
    public String getScannedText() {
        return get(SCANNED_TEXT);
    }

    /**
     * Setter for scannedText
     */
    public AttendeeScan setScannedText(String scannedText) {
        set(SCANNED_TEXT, scannedText);
        return this;
    }

    /**
     * Getter for scannedUserId
     */
    public String getScannedUserId() {
        return get(SCANNED_USER_ID);
    }

    /**
     * Setter for scannedUserId
     */
    public AttendeeScan setScannedUserId(String scannedUserId) {
        set(SCANNED_USER_ID, scannedUserId);
        return this;
    }

    /**
     * Getter for syncStatus
     */
    public Integer getSyncStatus() {
        return get(SYNC_STATUS);
    }

    /**
     * Setter for syncStatus
     */
    public AttendeeScan setSyncStatus(Integer syncStatus) {
        set(SYNC_STATUS, syncStatus);
        return this;
    }

    /**
     * Getter for updatedAt
     */
    public Long getUpdatedAt() {
        return get(UPDATED_AT);
    }

    /**
     * Setter for updatedAt
     */
    public AttendeeScan setUpdatedAt(Long updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }

    @Override
    public AttendeeScan setId(long id) {
        super.setId(id);
        return this;
    }

    public static Index[] indexes() {
        return AttendeeScanSpec.indexes();
    }

    @Override
    public ContentValues getDefaultValues() {
        return defaultValues;
    }

    @Override
    protected Creator<? extends AbstractModel> getCreator() {
        return CREATOR;
    }

    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<AttendeeScan> CREATOR = new ModelCreator<AttendeeScan>(AttendeeScan.class);

}
