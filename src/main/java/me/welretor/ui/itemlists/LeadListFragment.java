/*
 * Shows locally stored leads as a list, newest scan first, and marks on each row whether the lead
 * has reached the server. The overrides give the parent list class a loader id, a cursor loader
 * over the leads table, row views and a server sync call through ServerApi.getLeads. After each
 * non-empty load, the row count goes to the host activity if it implements LeadCountListner.
 * Tapping a row opens the lead's details by its server id if it has one, otherwise by its local
 * temporary id.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.db.tables.LeadsTable;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.LeadDetailsFragmentActivity;
import me.welretor.util.DDLog;
import me.welretor.util.UserHelper;

import org.apache.commons.lang3.repacked.StringUtils;

public class LeadListFragment extends AbstractListView {

	private static final int LEADS_LOADER_ID = 1000;
	private Cursor            mLeadsCursor;
	private Context           mContext;
	private View              mFooterView;
	/**
	 * Set in onAttach only when the host activity implements the interface, and null otherwise, so
	 * every use checks for null.
	 */
	private LeadCountListner  mLeadCountListner;

  public interface LeadCountListner {
    void onLeadCount(int count);
  }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		mContext = getActivity();
		super.onCreate(savedInstanceState);
		((BaseNavigationDrawerFragmentActivity) getActivity()).setFlockActionBarTitle(R.string.leads);
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface is logged and allowed, and lead counts are
		// then not reported.
		try {
			mLeadCountListner = (LeadCountListner) activity;
		} catch (ClassCastException e) {
			DDLog.w("LeadlIstFragment", "Will not support updating lead count");
			DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void onItemSelection(final AbsListView l, final View v, final int position, final long id) {
		Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);

		// Positions 4 and 14 index into the ILeadsQuery projection. The branches below treat the
		// first as the server id and the second as the local temporary id, and a row with both
		// uses the server id.
		String leadId = cursor.getString(4);
		String tempId = cursor.getString(14);

		String id_to_use;
		int personType;

		if (StringUtils.isNotBlank(leadId)) {
			// Lead already known to the server
			id_to_use = leadId;
			personType = 0;

		} else if (StringUtils.isNotBlank(tempId)) {

			// Lead only stored locally so far
			id_to_use = tempId;
			personType = 1;

		} else {
      // A row with neither id cannot be opened, so the user gets a short message and no activity
      // starts.
      Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
      return;
		}

		// personType tells the details screen which kind of id it gets: 0 for a server id, 1 for a
		// local temporary id.
		Intent intent = LeadDetailsFragmentActivity.createIntent(mContext, id_to_use, personType);
		startActivity(intent);
	}

	@Override
	protected CursorLoader createCursorLoader(final int id, final Bundle args) {
		CursorLoader cursorLoader = null;
		// Any other id returns null, so only LEADS_LOADER_ID is served. Rows are sorted by scan
		// time, newest first.
		if (id == LEADS_LOADER_ID) {
			cursorLoader = new CursorLoader(getActivity(), LeadsTable.buidLeadsListUri(), UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC ");
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		super.onLoadFinished(loader, data);

		// Only a non-empty cursor is stored and reported. On an empty result the listener is not
		// called and keeps whatever count it last received.
		if (data.moveToFirst()) {
			mLeadsCursor = data;
			if (mLeadCountListner != null) {
        mLeadCountListner.onLeadCount(data.getCount());
      }
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = inflater.inflate(R.layout.lead_footer_framelayout, null, false);
		// INVISIBLE rather than GONE, so the footer keeps its space in the list while hidden.
		mFooterView.setVisibility(View.INVISIBLE);
		ListView listView = (ListView) getAbsListView();
		// The footer is added before super.onActivityCreated runs, because on older Android
		// versions ListView accepts footer views only before an adapter is set.
		listView.addFooterView(mFooterView);

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	protected void getViewImpl(final View view, final Context context, final Cursor cursor) {
		TextView listItemDescription = (TextView) view.findViewById(R.id.lead_list_item_description);
		TextView listItemText     = (TextView) view.findViewById(R.id.lead_list_item_text);
		ImageView cheveron        = (ImageView)view.findViewById(R.id.cheveron_list_item_icon);
		
		// Columns 1 and 2 are joined into a name. A blank result falls back to the generic
		// scanned-lead label.
		String fullName = UserHelper.createUserFullName(cursor.getString(1), cursor.getString(2), null);
		if (StringUtils.isNotBlank(fullName)) {
			listItemText.setText(fullName);
		} else {
			listItemText.setText(R.string.scanned_lead);
		}
		
		ImageView iconView = (ImageView) view.findViewById(R.id.lead_list_item_icon);
		
		String imageUrl = cursor.getString(7);
		// Picasso throws IllegalArgumentException for a URL it refuses. The exception is logged so
		// the rest of the row still binds.
		try {
			Picasso.with(mContext)
			        .load(imageUrl)
			        .error(R.drawable.no_user_image)
			        .placeholder(R.drawable.no_user_image)
			        .fit()
			        .centerInside()
			        .into(iconView);
		} catch (IllegalArgumentException e) {
			DDLog.e("Image URL is null", e);
		}
		
		listItemDescription.setText(constructLeadDescription(cursor));
		
		ImageView syncView       = (ImageView)view.findViewById(R.id.sync_list_item_icon);
		ProgressBar syncProgress = (ProgressBar) view.findViewById(R.id.lead_item_syncing_progress_bar);
		
		// Columns 6 and 13 are read as flags, where any value above zero counts as true.
		boolean isSynced  = cursor.getInt(6) > 0;
		boolean isSyncing = cursor.getInt(13) > 0;

		// Syncing takes priority over synced. While syncing, only the progress bar shows.
		// Otherwise a synced lead shows the chevron and an unsynced one shows the sync icon. Every
		// branch sets all three views because rows are recycled.
		if (!isSyncing) {
			syncProgress.setVisibility(View.GONE);
			
			if (isSynced) {
				cheveron.setVisibility(View.VISIBLE);
				syncView.setVisibility(View.GONE);  
			} else {
				cheveron.setVisibility(View.GONE);
				syncView.setVisibility(View.VISIBLE);  
			}
			
		} else {
			syncView.setVisibility(View.GONE);
			syncProgress.setVisibility(View.VISIBLE);
			cheveron.setVisibility(View.GONE);  
		}
	}

	@Override
	protected View newViewImpl(final Context context, final Cursor cursor, final ViewGroup parent) {
	  return getActivity().getLayoutInflater().inflate(R.layout.client_list_item, parent, false);
	}

	@Override
	protected void getIntentArgs() {

	}

	@Override
	protected int getLoaderIdentifier() {
		return LEADS_LOADER_ID;
	}

	@Override
	protected void triggerDataSync() {
		ServerApi.getLeads(getReceiver());
	}

	@Override
	protected void goSearch() {
	}

	@Override
	protected int getGroupColumn() {
		return 2;
	}

	@Override
	protected int getHeaderLayout() {
		return R.layout.list_section_separator;
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	public String getViewTrackerConstant() {
		return "leads";
	}

	/**
	 * Joins title (column 8) and company (column 20) with a comma, and uses the scanned data
	 * (column 12) only when both are empty. For example, title "Engineer" with an empty company
	 * gives "Engineer", title "CTO" with company "Acme" gives "CTO, Acme", and both empty with
	 * scanned data "X" gives "X".
	 */
	private String constructLeadDescription(final Cursor cursor) {
		String title = cursor.getString(8);
		String company = cursor.getString(20);
		String scannedData = cursor.getString(12);
		List<String> descArray = new ArrayList<String>();
		if (StringUtils.isNotEmpty(title)) {
			descArray.add(title);
		}
		if (StringUtils.isNotEmpty(company)) {
			descArray.add(company);
		}
		if (StringUtils.isEmpty(title) && StringUtils.isEmpty(company)) {
			descArray.add(scannedData);
		}
		return StringUtils.join(descArray, ", ");
	}
}
