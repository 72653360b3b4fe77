/*
 * Lists the files linked to one item in display order, and opens a tapped file's URL in any app
 * that can view it. The item id and a session id come from the fragment arguments: the item id
 * builds the loader's URI, and both ids fill metric metadata. The list view is reported at most
 * once per fragment instance, after the first load, together with the ids of the listed files, and
 * replaces the parent's view tracking. Each tap also reports an action metric carrying the file id
 * and row position.
 */
package me.welretor.ui.itemlists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.image.Utils;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class SessionFileLinksListFragment extends AbstractListView {

  private static final int FILE_LINK_LOADER_ID = 1201;

	private String              mItemFileItemId;
	private String              mSessionId;
	private ListView            mListView;
	private Context             mContext;

	/**
	 * Set on the first non-null cursor even if no metric ends up being sent, so later reloads
	 * never report the view again.
	 */
	private boolean hasViewBeenTracked = false;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (ListView)getAbsListView();
		// A cache color hint of 0 is transparent, so ListView draws no solid color behind rows
		// while scrolling.
		mListView.setCacheColorHint(0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/*
		 * Override parent behavior to keep the search button from showing up.
		 */
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> arg0, final Cursor arg1) {
		super.onLoadFinished(arg0, arg1);
		trackFilesMetrics(arg1);
	}

	@Override
	protected CursorLoader createCursorLoader(final int id, final Bundle args) {
		// The loader id is not checked. Any id gets the file loader for mItemFileItemId, so that
		// field must already be set when loading starts.
		return new CursorLoader(mContext, ItemFileTable.buildByItemFileItemId(mItemFileItemId), UtilCursor.IItemFileQuery.PROJECTION,
				null, null, "item_file_display_order ASC ");
	}

	@Override
	protected void getViewImpl(final View convertView, final Context context, final Cursor cursor) {
		// Column 2 holds the display name. The click handler reads column 1 as the file id and
		// column 3 as the URL.
		String fileName = cursor.getString(2);
		TextView fileNameView = (TextView) convertView.findViewById(R.id.file_name_textView);
		fileNameView.setText(fileName);
    fileNameView.setTextColor(UIUtils.getPrimaryColor(mContext));
	}

	@Override
	protected View newViewImpl(final Context context, final Cursor cursor,
			final ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.session_file_list_item, parent, false);
		return view;
	}

	@Override
	protected void getIntentArgs() {
		Bundle args = getArguments();
		// Without arguments the screen cannot know which item to show, so it shows an error and
		// closes the activity, and both ids stay null.
		if (args == null) {

			Toast.makeText(mContext, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
			getActivity().finish();

		} else {

			mItemFileItemId = getArguments().getString("ARGS");
			mSessionId = getArguments().getString(
					"sessionId");
		}

	}

	@Override
	protected int getLoaderIdentifier() {
		return FILE_LINK_LOADER_ID;
	}

	@Override
	protected void triggerDataSync() {
	}

	@Override
	protected void goSearch() {
	}

	@Override
	protected int getGroupColumn() {
		return 0;
	}

	@Override
	protected int getHeaderLayout() {
		return 0;
	}

	@Override
	public boolean isSectionEnabled() {
		return false;
	}

	@Override
	protected void onItemSelection(final AbsListView l, final View v, final int position, final long id) {

		Cursor cursor = (Cursor) getAbstractAdapter().getItem(position);
		
		String fileUrl = cursor.getString(3);
		String fileId = cursor.getString(1);

		onClicked(fileUrl, fileId, position);
	}

	@Override
	public String getViewTrackerConstant() {
		return "file";
	}

	@Override
	protected void trackFragmentView() {
		// The view is tracked together with all files in trackFilesMetrics
	}

	/**
	 * index is the tapped row's list position, and the item and session ids come from the
	 * fragment's arguments.
	 */
	private void trackFileAttachmentMetric(final String itemFileLinkFileId, final int index) {
		MetricBuilder.create()
		.setMetricType("action")
		.setIdentifier("attachmentButton")
		.addMetadata("FileId", itemFileLinkFileId)
		.addMetadata("ItemId", mItemFileItemId)
		.addMetadata("AssociatedViewItemId", mSessionId)
		.addMetadata("View", "list")
		.addMetadata("Index", index)
		.addMetadata("Type", "file")
		.track();
	}

	private void trackFilesMetrics(final Cursor cursor) {
		// Collects every file id that parses as an int and logs and skips the rest. For example,
		// ids "12", "ab" and "7" give [12, 7].
		if (!hasViewBeenTracked && cursor != null) {
			hasViewBeenTracked = true;

			MetricBuilder metricBuilder = MetricBuilder.create()
			.setMetricType("view")
			.setIdentifier("list");

			if (!StringUtils.isEmpty(mSessionId)) {
				metricBuilder.addMetadata("AssociatedViewItemId", mSessionId);
			}

			List<Integer> files = new ArrayList<Integer>();

			try {
				while (cursor.moveToNext()) {
					String fileId = cursor.getString(1);
					try {
						files.add(Integer.parseInt(fileId));
					} catch (NumberFormatException e) {
						DDLog.e("Problems parsing " + fileId);
					}
				}
			} catch (Exception e) {
				DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				return;
			}

			// When no id parsed, nothing is sent, but the view still counts as tracked.
			if (files.size() > 0) {
				metricBuilder.addMetadata("Files", files);
				metricBuilder.track();
			}
		}
	}

	protected void onClicked(final String fileUrl, final String fileId, final int index) {
		// The metric is sent before the intent is checked, so taps on files that cannot be opened
		// are counted too.
		trackFileAttachmentMetric(fileId, index);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (!StringUtils.isEmpty(fileUrl)) {
			intent.setData(Uri.parse(fileUrl));
		}
		// With an empty URL the intent carries no data. If no app can handle the intent, a long
		// toast is shown in place of calling startActivity, which would otherwise throw.
		if (Utils.canIntentBeHandled(getActivity(), intent)) {
		 	startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
		}
	}
}
