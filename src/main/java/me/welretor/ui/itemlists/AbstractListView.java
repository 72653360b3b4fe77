/*
 * Base list fragment that shows rows from a Cursor loaded through the LoaderManager, syncs data
 * through a result receiver, and switches its empty view between a spinner and a message.
 * reloadFromFragment turns the fragment arguments into an Intent and reads the icon, title and
 * subclass arguments. It then builds a sectioned CursorAdapter and restarts the loader; it runs
 * from onCreate and can be called again to rebind. Subclasses supply the loader, the row views,
 * item clicks, search behaviour and the sync trigger. Sync results arrive in onReceiveResult,
 * which updates the network error frame, the refresh state and the empty view of the list that is
 * currently on screen.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.welretor.R;
import me.welretor.action.ApiErrorHandler;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.service.CResultReceiver;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.BaseTabsFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.AdapterConfig;
import me.welretor.views.CursorSectionAdapter;

public abstract class AbstractListView extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CResultReceiver.Receiver {
  private static final String INTENT_TITLE = "TITLE";
  private static final String ICON = "ICON";
  /**
   * Holds the layout that createCustomEmptyView attached to the list; updateCustomEmptyView
   * refreshes it on each call.
   */
  View emptyView;
  /**
   * Replaced by each call to reloadFromFragment; subclasses reach it through getAbstractAdapter.
   */
  private CursorAdapter mAdapter;

  private CResultReceiver mReceiver;

  /**
   * Built from the fragment arguments by reloadFromFragment; null before that runs.
   */
  private Intent intent;

  /**
   * Null until one of the setErrorIcon overloads runs; getErrorIcon substitutes the default icon
   * while it is null.
   */
  private Drawable errorIcon;

  /**
   * Comes from the TITLE extra; it sets the search action bar title and the empty-list message.
   */
  String topBarTitle;

  /**
   * createCustomEmptyView must have run first, because this looks up the text and the spinner by
   * id inside the list's empty view. true shows the spinner and hides the text; false does the
   * reverse.
   */
  public void updateCustomEmptyView(boolean mSyncing) {

    emptyView = getAbsListView().getEmptyView();
    TextView mEmpty = (TextView) emptyView.findViewById(R.id.empty_list_textview);
    View mLoading = emptyView.findViewById(R.id.loading_spinner);
    if (mSyncing) {
      mLoading.setVisibility(View.VISIBLE);
      mEmpty.setVisibility(View.GONE);

    } else {
      mLoading.setVisibility(View.GONE);
      mEmpty.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hook called once from onActivityCreated before the adapter is set; the list is cast to
   * ListView there, so subclasses must use a ListView.
   */
  public void addHeader(ListView list) {

  }

  public CursorAdapter getAbstractAdapter() {
    return this.mAdapter;
  }

  public Intent getIntent() {
    return intent;
  }

  public void setIntent(Intent intent) {
    this.intent = intent;
  }

  public Drawable getErrorIcon() {
    return (errorIcon == null) ? getResources().getDrawable(R.drawable.icon) : errorIcon;
  }

  public void setErrorIcon(String iconString) {
    try {
      // Reads the named image from the configuration assets zip as the GRID image type; any
      // exception, including one from a detached activity, falls through to the intent-based
      // overload.
      errorIcon = new BitmapDrawable(CloudConfigFileManager.readImageFromAssetsZip(iconString, this.getActivity().getApplicationContext(), CloudConfigFileManager.ImageType.GRID));
    } catch (Exception e) {
      setErrorIcon();
    }
  }

  public void setErrorIcon() {
    try {
      // A null intent throws here and lands in the catch, which gives the default icon.
      Parcelable bitmapParcelable = getIntent().getParcelableExtra(ICON);
      // instanceof is also false for null, so a missing ICON extra gives the default icon.
      if (!(bitmapParcelable instanceof Bitmap)) {
        errorIcon = getResources().getDrawable(R.drawable.icon);
        return;
      }
      errorIcon = new BitmapDrawable((Bitmap) bitmapParcelable);
    } catch (Exception e) {
      errorIcon = getResources().getDrawable(R.drawable.icon);
    }
  }

  public boolean isSectionEnabled() {
    return true;
  }

  protected abstract CursorLoader createCursorLoader(int loaderId, Bundle arg1);

  protected abstract void getIntentArgs();

  protected abstract View newViewImpl(Context context, Cursor cursor, ViewGroup parent);

  protected abstract void getViewImpl(View view, Context context, Cursor cursor);

  protected abstract void onItemSelection(AbsListView listView, View view, int selectedPosition, long arg3);

  protected abstract boolean isSearch();

  protected abstract void goSearch();

  protected abstract int getHeaderLayout();

  protected abstract int getGroupColumn();

  protected abstract int getLoaderIdentifier();

  protected abstract void triggerDataSync();

  public void triggerServerSearch(Uri uri) {
  }

  public CResultReceiver getReceiver() {
    return mReceiver;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // new Handler() binds to the looper of the thread running onCreate, which is the main thread,
    // so onReceiveResult runs on the UI thread.
    mReceiver = new CResultReceiver(new Handler());
    mReceiver.setReceiver(this);

    // No view exists yet at this point, so reloadFromFragment only creates the adapter and starts
    // the loader; onActivityCreated attaches the adapter to the list.
    reloadFromFragment(getArguments());
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Search lists do not sync here; onStart starts a server search for them instead.
    if (!isSearch()) {
      triggerDataSync();
    }
    getAbsListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    getAbsListView().setFastScrollEnabled(true);

    // The header is added before setListAdapter, because older ListView versions accept headers
    // only before an adapter is set.
    addHeader((ListView) getAbsListView());
    setListAdapter(mAdapter);
    // Runs once the list is in the view hierarchy, because the empty layout is added to the list's
    // parent ViewGroup.
    createCustomEmptyView();
    getAbsListView().setFastScrollEnabled(true);

  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so a search list sends the intent's data URI again each time it returns
    // to the foreground; reloadFromFragment also sends it once at creation.
    if (isSearch()) {
      triggerServerSearch(getIntent().getData());
    }
  }

  @Override
  public void onListItemClick(AbsListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    onItemSelection(l, v, position, id);
  }

  protected boolean isRefreshButtonVisible() {
    return true;
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return createCursorLoader(id, args);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {


    // swapCursor does not close the old cursor, since the loader owns the cursors it delivers and
    // closes them itself.
    mAdapter.swapCursor(cursor);
    updateCustomEmptyView(cursor.getCount() != 0);
    // An index of 0 leaves the list position as it is; any other value selects that row and
    // scrolls to it.
    if (getAutoScrollInderx() != 0) {
      getAbsListView().setSelection(getAutoScrollInderx());
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the cursor the loader is about to close, so the adapter keeps no reference to it.
    mAdapter.swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_refresh) {
      triggerDataSync();
    } else if (item.getItemId() == R.id.menu_search) {
      goSearch();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // A search list that also shows refresh gets both menus.
    if (isRefreshButtonVisible()) {
      inflater.inflate(R.menu.refresh_menu_items, menu);
    }
    if (isSearch()) {
      inflater.inflate(R.menu.search_menu_items, menu);
    }
  }

  /**
   * Keeps its value between results, so a single error with code 1000 keeps the network error
   * frame showing until a result code of 1 clears it.
   */
  private boolean isNetworkErrorInSync = false;
  @Override
  public void onReceiveResult(int resultCode, Bundle resultData) {
    // getActivity() is null once the fragment is detached, so results that arrive later are
    // dropped.
    BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
    if (activity != null) {        
    	/* Find the list currently shown, either directly or as the selected tab */
    	AbstractListView mAbstractListView;
    	// The root container is checked, not this fragment, so the empty view that gets updated
    	// may belong to another list on screen.
    	Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    	if (fragment instanceof AbstractListView) {
    		mAbstractListView = (AbstractListView) fragment;
    	} 
    	else if (fragment instanceof BaseTabsFragment) {	    		
    		BaseTabsFragment baseTabsFragment = (BaseTabsFragment) fragment;
    		int selectedPage = baseTabsFragment.getSelectedFragmentPosition();
    		// Finds the selected tab's fragment by its generated tag in the child manager of this
    		// fragment's parent, so this branch needs a parent fragment; a missing tag gives null,
    		// which the check further down handles.
    		fragment = this.getParentFragment().getChildFragmentManager().findFragmentByTag(BaseTabsFragment.makeFragmentName(selectedPage));
    		mAbstractListView = (AbstractListView) fragment;    	    			    			
    	}
    	else {
    		// Any other fragment in the container means the result is ignored, including the frame
    		// and refresh updates.
    		return;
    	}
    	
      boolean syncing = false;
      switch (resultCode) {
        // Code 1 clears the sticky error flag and marks the list as syncing.
        case 1:
        	isNetworkErrorInSync = false;
        	activity.hideNetworkErrorFrame();
          syncing = true;
          break;
        // Code 2 ends syncing and reports the error. Error code 1000 only sets the sticky flag.
        // Text that does not contain peer, in any case, becomes a long toast. Anything else, null
        // text included, goes to ApiErrorHandler as a ResponseException.
        case 2:
          syncing = false;
          activity.showNetworkErrorFrame();
          String errorText = resultData.getString(Intent.EXTRA_TEXT);
          int errorCode = resultData.getInt("ERROR_CODE", 0);
          if (errorCode == 1000) {
          	isNetworkErrorInSync = true;
		        break;
	        } else if (errorText != null && !(errorText.toLowerCase(Locale.US).contains("peer"))) {
            Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
          } else {
            ApiErrorHandler apiErrorHandler = new ApiErrorHandler(activity);
            apiErrorHandler.onError(new ResponseException(errorText, errorCode));
          }
          break;
        // Code 3 only ends syncing; any other code leaves syncing false and just reapplies the
        // frame state below.
        case 3:
          syncing = false;
          break;
      }
      // This step decides the frame's visibility for every code that reaches it and overrides the
      // show or hide call in the switch. For example, code 2 with error code 500 shows the frame
      // and then hides it here if the flag is false.
      if (isNetworkErrorInSync) {
	      activity.showNetworkErrorFrame();
      } else {
	      activity.hideNetworkErrorFrame();
      }

      if (mAbstractListView != null) {
      	mAbstractListView.updateCustomEmptyView(syncing);
      }
      // The refresh indicator follows the same syncing value as the empty view.
      activity.updateRefreshStatus(syncing);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mReceiver != null) {
      // Calls clearReceiver, the counterpart of setReceiver(this) in onCreate, and drops the
      // reference to the receiver.
      mReceiver.clearReceiver();
      mReceiver = null;
    }
  }

  protected void reloadFromFragment(Bundle args) {
    // The intent is set first so that setErrorIcon() and the subclass's getIntentArgs can read it
    // through getIntent().
    setIntent(BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(args));
    // A named icon is loaded from the assets zip; without one, the ICON bitmap extra or the
    // default icon is used.
    if (getIntent().getStringExtra("icon") != null) {
      setErrorIcon(args.getString("icon"));
    } else {
      setErrorIcon();
    }
    getIntentArgs();
    topBarTitle = getIntent().getStringExtra(INTENT_TITLE);

    // On a repeat call, the old adapter is detached and its loader destroyed before they are
    // replaced; on the first call mAdapter is null and this is skipped.
    if (mAdapter != null) {
      setListAdapter(null);
      getLoaderManager().destroyLoader(getLoaderIdentifier());
    }
    // mAdapter is replaced before the loader restarts, so a cursor delivered immediately goes to
    // the new adapter.
    mAdapter = createCursorAdapter();
    // Attached here only when the view already exists, which is a repeat call; the first call
    // relies on onActivityCreated.
    if (getView() != null) {
      setListAdapter(mAdapter);
    }
    // With null args, restartLoader always starts a fresh load, even when a loader with this id
    // already exists, and builds it through onCreateLoader.
    getLoaderManager().restartLoader(getLoaderIdentifier(), null, this);

    // In search mode the list navigation callbacks are removed and the TITLE extra becomes the
    // action bar title before the server search starts.
    if (isSearch()) {
      triggerServerSearch(getIntent().getData());
      informActionBarModeChange(0);
      setActionBarListNavigationCallbacks(null, null);
      setFlockActionBarTitle(topBarTitle);

    }

  }

  protected CursorAdapter createCursorAdapter() {

    // getCursor() returns null by default, so the adapter starts empty until the loader delivers
    // data; the section flag comes from isSectionEnabled().
    return new CustomCursorAdapter(getActivity(), getCursor(), getHeaderLayout(), getGroupColumn());
  }

  boolean getCanAdd() {
    return false;
  }

  protected Cursor getCursor() {
    return null;
  }

  protected String getEmptyViewText() {
    // With an action bar title such as Events, this gives the no string, a space and Events;
    // without a title it uses the nothing_here_ string.
    return (getFlockActionBarTitle() != null) ? getString(R.string.no) + " " + getFlockActionBarTitle() : getString(R.string.nothing_here_);
  }

  protected void createCustomEmptyView() {

    LinearLayout mLayout = new LinearLayout(getActivity());
    mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mLayout.setGravity(Gravity.CENTER);

    TextView emptyView = new TextView(getActivity());
    emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    emptyView.setId(R.id.empty_list_textview);
    // A TITLE extra takes priority and gives a message for that title, or the no-results text for
    // searches; only when it is absent does getEmptyViewText decide.
    if (topBarTitle != null) {
      if (!isSearch()) {
        emptyView.setText(getResources().getString(R.string.no_, topBarTitle));
      } else {
        emptyView.setText(R.string.no_results_found_);
      }
    } else {
      emptyView.setText(getEmptyViewText());
    }
    // The text starts hidden, so the empty view shows only the spinner until
    // updateCustomEmptyView(false) reveals the text.
    emptyView.setVisibility(View.GONE);

    mLayout.addView(emptyView);
    View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_more, null);
    // updateCustomEmptyView looks up these ids, so changing them breaks the switch between spinner
    // and text.
    loadingView.setId(R.id.loading_spinner);
    mLayout.addView(loadingView);

    ViewGroup vg = (ViewGroup) getAbsListView().getParent();
    // An empty view is drawn only if it is in the hierarchy, so the layout is added to the list's
    // parent before it is registered.
    vg.addView(mLayout);
    getAbsListView().setEmptyView(mLayout);
  }

  protected int getAutoScrollInderx() {
    int index = 0;
    // Only adapters that implement AdapterConfig supply a scroll index; any other adapter gives 0,
    // which means no automatic scroll.
    if (getAbstractAdapter() instanceof AdapterConfig) {
      AdapterConfig config = (AdapterConfig) getAbstractAdapter();
      index = config.getTimeScrollIndex();
    }
    return index;
  }

  /**
   * An inner, non-static class, so each adapter keeps a reference to its fragment and passes row
   * creation and binding to that fragment's newViewImpl and getViewImpl.
   */
  public class CustomCursorAdapter extends CursorSectionAdapter {
    public CustomCursorAdapter(Context context, Cursor c, int mGrp_header_layout, int groupColumn) {
      // The section flag is read from the outer fragment when the adapter is built, so an override
      // of isSectionEnabled applies to adapters built after it.
      super(context, c, mGrp_header_layout, groupColumn, AbstractListView.this.isSectionEnabled());

    }

    public CustomCursorAdapter(Context context, Cursor c, int mGrp_header_layout, int groupColumn, boolean isSectionEnabled) {
      super(context, c, mGrp_header_layout, groupColumn, isSectionEnabled);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return newViewImpl(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      getViewImpl(view, context, cursor);
    }

  }
}
