/*
 * Schedules and cancels wake-up alarms that fire ten minutes before the start of agenda items,
 * running on the IntentService worker thread. Callers build intents through createIntent. The item
 * overload carries one Item for the single actions, and the action-only overload attaches the
 * cached favorite item ids for the bulk actions. onHandleIntent fetches the AlarmManager, reads
 * the extras and dispatches on the action. The bulk paths query the content provider for the ids
 * and walk the cursor. Each alarm is a broadcast PendingIntent to AgendaAlarmReceiver keyed by the
 * item id, so creating and cancelling must build matching PendingIntents for the same item.
 */
package me.welretor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.events.AgendaAlarmEvents;
import me.welretor.model.Item;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

public class AgendaAlarmService extends IntentService {

    public static final String CREATE = "CREATE"; // Creates alarms for all in agenda
    public static final String CANCEL = "CANCEL"; // Removes all agenda alarms
    public static final String CREATE_SINGLE = "CREATESINGLE"; //Creates alarm for one item
    public static final String CANCEL_SINGLE = "CANCELSINGLE"; // Removes alarm for single item

    /**
     * Carries favorite item ids as a String ArrayList; a missing or empty list makes CREATE and
     * CANCEL touch no alarms.
     */
    public static final String FAVORITE_ID_EXTRA = "favorite_id";

    public static final String ITEM_EXTRA = "BUSINESS";
    private static final long TIME_BEFORE_NOTIFICATION = 600000L; // 10 minutes

    /**
     * Assigned at the start of every onHandleIntent, so the alarm helpers are only usable from
     * that path.
     */
    private AlarmManager mAlarmManager;

    public AgendaAlarmService() {
        super("AgendaAlarmService");
    }

    /**
     * Creates an intent for this service carrying the given item and action.
     */
    public static Intent createIntent(Context context, Item business, String action) {
        Intent intent = new Intent(context, AgendaAlarmService.class);
        intent.setAction(action);
        intent.putExtra(ITEM_EXTRA, business);
        return intent;
    }

    /**
     * Without a cached user context no id list is attached, and a CREATE or CANCEL built here then
     * acts on nothing.
     */
    public static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, AgendaAlarmService.class);
        intent.setAction(action);
        if (UserContextCacheImpl.getInstance() != null) {
            ArrayList<String> favoriteids = (ArrayList<String>)UserContextCacheImpl.getInstance().getFavoriteItemIds();
            intent.putStringArrayListExtra(FAVORITE_ID_EXTRA, favoriteids);
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        String action = intent.getAction();
        Item intentItem = null;
        // Defaults to an empty list so the bulk helpers always receive a non-null list, as
        // getAllAgendaItemsCursor requires.
        ArrayList<String> favids = new ArrayList<>();
        if(intent.getExtras()!=null){
            if(intent.getExtras().get(ITEM_EXTRA)!=null){
                 intentItem = (Item) intent.getExtras().get(ITEM_EXTRA);
            }
            if(intent.getExtras().get(FAVORITE_ID_EXTRA)!=null){
                favids = intent.getExtras().getStringArrayList(FAVORITE_ID_EXTRA);
            }
        }

        // Only the create actions are gated by this cloud setting; cancel actions run either way,
        // so alarms set earlier can still be removed.
        Boolean notificationsEnabled = CloudConfigFileManager.isSettingEnabled(getApplicationContext(), CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED);

        if (CREATE.equals(action) && notificationsEnabled) {
            executeCreate(favids);
        } else if (CREATE_SINGLE.equals(action) && notificationsEnabled) {
            executeCreateSingle(intentItem);
        } else if (CANCEL.equals(action)) {
            executeCancel(favids);
        } else if (CANCEL_SINGLE.equals(action)) {
            executeCancelSingle(intentItem);
        }
    }

    private void executeCreate(ArrayList<String> itemIds) {
        Cursor c = getAllAgendaItemsCursor(itemIds);
        try {
            if(c!=null) {
                if (c.moveToFirst()) {
                    do {
                        // Each row becomes an Item; an exception stops the remaining rows, but
                        // finally still closes the cursor.
                        Item item = new Item(c, false);
                        setAlarmFromBusiness(item);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG,e.toString(),e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void executeCreateSingle(Item item) {
        setAlarmFromBusiness(item);
    }

    private void executeCancel(ArrayList<String> itemIds) {
        Cursor c = getAllAgendaItemsCursor(itemIds);
        try {
            if(c!= null) {
                if (c.moveToFirst()) {
                    do {
                        Item item = new Item(c, false);
                        cancelAlarmFromBusiness(item);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG,e.toString(),e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Posted even when the id list was empty or the query failed, once the cursor work has
        // ended.
        EventBus.getDefault().post(new AgendaAlarmEvents.AgendaAlarmCanceledEvent());
    }

    private void executeCancelSingle(Item item) {
        cancelAlarmFromBusiness(item);
    }

    /**
     * Assumes that the expected start time of the session has not changed.
     *
     * @param item items to use for the model of the alarm
     */
    private void setAlarmFromBusiness(Item item) {
        // Requires the user's agenda notification preference, an item with a start date, and a
        // start that is not already past. An item starting in 5 minutes passes and gets an alarm
        // time already behind now.
        if (StateManager.isAgendaNotificationEnabled(getApplicationContext()) && businessIsValid(item)
                && !DateUtils.isInPast(item.getStartDate())) {
            // Example: a start at 14:00 gives an alarm at 13:50, because 600000 ms is subtracted
            // from the start millis.
            long timeInMillis = item.getStartDate().getTime() - TIME_BEFORE_NOTIFICATION; // Calculate the startDate ahead of the item's time
                    // From Android M on, setAndAllowWhileIdle lets the alarm fire while the device
                    // idles; older versions use plain set.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, createPendingIntentFromBusiness(item));
                    } else  {
                        mAlarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, createPendingIntentFromBusiness(item));
                    }
        }
    }

    private void cancelAlarmFromBusiness(Item item) {
        if (businessIsValid(item)) {
            // The cancel only matches if the PendingIntent is built exactly as in
            // setAlarmFromBusiness, which is why both call createPendingIntentFromBusiness.
            mAlarmManager.cancel(createPendingIntentFromBusiness(item));
            // Dismisses any notification posted under the numeric item id; a non-numeric id throws
            // NumberFormatException, which in the bulk path ends the loop.
            removeNotification(Integer.parseInt(item.getId()));
        }
    }

    private void removeNotification(int id) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    @Nullable
    private Cursor getAllAgendaItemsCursor(@NonNull List<String> itemIds) {
        Cursor cursor = null;
        try {
            // An empty id list skips the query and returns null rather than an empty cursor; a
            // failed query is logged and also gives null.
            if (!itemIds.isEmpty()) {
                cursor = getContentResolver().query(ItemTable.buildAgendaItemListUri(itemIds), UtilCursor.IItemsQuery.PROJECTION,
                        null, null,
                        "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED");
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG,e.getMessage(),e);
        }
        return cursor;
    }

    private PendingIntent createPendingIntentFromBusiness(Item item) {

        // The action is the item id, so intents for different items don't compare equal; the id is
        // also the request code, and FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent for that item.
        Intent i = new Intent(this, AgendaAlarmReceiver.class);
        long startTime = item.getStartDate().getTime();
        i.setAction(item.getId());
        i.putExtra("business", item);
        i.putExtra("time", startTime);
        return PendingIntent.getBroadcast(this, Integer.parseInt(item.getId()), i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Guards every getStartDate call in the create and cancel paths.
     */
    private boolean businessIsValid(Item item) {
        return item != null && item.getStartDate() != null;
    }
}
