package me.welretor.db.dao;

import android.content.Context;

import com.yahoo.squidb.sql.Query;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.SessionNote;

/**
 * Stores the user's session notes, one per session, and notifies SessionNote.CONTENT_URI on
 * change.
 */
public class SessionNoteDAO {

    @Inject
    DDSquidDatabase mDatabase;

    public SessionNoteDAO() {
        WelreTorApplication.getInstance().inject(this);
    }

    /**
     * The note on the session, or null.
     */
    public SessionNote getNoteWithSessionID(Context context, String sessionId) {
        return mDatabase.fetchByQuery(SessionNote.class, Query.select().where(SessionNote.SESSION_I_D.eq(sessionId)));
    }

    /**
     * Writes the note, replacing the stored note of the same session.
     */
    public void updateNoteWithSessionID(Context context, SessionNote sessionNote) {
        mDatabase.persist(sessionNote);
        context.getContentResolver().notifyChange(SessionNote.CONTENT_URI, null);
    }

    public void deleteNoteWithSessionID(Context context, String sessionId) {
        mDatabase.deleteWhere(SessionNote.class, SessionNote.SESSION_I_D.eq(sessionId));
        context.getContentResolver().notifyChange(SessionNote.CONTENT_URI, null);
    }
}
