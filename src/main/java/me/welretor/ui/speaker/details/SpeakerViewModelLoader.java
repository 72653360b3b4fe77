/*
 * Loads one speaker in the background through the content resolver. The item row becomes a
 * SpeakerViewModel with a status, and the session relationship rows then fill in its linked
 * session ids. The loader caches its last result, hands that result back at once when it is
 * started again, and watches the items content URI so that a change forces a reload. onReset
 * undoes what onStartLoading set up, dropping both the cache and the observer.
 */
package me.welretor.ui.speaker.details;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

/**
 * Loads a speaker item and the sessions linked to it, and reloads when items change.
 */
public class SpeakerViewModelLoader extends AsyncTaskLoader<SpeakerViewModel> {

    /**
     * Relationship type used to find the sessions linked to this speaker.
     */
    private static final String SESSION_TO_SPEAKER = "SessionToSpeaker";

    private final String mItemId;
    private SpeakerViewModel mSpeakerViewModel;
    private ForceLoadContentObserver mObserver;

    public SpeakerViewModelLoader(Context context, String itemId) {
        super(context);
        mItemId = itemId;
    }

    @Override
    public SpeakerViewModel loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        SpeakerViewModel viewModel;
        Cursor cursor = resolver.query(ItemTable.buildItemUri(mItemId), UtilCursor.IItemsQuery.PROJECTION, null, null, null);
        // A missing cursor and an empty cursor are both reported as NOT_FOUND, not as an error.
        if (cursor == null) {
            return new SpeakerViewModel(SpeakerViewModel.NOT_FOUND);
        }
        try {
            if (!cursor.moveToFirst()) {
                return new SpeakerViewModel(SpeakerViewModel.NOT_FOUND);
            }
            viewModel = new SpeakerViewModel(SpeakerViewModel.LOADED);
            viewModel.id = cursor.getString(UtilCursor.IItemsQuery.ID);
            viewModel.name = cursor.getString(UtilCursor.IItemsQuery.NAME);
            viewModel.lastName = cursor.getString(UtilCursor.IItemsQuery.LAST_NAME);
            viewModel.title = cursor.getString(UtilCursor.IItemsQuery.TITLE);
            viewModel.company = cursor.getString(UtilCursor.IItemsQuery.COMPANY);
            viewModel.imageUrl = cursor.getString(UtilCursor.IItemsQuery.IMAGE_URL);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return new SpeakerViewModel(SpeakerViewModel.ERROR);
        } finally {
            cursor.close();
        }

        Cursor sessions = resolver.query(ItemRelationshipTable.createByItemRelationshipTarget(mItemId, SESSION_TO_SPEAKER),
                UtilCursor.IItemRelationshipQuery.PROJECTION, null, null, null);
        // When the relationship cursor is missing, the speaker still counts as loaded, with an
        // empty session list.
        if (sessions != null) {
            try {
                while (sessions.moveToNext()) {
                    viewModel.linkedSessions.add(sessions.getString(UtilCursor.IItemRelationshipQuery.ITEM_ID));
                }
            } finally {
                sessions.close();
            }
        }
        return viewModel;
    }

    @Override
    public void deliverResult(SpeakerViewModel data) {
        // Results that arrive after a reset are dropped. Any other result is cached even while the
        // loader is stopped, and is delivered only when it is started.
        if (isReset()) {
            return;
        }
        mSpeakerViewModel = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is shown at once. A new load runs only if there is no result yet, or if
        // the observer flagged a change while the loader was stopped.
        if (mSpeakerViewModel != null) {
            deliverResult(mSpeakerViewModel);
        }
        if (mObserver == null) {
            // Registered once per loader life, for the items URI and everything under it. While
            // the loader is started the observer forces a reload; otherwise it leaves a flag that
            // takeContentChanged picks up.
            mObserver = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(ItemTable.CONTENT_URI, true, mObserver);
        }
        if (takeContentChanged() || mSpeakerViewModel == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mSpeakerViewModel = null;
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
