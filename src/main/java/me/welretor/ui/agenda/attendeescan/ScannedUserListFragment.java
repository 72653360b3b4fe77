/*
 * Shows the scanned attendees of one session in a RecyclerView under a tinted toolbar whose
 * subtitle gives the scan count. The session id and count come from the fragment arguments, read
 * in onCreateView. onResume restarts the loader, so each resume builds a new AttendeeScanLoader
 * for that session; results fill the adapter or hide the list. On pause the rows currently in the
 * adapter are split into known and unknown and sent as a view metric.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class ScannedUserListFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks<List<AttendeeScanViewModel>> {

  public static final String ARGS_ATTENDEE_SCAN_SESSION_ID = "attendeeScanSessionId";
  public static final String ARGS_ATTENDEE_SCAN_COUNT = "attendeeScanCount";
  private static final int ATTENDEE_SCAN_LOADER_ID = 0;
  private RecyclerView mRecyclerView;
  private ScannedUserListAdapter mAdapter;
  private String mSessionId;
  /**
   * Taken as a string argument and shown as given in the subtitle, not counted from the loaded
   * list.
   */
  private String mScanCount;
  private Context mContext;
  private LinearLayoutManager mLayoutManager;

  public static ScannedUserListFragment createFragment() {
    return new ScannedUserListFragment();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public Loader<List<AttendeeScanViewModel>> onCreateLoader(int id, Bundle args) {
    // Relies on mSessionId, which onCreateView sets before onResume creates the loader.
    return new AttendeeScanLoader(mContext, mSessionId);
  }

  @Override
  public void onLoadFinished(Loader<List<AttendeeScanViewModel>> loader,
      List<AttendeeScanViewModel> data) {
    // A null or empty result only hides the list; the adapter keeps whatever data it had before.
    if (data != null && data.size() > 0) {
      mRecyclerView.setVisibility(View.VISIBLE);
      mAdapter.setData(data);
    } else {
      mRecyclerView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<AttendeeScanViewModel>> loader) {

  }

  @Override
  public void onPause() {
    super.onPause();
    // Metrics use the adapter's last delivered list and are skipped until the adapter exists.
    if (mAdapter != null && mAdapter.getScannedAttendeeList() != null) {
      trackAttendeeScanList(mAdapter.getScannedAttendeeList());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.session_scan_list_view, container, false);
    mRecyclerView = (RecyclerView) rootView
        .findViewById(R.id.scanned_user_list_recycler_view);
    mLayoutManager = new LinearLayoutManager(mContext);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mAdapter = new ScannedUserListAdapter(mContext);
    mRecyclerView.setAdapter(mAdapter);
    Bundle args = getArguments();
    // Each argument is read only if its key is present; a missing key leaves its field null.
    if (args != null && args.containsKey(ARGS_ATTENDEE_SCAN_SESSION_ID)) {
      mSessionId = args.getString(ARGS_ATTENDEE_SCAN_SESSION_ID);
    }
    if (args != null && args.containsKey(ARGS_ATTENDEE_SCAN_COUNT)) {
      mScanCount = args.getString(ARGS_ATTENDEE_SCAN_COUNT);
    }

    setHasOptionsMenu(true);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    setupCustomToolbar();
    // restartLoader discards any existing loader, so the list is rebuilt every time the screen
    // returns to the foreground.
    getLoaderManager().restartLoader(ATTENDEE_SCAN_LOADER_ID, null, this);
  }

  private void setupCustomToolbar() {
    // Needs the inflated view, which exists by the time onResume calls this.
    Toolbar toolbar = (Toolbar) getView().findViewById(R.id.scan_toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    //Setting toolbar as action bar.
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    // Resolves the bar colour from the stored primary colour, passing the action bar background
    // resource alongside it.
    int color = UIUtils
        .getCustomColor(StateManager.getPrimaryColor(activity), R.color.action_bar_background,
            activity);

    ColorDrawable colorDrawable = new ColorDrawable(color);
    activity.getSupportActionBar().setBackgroundDrawable(colorDrawable);
    activity.getSupportActionBar().setTitle(getString(R.string.attendees));
    // Joins the count, the attendees string and the lower-cased scanned string with single spaces.
    activity.getSupportActionBar().setSubtitle(
        mScanCount + " " + getString(R.string.attendees) + " " + StringUtils
            .lowerCase(getString(R.string.scanned)));
    activity.getSupportActionBar().setHomeButtonEnabled(true);
    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void trackAttendeeScanList(List<AttendeeScanViewModel> modelList) {
    int scanCount = 0;
    int unknownScanCount = 0;
    int knownScanCount;
    if (modelList != null) {
      for (AttendeeScanViewModel model : modelList) {
        // A row counts as unknown when its last name equals the attendee placeholder, ignoring
        // case. That covers every placeholder row and any real user with that last name. For
        // example, 5 rows with 2 placeholders report ScanCount 3 and UnknownScanCount 2.
        if (mContext.getString(R.string.attendee).equalsIgnoreCase(model.lastName)) {
          unknownScanCount++;
        } else {
          scanCount++;
        }
      }
    }
    knownScanCount = scanCount;
    MetricBuilder.create().setMetricType("view").setIdentifier("scanList")
        .addMetadata("ItemId", mSessionId)
        .addMetadata("ScanCount", knownScanCount)
        .addMetadata("UnknownScanCount", unknownScanCount)
        .track();
  }
}
