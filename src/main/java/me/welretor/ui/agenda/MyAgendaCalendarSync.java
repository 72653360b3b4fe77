/*
 * Runs on a background thread. doInBackground picks a calendar with findCalendarId, skips sessions
 * that isInCalendar already finds there, inserts the rest and returns how many were added, or -1
 * on failure; onPostExecute turns that number into a toast. Only the first list passed to execute
 * is read.
 */
package me.welretor.ui.agenda;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.util.List;
import java.util.TimeZone;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.model.Admin;
import me.welretor.model.Item;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Copies the sessions of My Agenda into the device's first calendar. A session already in that
 * calendar, same title and start, is not added again. The caller holds the calendar permission.
 */
public class MyAgendaCalendarSync extends AsyncTask<List<AgendaViewModel>, Void, Integer> {

    private static final String TAG = LogUtils.getTag(MyAgendaCalendarSync.class);

    /**
     * The application context outlives any screen, so the toast can still be shown when the task
     * ends.
     */
    private final Context mContext = WelreTorApplication.getInstance();

    @Override
    protected Integer doInBackground(List<AgendaViewModel>... params) {
        int added = 0;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            long calendarId = findCalendarId(resolver);
            if (calendarId == -1) {
                return -1;
            }
            Admin admin = CloudConfigFileManager.getEventConfig(mContext);
            // Events get the event's configured time zone, or the device's when none is
            // configured.
            String timeZone = admin != null && admin.getTimeZone() != null ? admin.getTimeZone() : TimeZone.getDefault().getID();

            for (AgendaViewModel agendaViewModel : params[0]) {
                Item item = agendaViewModel.getItem();
                // Both times are written below, so an entry with no item, or an item missing
                // either time, is skipped and not counted.
                if (item == null || item.getStartDate() == null || item.getEndDate() == null) {
                    continue;
                }
                long start = item.getStartDate().getTime();
                // The duplicate check compares calendar, exact title and start in milliseconds; a
                // session whose title or start has changed is added as a new event.
                if (isInCalendar(resolver, calendarId, item.getName(), start)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, item.getName());
                values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocation());
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DTEND, item.getEndDate().getTime());
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
                // An insert that returns null counts as not added.
                if (resolver.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
                    added++;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a denied calendar permission, ends the whole loop and reports
            // -1, even if some events were already inserted.
            DDLog.e(TAG, e.getMessage(), e);
            return -1;
        }
        return added;
    }

    @Override
    protected void onPostExecute(Integer added) {
        // Example: 3 added gives the plural message for 3; 0 added still shows the plural text,
        // not the failure toast.
        if (added < 0) {
            Toast.makeText(mContext, R.string.calendar_sync_failed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getResources().getQuantityString(R.plurals.sessions_added_to_calendar, added, added), Toast.LENGTH_SHORT).show();
        }
    }

    private long findCalendarId(ContentResolver resolver) {
        // There is no selection or sort order, so the id is from whichever row the calendar
        // provider returns first; -1 stays when there are no calendars.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
        long id = -1;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

    private boolean isInCalendar(ContentResolver resolver, long calendarId, String title, long start) {
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                new String[]{String.valueOf(calendarId), title, String.valueOf(start)}, null);
        // A null cursor is treated as not present, so the session will be inserted.
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
