package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.annotations.ColumnSpec;
import com.yahoo.squidb.annotations.TableModelSpec;
import com.yahoo.squidb.sql.Index;

import me.welretor.db.tables.BaseDatabaseTable;

/**
 * The user's note on a session, one per session. A second save for the same sessionID replaces
 * the earlier row.
 */
@TableModelSpec(className = "SessionNote", tableName = "session_note", tableConstraint = " unique (sessionID) on conflict replace")
public class SessionNoteSpec {

    public static final Uri CONTENT_URI = BaseDatabaseTable.BASE_CONTENT_URI.buildUpon()
            .appendPath(BaseDatabaseTable.PATH_SESSION_NOTES).build();

    @ColumnSpec(constraints = "not null")
    private String sessionID;
    private String applicationId;
    private String title;
    private String content;
    private String updatedAt;

    public static Index[] indexes() {
        return new Index[] {
                SessionNote.TABLE.index("session_note_session_id_index", SessionNote.SESSION_I_D)
        };
    }
}
