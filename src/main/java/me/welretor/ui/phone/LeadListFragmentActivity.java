/*
 * Shows the lead list under a header that displays the lead count and the current sync status. The
 * status arrives as ApiSyncEvent posts on the default EventBus. onCreate registers, binds the
 * header views, then applies any sticky event already posted, and later posts reach
 * onEventMainThread until onDestroy unregisters. LeadListFragment reports the count through
 * onLeadCount.
 */
package me.welretor.ui.phone;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.ApiSyncEvent;
import me.welretor.events.ApiSyncStatus;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.itemlists.LeadListFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class LeadListFragmentActivity extends BaseNavigationDrawerFragmentActivity
		implements LeadListFragment.LeadCountListner {

	private LinearLayout mLeadHeadLinearLayout;

	private TextView mLeadCountTextView;
	private TextView mLeadSyncStatusTextView;
	private ProgressBar mLeadSyncingProgressBar;

	/**
	 * Registration happens before the views are bound in onCreate, so the view checks cover events
	 * delivered in between. A null status would make the switch in setSyncStatus throw.
	 */
	public void onEventMainThread(ApiSyncEvent leadStatusEvent) {
		ApiSyncStatus leadSyncStatus = leadStatusEvent.getApiSyncStatus();
		if (mLeadSyncingProgressBar != null
				&& mLeadSyncStatusTextView != null
				&& leadSyncStatus != null) {
			setSyncStatus(leadSyncStatus);
		}
	}

	/**
	 * Hides the whole count and status header; nothing in this class shows it again.
	 */
	public void clearLeadActivityUI(){
		if (mLeadHeadLinearLayout != null) {
			mLeadHeadLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected Fragment onCreatePane() {
		return new LeadListFragment();
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.lead_activity_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{
			// The check avoids a second registration, which EventBus rejects with an exception.
			if(!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

			Resources r = getResources();
			String primaryColor = StateManager.getPrimaryColor(this);
			UIUtils.getCustomColor(primaryColor, R.color.action_bar_background, this );

			r.getColor(R.color.v3_kitkat_pressed_color);
		}

		mLeadCountTextView = (TextView) findViewById(R.id.lead_count_textview);
		mLeadSyncStatusTextView = (TextView) findViewById(R.id.lead_status_overview_textview);
		mLeadSyncingProgressBar = (ProgressBar) findViewById(R.id.lead_syncing_progress_bar);
		mLeadHeadLinearLayout = (LinearLayout) findViewById(R.id.lead_count_info_linearLayout);

		//If there is already sticky event, let the status bar update itself
		try {
			// Plain register() does not replay sticky events, so without this lookup the status
			// stays blank until the next post. A null status here throws inside setSyncStatus and
			// lands in the catch, which only logs.
			ApiSyncEvent leadSyncOverviewStatusEvent = EventBus.getDefault().getStickyEvent(ApiSyncEvent.class);
			if (leadSyncOverviewStatusEvent != null) {
				setSyncStatus(leadSyncOverviewStatusEvent.getApiSyncStatus());
			}
		}catch (Exception e){
			DDLog.e("Offline", e.getMessage(), e);
		}
		
	}

	@Override
	public void onLeadCount(int count) {
		// The count fills the total_scanned_leads format string; the text view must already be
		// bound by onCreate.
		mLeadCountTextView.setText(getString(R.string.total_scanned_leads, count));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}

	/**
	 * Only SYNCING shows the spinner. NO_NETWORK and NOTHING_TO_SYNC show text alone, and any
	 * other value hides both. Callers must pass a non-null status and have the views bound.
	 */
	protected void setSyncStatus(final ApiSyncStatus leadSyncStatus){
		switch(leadSyncStatus){
		case NO_NETWORK:
			mLeadSyncingProgressBar.setVisibility(View.GONE);
			mLeadSyncStatusTextView.setText(R.string.waiting_for_network);
			mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
			break;
		case NOTHING_TO_SYNC:
			mLeadSyncingProgressBar.setVisibility(View.GONE);
			mLeadSyncStatusTextView.setText(R.string.all_leads_synced);
			mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
			break;
		case SYNCING:
			mLeadSyncingProgressBar.setVisibility(View.VISIBLE);
			mLeadSyncStatusTextView.setText(R.string.syncing_);
			mLeadSyncStatusTextView.setVisibility(View.VISIBLE);
			break;
		default:
			mLeadSyncStatusTextView.setVisibility(View.GONE);
			mLeadSyncingProgressBar.setVisibility(View.GONE);
			break;
		}

	}

	private void trackScanLeadButton() {
		MetricBuilder.create()
			.setMetricType( "action" )
			.setIdentifier( "scanLeadButton")
			.track();
	}
}
