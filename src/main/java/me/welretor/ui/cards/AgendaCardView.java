/*
 * Shows agenda sessions as a list card, built either from a Cursor in setup or from a ready list
 * in setSessions. Each row is built and bound with the agenda list adapter, opens the item details
 * screen on tap, and has a bookmark button that reports a metric. setSessions registers the card
 * with the default EventBus, and the card unregisters on detach. While it is registered, a
 * completed sync makes onEventMainThread refresh the bookmark state of the child rows. The
 * view-all action is whichever listener was last passed to setViewAllIntentOnClickListener.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.ApiSyncStatus;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.Item;
import me.welretor.ui.agenda.AgendaCursorAdapter;
import me.welretor.ui.agenda.BookmarkButton;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;

public class AgendaCardView extends ListCardView<Item> {
    /**
     * Id of the session this card belongs to, sent as ItemId in row-tap metrics. Only setSessions
     * sets it, so it stays null when only setup has run.
     */
    private String mSessionId;
    /**
     * Returned as-is by createViewAllOnClickListener. It stays null until
     * setViewAllIntentOnClickListener is called.
     */
    private View.OnClickListener mViewAllIntentOnClickListener;

    public AgendaCardView(Context context) {
        this(context, null);
    }

    public AgendaCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(@NonNull Cursor agendaItemsCursor, String viewTrackerConstant) {
        List<Item> sessions = new ArrayList<>();
        // moveToFirst returns false for an empty cursor, so no rows are read and setData gets an
        // empty list. Each row becomes its own Item built from the cursor's current position.
        if (agendaItemsCursor.moveToFirst()) {
            do {
                sessions.add(new Item(agendaItemsCursor, true));
            } while (agendaItemsCursor.moveToNext());
        }
        setData(sessions, viewTrackerConstant);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the register call in setSessions, so sync events stop reaching a card that
        // has left the window.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * EventBus delivers this on the main thread because of the method name. It checks child
     * indices up to twice getNumRows(), so 3 rows means indices 0 to 5. Any index without a child
     * or without a bookmark button is skipped.
     */
    public void onEventMainThread(JobStatusEvent jobStatusEvent) {
        if (jobStatusEvent.mApiSyncStatus == ApiSyncStatus.SYNC_COMPLETE) {
            int numRows = getNumRows() * 2;
            for (int i = 0; i < numRows; i++) {
                View listViewChild = getListViewChild(i);
                if (listViewChild != null) {
                    BookmarkButton bookmarkButton = (BookmarkButton) listViewChild.findViewById(R.id.agenda_list_bookmark_button);
                    if (bookmarkButton != null) {
                        bookmarkButton.refreshButtonState();
                    }
                }
            }
        }
    }

    public void setSessions(List<Item> sessions, String sessionId, String viewTrackerConstant, boolean addViewAllButtonFooter) {
        // A single session switches the card title to the singular session string.
        if (sessions.size() == 1) {
            mTitleMessage = WelreTorApplication.getInstance().getString(R.string.session);
        }

        setData(sessions, viewTrackerConstant, addViewAllButtonFooter);
        mSessionId = sessionId;
        // Registration lets onEventMainThread receive sync events until the card is detached.
        EventBus.getDefault().register(this);
    }

    public void setViewAllIntentOnClickListener(View.OnClickListener viewAllIntentOnClickListener) {
        this.mViewAllIntentOnClickListener = viewAllIntentOnClickListener;
    }

    @Override
    public View createRowView(final Item item, final int pos) {
        // Builds and binds the row with the agenda list adapter's static helpers, so rows look the
        // same as agenda list entries.
        View view = AgendaCursorAdapter.newView(mContext, null);
        AgendaCursorAdapter.bindView(mContext, view, item, null);

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                trackUserRowAction(item, pos);
                Intent intent = ItemDetailsFragmentActivity.createItemDetailsIntent(item.getId(),
                        mContext);
                mContext.startActivity(intent);
            }

        });
        // Assumes the adapter's row layout contains the bookmark button; the cast and the calls
        // that follow use it directly.
        BookmarkButton bookmarkButton = (BookmarkButton) view
                .findViewById(R.id.agenda_list_bookmark_button);
        bookmarkButton.setDrawables(R.drawable.add_to_agenda, R.drawable.added_to_agenda);
        // Bookmark taps are reported together with this row's position.
        bookmarkButton.setMetricButtonClickListener(new BookmarkButton.MetricButtonClickListener() {
            @Override
            public void onButtonClicked(String itemId) {
                trackBookmarkAction(itemId, pos);
            }
        });

        return view;
    }

    /**
     * Both ItemId and AssociatedViewItemId carry the tapped item's id.
     */
    private void trackBookmarkAction(@NonNull String itemId, int pos) {
        MetricBuilder.create().setMetricType("action").setIdentifier("bookmarkButton")
                .addMetadata("View", "item")
                .addMetadata("Index", pos)
                .addMetadata("ItemId", itemId)
                .addMetadata("AssociatedViewItemId", itemId)
                .track();
    }

    /**
     * Left empty, so this card sends no impression metric.
     */
    @Override
    public void trackCardImpression() {
    }

    /**
     * ItemId is the parent session id from setSessions, while TargetItemId is the tapped row's own
     * item.
     */
    public void trackUserRowAction(@NonNull Item item, int pos) {
        MetricBuilder.create().setMetricType("action").setIdentifier("sessionDetailButton")
                .addMetadata("Type", "microSessionCardItemButton")
                .addMetadata("ItemId", mSessionId)
                .addMetadata("Index", pos)
                .addMetadata("TargetItemId", item.getId())
                .track();
    }

    /**
     * Returns null when no listener has been set.
     */
    @Override
    @Nullable
    public View.OnClickListener createViewAllOnClickListener(List<Item> data) {
        return mViewAllIntentOnClickListener;
    }
}
