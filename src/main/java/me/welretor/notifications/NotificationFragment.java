/*
 * Shows the notifications held in the local notifications table as a list, newest first, loaded
 * through a CursorLoader and bound row by row by an inner CursorAdapter. The unread count passed
 * to getInstance, and later sticky count events from EventBus, decide whether the clear-all menu
 * item is shown. Clearing goes through NotificationsManager and then redraws the menu. The list's
 * scroll position is saved in onSaveInstanceState, read back in onCreate and applied once in
 * onResume. A view metric is sent after the first cursor load, and tapping a row opens that
 * notification's intent and marks it read.
 */
package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Date;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.NotificationsTable;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.model.Admin;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.views.CircularPersonView;
import me.welretor.views.SquareImageView;

import org.apache.commons.lang3.repacked.StringUtils;

public class NotificationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private Context mContext;

    private NotificationAdapter notificationsAdapter;
    private ListView notificationsView;

    /**
     * Fixed loader id. onCreateView restarts this loader each time the view is built, so a rebuilt
     * view gets a fresh query instead of the previous loader's results.
     */
    private static final int NOTIFICATION_LOADER_ID = 127;
    private static final String LIST_SCROLL_POSITION = "notification_list_scroll_position";
    /**
     * Holds the first visible position and the top pixel offset of the first child, as written by
     * onSaveInstanceState. It is null when there is nothing to restore.
     */
    private int[] mCurrentScrollPositionArray;

    private NotificationsManager mNotificationsManager;
    /**
     * Latest known unread count. Count events set it and clear-all resets it to zero;
     * onPrepareOptionsMenu hides clear-all when it is zero.
     */
    private int mNotificationCount;

    public static final String UNREAD_COUNT = "unread_count";
    
    /* Need this for tracking view. Try to log view analytics only after 
     * the cursor loader finishes.
     */
    private boolean isTracked = false;

    /**
     * Factory that puts the unread count into the arguments, where onLoadFinished later reads it
     * to work out the cleared count it logs.
     */
    public static NotificationFragment getInstance(int unReadCount) {
        NotificationFragment notificationFragment = new NotificationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(UNREAD_COUNT, unReadCount);
        notificationFragment.setArguments(bundle);
        return notificationFragment;
    }

    /**
     * EventBus calls this on the main thread. The isAdded check keeps getActivity from being used
     * while detached, and invalidating the menu makes onPrepareOptionsMenu run again with the new
     * count.
     */
    public void onEventMainThread(final NotificationCountUpdateEvent notificationCountUpdateEvent) {
        if(isAdded()) {
            mNotificationCount = notificationCountUpdateEvent.getCount();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);

        // Only a recreated fragment has a saved scroll position; on first creation the array stays
        // null and onResume leaves the list where it is.
        if(savedInstanceState != null) {
            mCurrentScrollPositionArray = savedInstanceState.getIntArray(LIST_SCROLL_POSITION);
        }

        mNotificationsManager = new NotificationsManager(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted count event at once, so the menu reflects a
        // count posted before this fragment started. It is paired with the unregister in onStop.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View viewGroup = inflater.inflate(R.layout.notifications, container, false);
        notificationsView = (ListView) viewGroup.findViewById(R.id.notifications_list);

        // The adapter starts with no cursor; onLoadFinished supplies the rows through swapCursor.
        notificationsAdapter = new NotificationAdapter(mContext, null, 0);
        notificationsView.setAdapter(notificationsAdapter);
        notificationsView.setEmptyView(viewGroup.findViewById(android.R.id.empty));

        notificationsView.setItemsCanFocus(true);

        setFlockActionBarTitle(R.string.notifications);
        setActionBarDisplayShowTitleEnabled(true);
        getLoaderManager().restartLoader(NOTIFICATION_LOADER_ID, null, this);

        return viewGroup;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.notifications_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem clearAllButton = menu.findItem(R.id.menu_clear_all);
        // Hides clear-all only when no unread notifications are known; otherwise the item keeps
        // the visibility it has in the menu resource.
        if (clearAllButton != null && mNotificationCount == 0) {
            clearAllButton.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_all) {
            // The local count is zeroed first so that the menu rebuild requested just below hides
            // clear-all without waiting for a count event.
            mNotificationCount = 0;
            mNotificationsManager.markAllNotificationAsRead();
            getActivity().supportInvalidateOptionsMenu();
            trackClearAllButton();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both entries are required because onSaveInstanceState writes an empty array when no list
        // view existed. The array is nulled after use so later resumes do not jump back to the
        // saved spot.
        if (mCurrentScrollPositionArray != null && mCurrentScrollPositionArray.length >= 2) {
            notificationsView.setSelectionFromTop(mCurrentScrollPositionArray[0],mCurrentScrollPositionArray[1]);
            mCurrentScrollPositionArray = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (notificationsView != null) {
            // Removes the adapter from the destroyed list view; onCreateView makes a new adapter
            // when the view is rebuilt.
            notificationsView.setAdapter(null);
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return "notifications";
    }

    /**
     * Left empty. The view metric is sent from onLoadFinished instead, once the number of rows is
     * known.
     */
    @Override
    protected void trackFragmentView() {
        // Lets NOT track here
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Example: if the first visible row is 5 and its top sits 12 pixels above the list edge,
        // the result is {5, -12}. With no child shown the offset defaults to 0, and with no list
        // view the empty array is saved.
        int[] notificationlistscrollpositionArray = new int[0];
        if (notificationsView != null) {
            final View firstChild = notificationsView.getChildAt(0);
            notificationlistscrollpositionArray = new int[] {notificationsView.getFirstVisiblePosition(),
                    firstChild == null ? 0 : firstChild.getTop()};
        }
        outState.putIntArray(LIST_SCROLL_POSITION, notificationlistscrollpositionArray);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row of the notifications table with no selection, sorted by
        // notification_updated descending so the most recently updated notification comes first.
        return new CursorLoader(mContext, NotificationsTable.CONTENT_URI, UtilCursor.INotificationQuery.PROJECTION,
                null, null, "notification_updated DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Worked example: 10 rows loaded with an unread count argument of 3 logs Count 10 and
        // CountCleared 7. A null cursor logs 0 and 0, and later reloads only swap the cursor.
        if(!isTracked) {
            trackNotificationFragmentView((data != null ? data.getCount() : 0),
                    data != null ? (data.getCount() - getArguments().getInt(UNREAD_COUNT)) : 0);
            isTracked = true;
        }

        // swapCursor leaves closing the old cursor to the loader that owns it.
        notificationsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Sends a "view" metric tagged with this fragment's tracker constant and both counts, and
     * sends nothing when the constant is null.
     */
    private void trackNotificationFragmentView(int countDisplayed, int countCleared) {
        if(getViewTrackerConstant() != null) {
            MetricBuilder.create()
                    .setMetricType("view")
                    .addMetadata("Count", countDisplayed)
                    .addMetadata("CountCleared", countCleared)
                    .setIdentifier(getViewTrackerConstant()).track();
        }
    }

    private void trackClearAllButton() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("notificationsClearAllButton").track();
    }

    /**
     * Maps each cursor row to a notification list item. bindView wraps the current row in a
     * NotificationViewModel and fills the possibly reused row view from it.
     */
    private class NotificationAdapter extends CursorAdapter {
        LayoutInflater inflater;
        public NotificationAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.notification_list_item, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The model is built from the cursor position at bind time and captured by the click
            // listener below, so a click acts on the row this view was last bound to.
            final NotificationViewModel notification = new NotificationViewModel(cursor);
            final TextView nameTextView = (TextView) view.findViewById(R.id.notification_list_item_text);
            final TextView subtitleTextView = (TextView) view.findViewById(R.id.notification_list_item_time);
            final CircularPersonView personView = (CircularPersonView) view.findViewById(R.id.notification_list_item_icon);
            final SquareImageView postImageView = (SquareImageView) view.findViewById(R.id.notification_list_item_post_image);
            final View overlayView = view.findViewById(R.id.notification_list_item_overlay);
            // The overlay is set in both branches because a reused row view may still carry the
            // previous row's state.
            if (notification.isHidden()) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.GONE);
            }

            //Set User Image (or event icon in the case of no user)
            User notificationSource = notification.getSource();
            // A source with a non-blank user id shows that user. Otherwise the icon from the
            // current event config is shown, but only if that config exists and has a non-blank
            // icon.
            if (notificationSource != null && StringUtils.isNotBlank(notificationSource.getUserId())) {
                personView.setUserData(notificationSource, 1, getViewTrackerConstant());
            } else {
                // notifications from admin
                final Admin event = EventConfigManager.getInstance(getActivity()).getEventConfig();
                if(event != null && StringUtils.isNotBlank(event.getIcon()))
                {
                    personView.setGenericData(event.getIcon(), null);
                }
            }

            // A blank or missing image URL hides the image view. Otherwise Picasso loads the
            // image, and fit() scales it to the view's measured size.
            if (StringUtils.isNotBlank(notification.getPostImageUrl())) {
                postImageView.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(notification.getPostImageUrl()).fit().into(postImageView);
            } else {
                postImageView.setVisibility(View.GONE);
            }

            nameTextView.setText(notification.getFullNotificationSpan(EventConfigManager.getInstance(context).getEventConfig().getName(), context));
            final Date updatedDate = notification.getUpdated();

            if (updatedDate != null) {
                // Produces relative text such as "5 minutes ago", with the minute as the smallest
                // unit. The text is cleared when there is no update date so a reused row shows no
                // old time.
                subtitleTextView.setText(DateUtils.getRelativeTimeSpanString(updatedDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            } else {
                subtitleTextView.setText(null);
            }

            // A new listener is set at every bind. Starting an activity is skipped when the
            // notification yields no intent, but the notification is marked read through
            // NotificationsManager in every case.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent notificationIntent = notification.getNotificationIntent(mContext);
                    if (notificationIntent != null) {
                        startActivity(notification.getNotificationIntent(mContext));
                    }
                    mNotificationsManager.markNotificationAsRead(notification.getId());
                }
            });
        }
    }
}
