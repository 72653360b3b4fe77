/*
 * Card that shows the person's note on a session. Each setup call reads the note through
 * SessionNoteDAO and sets the text, button labels and listeners. The email button queues an
 * EmailNoteJob on the injected ApiJobManager. The job's outcome comes back as a JobStatusEvent on
 * the default EventBus, which the card listens to only while attached to a window, and is shown as
 * a toast.
 */
package me.welretor.ui.notes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.db.spec.SessionNote;
import me.welretor.events.ApiSyncStatus;
import me.welretor.job.ApiJobManager;
import me.welretor.job.EmailNoteJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.ui.cards.BaseCardView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The person's own note on a session: shows it, opens the note editor, and emails the note to the
 * person through the server.
 */
public class NoteCard extends BaseCardView {

    /**
     * Filled by WelreTorApplication's inject call in init, which both constructors run.
     */
    @Inject
    ApiJobManager mApiJobManager;

    private Context mContext;
    private TextView mNoteText;
    private Button mEditButton;
    private Button mEmailButton;

    public NoteCard(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public NoteCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Reads the stored note of the session; called again whenever the editor may have changed it.
     */
    public void setup(final String sessionId, final String sessionTitle) {
        SessionNote note = new SessionNoteDAO().getNoteWithSessionID(mContext, sessionId);
        // A missing note and a blank one are treated alike: the "no notes yet" text, the add label
        // and a hidden email button.
        final String content = note != null ? note.getContent() : null;
        if (StringUtils.isBlank(content)) {
            mNoteText.setText(R.string.no_notes_yet);
            mEditButton.setText(R.string.add_note);
            mEmailButton.setVisibility(GONE);
        } else {
            mNoteText.setText(content);
            mEditButton.setText(R.string.edit_note);
            mEmailButton.setVisibility(VISIBLE);
        }

        // The listeners capture this call's content, so they act on the note as read here until
        // setup runs again.
        mEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isBlank(content)) {
                    // Without content the editor opens empty; with content, the current text is
                    // passed in for editing.
                    mContext.startActivity(NewNoteActivity.createIntent(mContext, sessionId, sessionTitle));
                } else {
                    mContext.startActivity(NewNoteActivity.createIntent(mContext, sessionId, sessionTitle, content));
                }
            }
        });
        mEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user id is sent as a string together with the note text, and the result
                // arrives later through onEventMainThread.
                mApiJobManager.addJobInBackground(new EmailNoteJob(String.valueOf(StateManager.getUserId(mContext)), content));
            }
        });
    }

    /**
     * EventBus calls this on the main thread for every JobStatusEvent. Only email jobs are
     * handled, and any status other than complete or error shows nothing.
     */
    public void onEventMainThread(JobStatusEvent jobStatusEvent) {
        if (jobStatusEvent.mJob instanceof EmailNoteJob) {
            if (jobStatusEvent.mApiSyncStatus == ApiSyncStatus.SYNC_COMPLETE) {
                Toast.makeText(mContext, R.string.note_emailed, Toast.LENGTH_SHORT).show();
            } else if (jobStatusEvent.mApiSyncStatus == ApiSyncStatus.ERROR) {
                Toast.makeText(mContext, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checked first because EventBus throws when an object registers twice, and a view can be
        // attached again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    private void init() {
        WelreTorApplication.getInstance().inject(this);
        // The layout is inflated without a parent and added as the card's child, so the
        // findViewById calls below search it.
        addView(inflate(mContext, R.layout.note_card, null));
        mNoteText = (TextView) findViewById(R.id.note_card_text);
        mEditButton = (Button) findViewById(R.id.note_card_edit_button);
        mEmailButton = (Button) findViewById(R.id.note_card_email_button);
    }
}
