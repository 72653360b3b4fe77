package me.welretor.db.spec;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcelable;

import com.yahoo.squidb.data.AbstractModel;
import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Index;
import com.yahoo.squidb.sql.Property.LongProperty;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Property;
import com.yahoo.squidb.sql.Table;

/**
 * The user's note on a session. Written in the form SquiDB generates from SessionNoteSpec.
 */
public class SessionNote extends TableModel {

    public static final Uri CONTENT_URI = SessionNoteSpec.CONTENT_URI;

    @SuppressWarnings("hiding")
    public static final Property<?>[] PROPERTIES = new Property<?>[6];

    public static final Table TABLE = new Table(SessionNote.class, PROPERTIES, "session_note", null, " unique (sessionID) on conflict replace");

    public static final LongProperty ID = new LongProperty(TABLE, "_id", "PRIMARY KEY AUTOINCREMENT");

    @Override
    public Property.LongProperty getIdProperty() {
        return ID;
    }

    public static final StringProperty SESSION_I_D = new StringProperty(TABLE, "sessionID", "not null");

    public static final StringProperty APPLICATION_ID = new StringProperty(TABLE, "applicationId");

    public static final StringProperty TITLE = new StringProperty(TABLE, "title");

    public static final StringProperty CONTENT = new StringProperty(TABLE, "content");

    /**
     * The time of the last change, epoch milliseconds as text.
     */
    public static final StringProperty UPDATED_AT = new StringProperty(TABLE, "updatedAt");

    static {
        TABLE.setIdProperty(ID);
        PROPERTIES[0] = ID;
        PROPERTIES[1] = SESSION_I_D;
        PROPERTIES[2] = APPLICATION_ID;
        PROPERTIES[3] = TITLE;
        PROPERTIES[4] = CONTENT;
        PROPERTIES[5] = UPDATED_AT;
    }

    protected static final ContentValues defaultValues = new ContentValues();

    /**
     * Create a new empty SessionNote instance
     */
    public SessionNote() {
        super();
    }

    /**
     * Create a SessionNote instance populated with data from a cursor. Only includes fields
     * returned by the cursor.
     */
    public SessionNote(SquidCursor<SessionNote> c) {
        this();
        readPropertiesFromCursor(c);
    }

    /**
     * Create a SessionNote instance populated with data from a ContentValues
     * object. Only includes properties present in the ContentValues object.
     */
    public SessionNote(ContentValues values) {
        this(values, PROPERTIES);
    }

    /**
     * Create a SessionNote instance populated with the allowed properties of a ContentValues
     * object.
     */
    public SessionNote(ContentValues values, Property<?>... propertiesAllowed) {
        this();
        readPropertiesFromContentValues(values, propertiesAllowed);
    }

    /**
     * @return a copy of this item
     */
    public SessionNote clone() {
        return (SessionNote) super.clone();
    }

    /**
     * Getter for sessionID
     */
    public String getSessionID() {
        return get(SESSION_I_D);
    }

    /**
     * Setter for sessionID
     */
    public SessionNote setSessionID(String sessionID) {
        set(SESSION_I_D, sessionID);
        return this;
    }

    /**
     * Getter for applicationId
     */
    public String getApplicationId() {
        return get(APPLICATION_ID);
    }

    /**
     * Setter for applicationId
     */
    public SessionNote setApplicationId(String applicationId) {
        set(APPLICATION_ID, applicationId);
        return this;
    }

    /**
     * Getter for title
     */
    public String getTitle() {
        return get(TITLE);
    }

    /**
     * Setter for title
     */
    public SessionNote setTitle(String title) {
        set(TITLE, title);
        return this;
    }

    /**
     * Getter for content
     */
    public String getContent() {
        return get(CONTENT);
    }

    /**
     * Setter for content
     */
    public SessionNote setContent(String content) {
        set(CONTENT, content);
        return this;
    }

    /**
     * Getter for updatedAt
     */
    public String getUpdatedAt() {
        return get(UPDATED_AT);
    }

    /**
     * Setter for updatedAt
     */
    public SessionNote setUpdatedAt(String updatedAt) {
        set(UPDATED_AT, updatedAt);
        return this;
    }

    @Override
    public SessionNote setId(long id) {
        super.setId(id);
        return this;
    }

    public static Index[] indexes() {
        return SessionNoteSpec.indexes();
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
    public static final Parcelable.Creator<SessionNote> CREATOR = new ModelCreator<SessionNote>(SessionNote.class);

}
