/*
 * Shows the file links of one list, loaded by a CursorLoader that filters on the list id taken
 * from the intent's "ARGS" extra and sorts by file name. Each row's checkbox adds or removes its
 * cursor position in mCheckedPosition. The first check starts a support action mode whose title
 * counts the selection and whose menu offers email; the mode ends when the selection empties, on
 * pause, or when a row is opened. Tapping a row's overlay records a metric and opens its URL.
 * Ending the mode clears every check and refreshes the list.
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
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.FileTable;
import me.welretor.image.Utils;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class FileLinksListFragment extends AbstractListView implements
		ActionMode.Callback {
	private static final int FILE_LINK_LOADER_ID = 1302;	
	private static final String TAG = LogUtils.getTag(FileLinksListFragment.class);
	private String listId;	
	private ListView mListView;
	/**
	 * Selection keyed by cursor position, not link id. getViewImpl reads it to restore checkbox
	 * state, onPrepareActionMode reads its size, and emailIntent moves the cursor to each entry.
	 */
	private Set<Integer> mCheckedPosition = new HashSet<Integer>();	
	private Context mContext;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode; a checkbox click uses it
	 * to choose between starting a mode and refreshing the current one.
	 */
	private ActionMode mActionMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (ListView) getAbsListView();
		// A cache color hint of 0 (transparent) lets the list draw over its background while
		// scrolling.
		mListView.setCacheColorHint(0);		
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	protected boolean isSearch() {
		return false;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected CursorLoader createCursorLoader(int id, Bundle args) {
		// Rows of the list given by listId, ordered by file_name with SQLite's LOCALIZED collation
		// so names sort by the device locale.
		return new CursorLoader(mContext, FileTable.buildByListId(listId),
				UtilCursor.IFileQuery.PROJECTION, null, null,
				"file_name COLLATE LOCALIZED");
	}

	@Override
	protected void getViewImpl(View view, Context context, Cursor cursor) {
		// Column indexes follow IFileQuery.PROJECTION: 1 is the link id, 2 the display name, 3 the
		// URL.
		final String name = cursor.getString(2);
		final FrameLayout overlayForClick = (FrameLayout) view
				.findViewById(R.id.touch_interceptor);
		final TextView linkNameText = (TextView) view
				.findViewById(R.id.file_name_textView);
		final String url = cursor.getString(3);
		final String linkID = cursor.getString(1);
		final int position = cursor.getPosition();		

		linkNameText.setText(name);
				
		final CheckBox cb = (CheckBox) view.findViewById(R.id.file_multi_mode_checkBox);
		
		// Row views are recycled, so the check must be reset from the set on every bind, or a
		// reused view would keep the previous row's state.
		if (mCheckedPosition.contains(position)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}
		
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the box has already toggled, so isChecked gives the new
				// state.
				if (cb.isChecked()) {
					mCheckedPosition.add(position);
				} else {
					mCheckedPosition.remove(position);
				}
				
				// Later clicks invalidate the mode so onPrepareActionMode recomputes title and
				// menu, and it finishes the mode once the last box is unchecked.
				if(mActionMode == null){
					((BaseNavigationDrawerFragmentActivity)getActivity()).startSupportActionMode(FileLinksListFragment.this);
				} else {
					mActionMode.invalidate();
				}
			}
	    });		

	    overlayForClick.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opening a link ends selection; onDestroyActionMode then clears every check.
			if(mActionMode != null){
				mActionMode.finish();
			}
			onClicked(url, linkID);
		}
	});
		
	}

	@Override
	protected View newViewImpl(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.file_list_item,
				parent, false);

	}

	@Override
	protected void getIntentArgs() {
		final String id = getIntent().getStringExtra("ARGS");
		// Without a list id the activity is asked to finish, but execution continues and listId is
		// set to null.
		if (id == null) {
			Toast.makeText(mContext, R.string.error_bad_screen_configuration_,
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		this.listId = id;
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
	protected void onItemSelection(AbsListView l, View v, int position, long id) {
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Finishing here runs onDestroyActionMode, so the selection does not outlive the paused
		// screen.
		if(mActionMode!=null){
			mActionMode.finish();
		}
	}
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Kept so checkbox clicks can invalidate it; the menu is filled in onPrepareActionMode.
		mActionMode = mode;
		
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean result = false;
		
		// The menu is rebuilt on every invalidate, so clearing first prevents duplicate items.
		menu.clear();
		
		// With 3 rows checked the plural resource is chosen for quantity 3 and formatted with 3.
		mode.setTitle(getResources().getQuantityString(R.plurals.links,mCheckedPosition.size(), mCheckedPosition.size()));

		switch (mCheckedPosition.size()) {
		case 0:
			mode.finish();
			break;
		default:
			getActivity().getMenuInflater().inflate(R.menu.file_email_menu, menu);
			// The menu was inflated here, so true is returned for a non-empty selection while
			// false is returned for the empty case.
			result = true; 
			break;
		}
		
		return result;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;
		
		if(item.getItemId() == R.id.menu_file_email){
			emailIntent();
			result = true;
		}
		
		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Cleared before clearAllCheckMark so the next checkbox click starts a fresh mode.
		mActionMode = null;
		clearAllCheckMark();
	}
	
	@Override
	public String getViewTrackerConstant() {
		return "file";
	}	
	
	@Override
	protected void trackFragmentView() {
		MetricBuilder.create()
		.setMetricType("view")
		.setIdentifier(getViewTrackerConstant())
		.addMetadata("ListId", this.listId)
		.track();		
	}
	
	private void trackFileAttachmentMetric(String linkID) {			
		MetricBuilder.create()
		.setMetricType("action")
		.setIdentifier("attachmentButton")
		.addMetadata("LinkId", Integer.parseInt(linkID))
		.addMetadata("Type", "file")
		.track();
	}	
	
	protected void onClicked(String url, String linkID ) {
		
		trackFileAttachmentMetric(linkID);
							
		Intent intent = new Intent(Intent.ACTION_VIEW);					
		// An empty URL leaves the intent without data; canIntentBeHandled then decides between
		// starting it and the toast.
		if (!StringUtils.isEmpty(url)) {				
			intent.setData(Uri.parse(url));					
		}
		if (Utils.canIntentBeHandled(getActivity(), intent)) {
			startActivity(intent);		
		} else {
			Toast.makeText(getActivity(), R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
		}
	} 
	
	private void clearAllCheckMark(){
		mCheckedPosition.clear();
		// Re-binding visible rows makes getViewImpl uncheck their boxes.
		getAbstractAdapter().notifyDataSetChanged();
	}

	private void emailIntent() {
		try {
			StringBuilder body = new StringBuilder();	
			
			if(getAbstractAdapter()!=null){
				Cursor cursor = getAbstractAdapter().getCursor();
				
				if(cursor!=null){
					// Numbering counts only positions the cursor can reach, and follows HashSet
					// iteration order, not list order; checked positions {0, 4} give "1. url\n\n2.
					// url\n\n" in whichever order the set yields them.
					int i = 1;
					for (Iterator<Integer> iterator = mCheckedPosition.iterator(); iterator.hasNext();) {
						int position = iterator.next();
	
						if (cursor.moveToPosition(position)) {							
							
							body.append(i + ". ");
							body.append(cursor.getString(3));
							body.append("\n\n");
							i++;
						}			
					}
				}
			} 
			
			// A mailto URI with an empty address lets the user pick recipients; the subject is
			// formatted with the current event's name.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("mailto", "", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, 
            		String.format(getResources().getString(R.string.link_email_subject), EventConfigManager.getInstance(mContext).getEventConfig().getName()));
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            startActivity(Intent.createChooser(intent, "Send Email"));
			
		} catch (Exception e) {
			DDLog.e(TAG,e.getMessage(),e);
			Toast.makeText(mContext, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
		}
	}
}
