/*
 * Builds the agenda lists behind the agenda screens off the main thread. It runs in one of three
 * modes picked by the loader id: the items of one list for a single day, a set of items by id, or
 * a set of items by id merged with stored meetings and with day header entries between them. Each
 * query reads rows through the ContentResolver into view models keyed by id. Sub-session counts
 * are then attached to the loaded items. The result is cached, and content observers force a
 * reload when items, filter references or meetings change.
 */
package me.welretor.ui.agenda;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.google.gson.internal.LinkedHashTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import me.welretor.db.dao.MeetingDAO;
import me.welretor.db.spec.Meeting;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;
import org.apache.commons.lang3.repacked.time.DateUtils;

/**
 * The mode is fixed at construction by the loader id, and the constructor used decides which
 * inputs are set: the date, list, parent and time zone inputs or the item ids.
 */
public class AgendaLoader extends AsyncTaskLoader<List<AgendaViewModel>> {

    protected static final int AGENDA_LIST_FRAGMENT_IDENTIFIER = 110;
    protected static final int RECOMMENDED_SESSIONS_LOADERS = 1;
	protected static final int AGENDA_LIST_BY_ITEMIDS = 131;
    protected static final int DAYS_QUERY = 123;
    private Context mContext;
    /**
     * Registered once in onStartLoading and unregistered in onReset; a change under any watched
     * URI marks the content changed and forces a reload.
     */
    private Loader<List<AgendaViewModel>>.ForceLoadContentObserver mObserver;
    /**
     * Last delivered result, handed straight back on restart so the screen does not wait for a new
     * load.
     */
    private List<AgendaViewModel> mAgendaViewModels;
    private Date mDate;
    private String mListId;
    private List<String> mItemIds;
    private String mParentId;
    private int mLoaderId;
    /**
     * Written on the loader's worker thread by getHasMicroSessions and read through
     * isHasMicrosessions, so it is volatile to make the new value visible across threads.
     */
    private volatile boolean mHasMicrosessions;
    private String mEventTimeZone;
    /**
     * Starts empty and is only filled in the by-item-ids-with-days mode, so the other modes never
     * add meetings.
     */
    private List<Meeting> mMeetingList = new ArrayList<Meeting>();
    
    public AgendaLoader(Context context,Date startDate, String listId, String parentId, String eventTimeZone, int loaderId) {
        super(context);
        mContext = context;
        mDate = startDate;
        mParentId = parentId;
        mListId = listId;
        mEventTimeZone = eventTimeZone;
        mLoaderId = loaderId;
    }
    
    /**
     * Leaves the date, list, parent and time zone unset, so this instance can only be used with
     * the id-based modes.
     */
    public AgendaLoader(Context context, List<String> recommendedSessionIds,int loaderId) {
		super(context);
		mContext = context;
        mItemIds = recommendedSessionIds;
        mLoaderId = loaderId;
	}
    public boolean isHasMicrosessions() {
        return mHasMicrosessions;
    }
    //This gets all the Agenda Days from My Agenda items and the loaded meetings
    public List<AgendaViewModel> getAgendaDays(ContentResolver contentResolver) {
       
        // Stays null when the query returns no cursor, and the caller treats that as no day
        // headers.
        List<AgendaViewModel> daysList = null;
       
        final Cursor cursor = contentResolver.query(ItemTable.buildMyAgendDaysUri(), new String[]{"Days"},null,null, null);
    	List<Long> dayItems = new ArrayList<Long>();
    	List<Long> meetingDayItems = new ArrayList<Long>();

        if (cursor != null) {
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        dayItems.add(cursor.getLong(0));
                    }
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            } finally {
                cursor.close();
            }
            
            //inserting Meeting in the dayItems as this list is used to return the agenda
            for(Meeting meeting : mMeetingList){
            	meetingDayItems.add(meeting.getStartTime());
            }
            
            // Meeting start times are merged into the item days before sorting, so a day that has
            // only meetings still gets a header.
            dayItems.addAll(meetingDayItems);
            
            //Sorting in ascending order by date
            Collections.sort(dayItems);
            
            //converting list of long to list of Days
            daysList =  getDaysListFromDates(dayItems) ;
        }
        return daysList;
    }
    
    /**
	 * Gets the list of viewmodel days according the the list of Dates. This method also 
	 * takes care of removing duplicate days. when the events are spread over two days or more
	 * @param dayItems day timestamps in milliseconds; zero entries are skipped
	 */
	private List<AgendaViewModel> getDaysListFromDates(List<Long> dayItems) {
		// Keyed by the first timestamp seen for each calendar day; HashMap iteration order is not
		// sorted, so callers must sort the result themselves.
		Map<Long, AgendaViewModel> dayItemsMap =  new HashMap<Long, AgendaViewModel>();
		String dateFormat = "EEEE, MMM d, yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		
		// Day names are formatted in the event's zone when one is set, otherwise in the device
		// default zone, so a timestamp near midnight can land on different days depending on this.
		if (!StringUtils.isEmpty(mEventTimeZone)) {
			sdf.setTimeZone(TimeZone.getTimeZone(mEventTimeZone));
		}
		
		Set<String> datestrings = new LinkedHashSet<String>();
		for(Long dateTime : dayItems){
			if(dateTime != 0){
				Date date = new Date(dateTime);
				String dateString = sdf.format(date);
				// Because the input is sorted ascending, the earliest timestamp of each day
				// becomes its header and later ones on the same day are dropped.
				if(!datestrings.contains(dateString)){
					datestrings.add(sdf.format(date));
					AgendaViewModel dayViewModel = new AgendaViewModel(dateTime, sdf.format(date));
					dayItemsMap.put(dateTime, dayViewModel);
				}
			}
			
		}
		
		return new ArrayList<AgendaViewModel>(dayItemsMap.values());
	}

	public Map<String, AgendaViewModel> getAgendaList(ContentResolver contentResolver){
        Map<String, AgendaViewModel> models = null;
        final Map<String, AgendaViewModel> agendaList = new LinkedHashTreeMap<String, AgendaViewModel>();
        // Without a date the window is left as start equal to end equal to the current time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Date mTimeFrameStart = new Date();
        Date mTimeFrameEnd = new Date();
        if(mDate != null){
        	  // Device offset minus event offset. Example: device at UTC+2 and event at UTC-5
        	  // gives 7,200,000 + 18,000,000 = 25,200,000 ms, that is 7 hours.
        	  int offsetTime = calcTimezoneOffset();
        	// Truncation happens at midnight in the device zone. In the example that is 22:00 UTC
        	// of the previous day, and adding 7 hours gives 05:00 UTC, which is midnight in the
        	// event zone.
        	mTimeFrameStart = DateUtils.truncate(mDate, Calendar.DAY_OF_MONTH);
        	cal.setTime(mTimeFrameStart);
        	//Adding Offset in case cal and the user time zone are different.
        	cal.add(Calendar.MILLISECOND, offsetTime);
        	mTimeFrameStart = cal.getTime();
        	
        	// Ceiling gives the next midnight; stepping back 1 ms makes the end the last instant
        	// of the same day, so the window spans exactly one day.
        	mTimeFrameEnd = DateUtils.ceiling(mDate, Calendar.DAY_OF_MONTH);
        	mTimeFrameEnd = DateUtils.addMilliseconds(mTimeFrameEnd,-1);
        	cal.setTime(mTimeFrameEnd);
        	//Adding Offset in case cal and the user time zone are different.
        	cal.add(Calendar.MILLISECOND, offsetTime);
        	mTimeFrameEnd = cal.getTime();
        }
        final Cursor cursor ;
        if(mParentId != null){
        	cursor = contentResolver.query(ItemTable.buildAgendaParentUri(mListId, mTimeFrameStart, mTimeFrameEnd, mParentId), UtilCursor.IAgendaQuery.PROJECTION,null,null, null);
        } else {
        	cursor = contentResolver.query(ItemTable.buildAgendaUri(mListId, mTimeFrameStart, mTimeFrameEnd), UtilCursor.IAgendaQuery.PROJECTION,null,null, null);
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                	AgendaViewModel item = new AgendaViewModel(cursor);
                	// Without a parent only top-level items, those with a blank parent id, are
                	// kept; sub-sessions are counted separately through getMicroSessionCount
                	// instead.
                	if(mParentId != null || StringUtils.isBlank(item.item.getParentItemId())){
	                	agendaList.put(item.item.getId(), item);
                	}
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            } finally {
                cursor.close();
            }
            // Returns null only when the query gives no cursor; a failure while reading rows is
            // logged and the rows read so far are still returned.
            models = agendaList;
        }
        return models;
    }
    
    //This gets the itemviewmodels for the given item ids, plus the loaded meetings
    public Map<String, AgendaViewModel> getItemByIds(ContentResolver contentResolver) {
        Map<String, AgendaViewModel> models = null;
        final Map<String, AgendaViewModel> agendaViewModels = new LinkedHashTreeMap<String, AgendaViewModel>();
        // Orders items that have a start date first, then by start date, end date and the item
        // name under localized collation; items with no start date come last.
        final Cursor cursor = contentResolver.query(ItemTable.buildAgendaItemListUri(mItemIds), UtilCursor.IAgendaQuery.PROJECTION, null,null, "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final AgendaViewModel item = new AgendaViewModel(cursor);
                    agendaViewModels.put(item.item.getId(), item);
                }
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
            } finally {
                cursor.close();
            }

            // Adding Meetings to main agenda view as it needs to be shown on all lists
           
            for(Meeting meeting : mMeetingList){
            	// Meetings go into the same map keyed by meeting id, so a meeting whose id equals
            	// an item id replaces that item.
            	AgendaViewModel item = new AgendaViewModel(meeting);
            	agendaViewModels.put(item.meeting.getId(), item);
            }   
            models = agendaViewModels;
        }
        return models;
    }

   
    
    @Override
    public List<AgendaViewModel> loadInBackground() {

        // Runs on a worker thread; the ContentResolver queries below block until their cursors are
        // returned.
        final ContentResolver contentResolver = mContext.getContentResolver();

		List<AgendaViewModel> agendaList = new ArrayList<AgendaViewModel>();

        // Starts as an empty map so an unknown loader id yields an empty list instead of null.
        Map<String, AgendaViewModel> loadedItems = new HashMap<String, AgendaViewModel>();
        switch(mLoaderId){
        case RECOMMENDED_SESSIONS_LOADERS:
        	loadedItems = getItemByIds(contentResolver);
        	break;
        case AGENDA_LIST_FRAGMENT_IDENTIFIER:
            loadedItems = getAgendaList(contentResolver);
            getMicroSessionCount(AGENDA_LIST_FRAGMENT_IDENTIFIER, loadedItems, contentResolver);
            break;
        case AGENDA_LIST_BY_ITEMIDS:
            // Must run before the meeting and item loads only because it shares this thread; it
            // just sets the flag read by isHasMicrosessions.
            getHasMicroSessions(contentResolver);
            // Meetings must be loaded before getItemByIds and getAgendaDays, since both read
            // mMeetingList.
            mMeetingList = ( List<Meeting>) new MeetingDAO().getAllMeetingsAsList();
            loadedItems = getItemByIds(contentResolver);
            getMicroSessionCount(AGENDA_LIST_BY_ITEMIDS, loadedItems, contentResolver);
            // Day headers come from a separate query; when it yields null, the loaded items are
            // not merged and an empty list is used.
            agendaList = getAgendaDays(contentResolver);
            if(agendaList!=null && loadedItems!=null){
         	   agendaList.addAll(loadedItems.values());
            }
            
            if(agendaList==null)
                agendaList = new ArrayList<AgendaViewModel>();
            // Sorted by the view models' natural ordering so each day header falls among the
            // entries of its day.
            Collections.sort(agendaList);
            // Drop a leading entry without a start date
            if(agendaList.size()>0 && agendaList.get(0).getStartDate().getTime()==0)
            	agendaList.remove(0);
            
            return agendaList;
        }
        if (loadedItems != null)
            agendaList = new ArrayList<AgendaViewModel>(loadedItems.values());
        return agendaList;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered right away, and a new load starts only when content changed
        // while stopped or nothing has been loaded yet.
        super.onStartLoading();

        if (mAgendaViewModels != null)
            deliverResult(mAgendaViewModels);

        // Start watching for changes in the app data.
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();

            // Passing true also watches descendant URIs, so changes to single rows under these
            // tables trigger a reload too.
            getContext().getContentResolver().registerContentObserver(ItemTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(FilterReferencesTable.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(Meeting.CONTENT_URI, true, mObserver);
        }

        if (takeContentChanged() || mAgendaViewModels == null)
            forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Clearing the cache makes the next start run a full load.
        mAgendaViewModels = null;

        // Stop monitoring for changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(List<AgendaViewModel> data) {
        // After a reset a new result is dropped if one was already cached; otherwise it is stored,
        // and it is only passed on while the loader is started.
        if (isReset() && mAgendaViewModels != null) return;

        mAgendaViewModels = data;

        if (isStarted()) super.deliverResult(mAgendaViewModels);
    }
    
    protected void getMicroSessionCount(int loaderId, Map<String, AgendaViewModel> loadedItems, ContentResolver contentResolver) {
        final Cursor cursor ;
        // The list-day mode counts sub-sessions per list; the other modes count them for the given
        // item ids.
        if(loaderId == AGENDA_LIST_FRAGMENT_IDENTIFIER)
        	cursor = contentResolver.query(ItemTable.buildMicroSessionByListIdUri(mListId),IMicroSessionQuery.projection,null,null,null);
        else
        	cursor = contentResolver.query(ItemTable.buildMicroSessionByItemIdsUri(mItemIds),IMicroSessionQuery.projection,null,null,null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String parentId = cursor.getString(IMicroSessionQuery.PARENT_ID);
                        // Each row holds a parent id and its count; rows whose parent was not
                        // loaded are skipped, and loaded items with no row keep their existing
                        // count.
                        if (loadedItems.containsKey(parentId)) 
                            (loadedItems.get(parentId)).microSessionsCount = cursor.getInt(IMicroSessionQuery.COUNT);                       
                    } 
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }   
    }
    
    protected void getHasMicroSessions(ContentResolver contentResolver) {
        final Cursor cursor = contentResolver.query(ItemTable.buildHasMicroSessionAllAgendaUri(), null, null,null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row overwrites the flag, so the last row decides it; when there are
                        // no rows the flag keeps its previous value.
                        mHasMicrosessions = cursor.getInt(0) > 0? true : false;
                    } 
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }   
    }
    
    /**
     * The index constants match the positions of the columns in the projection and must change
     * together with it.
     */
    public interface IMicroSessionQuery {
        String[] projection = { "items.parent_id", "count(*)" };
        int PARENT_ID = 0;
        int COUNT = 1;
    }
    
    /**
     * Only called when a date is set; it moves a window computed in the device zone so that it
     * lines up with the event's day.
     */
    private int calcTimezoneOffset() {
    	int deviceTimezoneOffset = TimeZone.getDefault().getOffset(mDate.getTime());
    	int eventTimeZoneOffset = TimeZone.getTimeZone(mEventTimeZone).getOffset(mDate.getTime());
    	int offsetTime = eventTimeZoneOffset * -1;
    	offsetTime += deviceTimezoneOffset;
    	return offsetTime;
	}

}
