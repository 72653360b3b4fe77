package me.welretor.ui.bookmarks;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cache.UserContextCacheListener;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * Favorites: the items the person bookmarked, other than sessions, which My Agenda lists. The
 * list follows the bookmarks as they change.
 */
public class BookmarksListFragment extends BaseItemsListFragment implements UserContextCacheListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from a route the screen has no menu title.
        if (getIntent().getStringExtra(TITLE_KEY) == null) {
            setFlockActionBarTitle(getString(R.string.bookmarks));
        }
        UserContextCacheImpl.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        UserContextCacheImpl.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void getIntentArgs() {
        // Favorites belong to no list, so no list id is read.
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ITEM_LIST_FRAGMENT_IDENTIFIER) {
            return new CursorLoader(getActivity(), ItemTable.buildItemListUri(UserContextCacheImpl.getInstance().getFavoriteItemIds()),
                    UtilCursor.IItemsQuery.PROJECTION, null, null, "items.name COLLATE LOCALIZED");
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void userContextCacheUpdated() {
        if (isAdded()) {
            getLoaderManager().restartLoader(ITEM_LIST_FRAGMENT_IDENTIFIER, null, this);
        }
    }

    @Override
    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected String getEmptyViewText() {
        return getString(R.string.no_bookmarks_yet);
    }

    @Override
    public String getViewTrackerConstant() {
        return "bookmarks";
    }
}
