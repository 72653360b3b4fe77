/*
 * Binds activity-feed groups from a cursor to list rows and picks a row layout for each card type.
 * getItemViewType reads the group type and activity type from each row, and newView inflates the
 * matching layout. bindView builds the group for a row, loads its items from a separate item
 * cursor on a cache miss, and keeps non-empty groups in an LRU cache keyed by group id. Two
 * event-bus events manage that cache: group-modified events collect ids, and the next item-cursor
 * change event evicts either those ids or everything.
 */
package me.welretor.cache.cursoradaptors;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityGroupType;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.util.DDLog;
import me.welretor.views.activityfeed.ActivityGroupModifiedEvent;
import me.welretor.views.activityfeed.ActivityInfoView;
import me.welretor.views.activityfeed.ActivityItemCursorDataChangedEvent;

public class ActivityCursorAdapter extends CursorAdapter {

    /**
     * A second cursor that holds feed items, separate from the adapter's own group cursor.
     * bindView reads it on every cache miss, so it must be set before rows are bound.
     */
    private Cursor mItemCursor;
    private Context mContext;
    private LayoutInflater mInflater;
    private Gson mGson;
    /**
     * LruCache counts entries by default, so this caps the cache at 400 groups.
     */
    private static final int LRU_CACHE_SIZE = 400;
    /**
     * Ids of groups reported as modified since the last item-cursor change. Duplicates are
     * harmless, because removing an absent key does nothing.
     */
    private List<String> changedGroupIdList = new ArrayList<>();
    private final LruCache<String, ActivityFeedGroup> activityGroupCache = new LruCache<>(LRU_CACHE_SIZE);

    public ActivityCursorAdapter(Context context) {
        super(context, null, 0);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Field names map to upper camel case when items are parsed, and nulls are kept when
        // serializing.
        mGson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        // This registration is how the adapter receives both onEvent methods.
        EventBus.getDefault().register(this);
    }

    public Cursor getItemCursor() {
        return mItemCursor;
    }

    public void setItemCursor(Cursor mItemCursor) {
        this.mItemCursor = mItemCursor;
    }

    public void onEvent(ActivityGroupModifiedEvent activityGroupModifiedEvent) {
        changedGroupIdList.add(activityGroupModifiedEvent.getActivityGroupId());
    }

    public void onEvent(ActivityItemCursorDataChangedEvent activityItemCursorDataChangedEvent) {
        // A null modified-before value clears the whole cache; otherwise only the collected group
        // ids are dropped. Example: after modified events for groups A and B, a change event with
        // a modified-before value removes just A and B.
        if (activityItemCursorDataChangedEvent.getModifiedBefore() == null) {
            activityGroupCache.evictAll();
        } else {
            for (String activityGroupId : changedGroupIdList) {
                activityGroupCache.remove(activityGroupId);
            }
        }
        // Cleared in both branches, so the same ids are not removed again on the next change.
        changedGroupIdList.clear();
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per ActivityType value, so every ordinal returned below is a
        // valid view type.
        return ActivityType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        Cursor c = this.getCursor();
        // A closed cursor can't be read, so its rows fall back to UNKNOWN.
        if(!c.isClosed()) {
            c.moveToPosition(position);
            // Column 3 is the group type. TARGET groups always use the TREND layout, whatever
            // column 7 holds.
            int groupType = c.getInt(3);
            if(groupType == ActivityGroupType.TARGET.ordinal()) {
                type = ActivityType.TREND.ordinal();
            } else {
                // A type read from the cursor may exceed the enum range; such values are mapped
                // to UNKNOWN.
                type = c.getInt(7);
                if (type >= ActivityType.values().length) {
                    type = ActivityType.UNKNOWN.ordinal();
                }
            }
        } else {
            type = ActivityType.UNKNOWN.ordinal();
        }

        return type;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view type comes from the row at the cursor's current position, and getItemViewType
        // moves the adapter's cursor to that position.
        int itemType = getItemViewType(cursor.getPosition());
        View view;
        int maxType = ActivityType.values().length;
        // Repeats the range check from getItemViewType, so indexing into values() can't go past
        // the end.
        if (itemType >= maxType) {
            itemType = ActivityType.UNKNOWN.ordinal();
        }

        switch (ActivityType.values()[itemType]) {
            case ITEM_FAVORITED: {
                view = mInflater.inflate(R.layout.favorite_activity_list_item, parent, false);
                break;
            }
            case ITEM_CHECKEDIN: {
                view = mInflater.inflate(R.layout.checkin_list_item, parent, false);
                break;
            }
            case USER_FOLLOWED: {
                view = mInflater.inflate(R.layout.following_activity_list_item, parent, false);
                break;
            }
            case ITEM_RATED: {
                view = mInflater.inflate(R.layout.rating_activity_list_item, parent, false);
                break;
            }
            case USER_GROUP_JOINED: {
                view = mInflater.inflate(R.layout.user_group_activity_list_item, parent, false);
                break;
            }
            case SESSION_ADDED_TO_AGENDA: {
                view = mInflater.inflate(R.layout.session_added_activity_list_item, parent, false);
                break;
            }
            case PROMOTED_POST: {
                view = mInflater.inflate(R.layout.promoted_post_activity_list_item, parent, false);
                break;
            }
            case TREND: {
                view = mInflater.inflate(R.layout.trending_activity_list_item, parent, false);
                break;
            }
            case POLL: {
                view = mInflater.inflate(R.layout.poll_card_activity_list_item, parent, false);
                break;
            }
            case UPCOMING_SESSIONS: {
                view = mInflater.inflate(R.layout.upcoming_session_card_activity_list_item, parent, false);
                break;
            }
            case SURVEYS_TO_COMPLETE: {
                view = mInflater.inflate(R.layout.surveys_to_complete_activity_list_item, parent, false);
                break;
            }
            case RATINGS_TO_COMPLETE: {
                view = mInflater.inflate(R.layout.ratings_to_complete_card_activity_list_item, parent, false);
                break;
            }
            case SATISFACTION: {
                view = mInflater.inflate(R.layout.satisfaction_card_activity_list_item, parent, false);
                break;
            }
            case TARGETED_OFFER: {
                view = mInflater.inflate(R.layout.targeted_offer_activity_list_item, parent, false);
                break;
            }
            // UNKNOWN, and any type without its own case, gets the generic layout and an error
            // log.
            default: {
                DDLog.e("Unknown activity card!");
                view = mInflater.inflate(R.layout.activity_list_item, parent, false);
            }
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The group is built from the row the adapter cursor is on, and its id is the cache key.
        ActivityFeedGroup activityFeedGroup = new ActivityFeedGroup(cursor);
        List<ActivityFeedItem> activities;

        if(activityGroupCache.get(activityFeedGroup.getActivityGroupId()) == null) {
            // On a cache miss, items are parsed from the item cursor with the Gson configured in
            // the constructor.
            activities = activityFeedGroup.getFeedItemList(getItemCursor(), mGson);
            activityFeedGroup.setActivities(activities);
            // Null or empty results are not cached, so such groups are parsed again on every bind.
            if(activities != null && !activities.isEmpty()) {
               activityGroupCache.put(activityFeedGroup.getActivityGroupId(), activityFeedGroup);
            }
        } else {
            // On a hit, the cached group and its earlier items replace the group built from the
            // row.
            activityFeedGroup = activityGroupCache.get(activityFeedGroup.getActivityGroupId());
        }

        activities = activityFeedGroup.getActivities();

        // For a group with no items, the info view is left untouched.
        if (activities != null && !activities.isEmpty()) {
            ActivityInfoView time = (ActivityInfoView) view.findViewById(R.id.activity_list_item_info);
            time.setInfo(activityFeedGroup, "statusUpdate");
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
