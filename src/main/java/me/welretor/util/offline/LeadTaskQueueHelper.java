package me.welretor.util.offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import me.welretor.StateManager;
import me.welretor.db.tables.LeadsTable;
import me.welretor.model.Lead;
import me.welretor.offline.PerisitantTask;
import me.welretor.ui.itemlists.UtilCursor;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Keeps one shared instance in a static field; the instance holds the first Context it was created
 * with.
 */
public class LeadTaskQueueHelper implements PerisitantTask<Lead>{

	private Context mContext;
	private static LeadTaskQueueHelper instance;

	private LeadTaskQueueHelper(Context context) {
		mContext = context;
		// The instance is published before size() runs, so a second create() made during
		// startService sees this object and gets no new one.
		instance = this;
		// Only starts the sync service when the logged in user has unsynced leads left over.
		if(size()>0){
			startService();
		}
	}

	public  static LeadTaskQueueHelper create(Context context, Gson gson) {
        // The Gson argument is not used, and a later Context is ignored once an instance exists.
        return instance == null ? new LeadTaskQueueHelper(context):instance;
    }

	/**
	 * Updates a lead, matched by its id or, if it has none yet, by its temp id.
	 * @param lead: Lead item
	 */
	public void update(Lead lead, boolean sync) {
		String selection;
		if(StringUtils.isNotEmpty(lead.getId())){
			// The server id is not quoted, so the match is a numeric comparison; the temp id below
			// is quoted as text.
			selection = String.format("%s = %s", "lead_id",lead.getId());
		}else{
			selection = String.format("%s = '%s'", "lead_temp_id",lead.getTempId());
		}
		mContext.getContentResolver().update(LeadsTable.CONTENT_URI,Lead.getContentValuesForLead(lead),selection,null);
		if(sync){
			startService();
		}
	}

	/**
	 * Add leads
	 * @param lead lead to be inserted into the lead table.
	 */
	public void add(Lead lead) {
		// The temp id is concatenated onto an empty string, so a null temp id becomes the text
		// "null" in the URI.
		Uri uri = LeadsTable.buildLeadFortempId("" + lead.getTempId());
		mContext.getContentResolver().insert(uri, Lead.getContentValuesForLead(lead));
		startService();
	}

	/**
	 * Writes the lead's values over the unsynced lead with the same temp id.
	 * @param lead lead to be removed
	 */
	public void remove(Lead lead) {
		Uri uri = LeadsTable.buildLeadFortempId("" + lead.getTempId());
		// Only rows that are not synced yet (lead_synced = 0) are overwritten; a synced lead with
		// the same temp id stays as it is.
		mContext.getContentResolver().update(uri, Lead.getContentValuesForLead(lead), "lead_temp_id =  '" + lead.getTempId() + "' and lead_synced = 0 " , null);
	}

	/**
	 * @return number of unsynced leads captured by the logged in user
	 */
	public int size() {
		int leadSize = 0;
		// With no logged in user the count is 0, so no service is started from the constructor.
		if (StateManager.isLoggedIn(mContext)) {
			String userId = StateManager.getUserId(mContext);
			Cursor loadCursor = mContext.getContentResolver().query(LeadsTable.CONTENT_URI, new String[] {"lead._id"}, " lead_synced =0 and lead_capturer_id = " + userId, null, null);
			if (loadCursor != null) {
				leadSize = loadCursor.getCount();
				loadCursor.close();
			}
		}
		return leadSize;
	}

	/**
	 * Returns the next unsynced lead of the logged in user that is not being synced.
	 * @return the lead, or null if there is none
	 */
	@Override
	public Lead peek() {
		Lead lead = null;
		String userId = StateManager.getUserId(mContext);
		// Leads already being synced are skipped, and the one with the smallest lead_try_next_time
		// is taken; LIMIT 1 is added to the sort order so only one row comes back.
		Cursor loadCursor = mContext.getContentResolver().query(LeadsTable.CONTENT_URI, UtilCursor.ILeadsQuery.PROJECTION, "lead_synced =0 and lead_is_syncing =0 and lead_capturer_id = "+userId, null, "lead_try_next_time LIMIT 1");
		if (loadCursor != null) {
			if (loadCursor.moveToFirst()) {
				lead = new Lead(loadCursor);
				loadCursor.close();
			} else {
				loadCursor.close();
			}
		}
		return lead;
	}
	
	private void startService(){
		Intent i = new Intent(mContext,  CacheBoundService.class);
		mContext.startService(i);
	}

}
