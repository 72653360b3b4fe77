/*
 * Hosts an AgendaCardView titled with the sessions string and fills it from a CursorLoader over
 * the item table, limited to the ids in the arguments and sorted by start date. The loader starts
 * in onActivityCreated only for a non-empty id list; otherwise the card is hidden without any
 * query. Each load turns every cursor row into an Item and replaces the card's data, hiding the
 * card when no row matched.
 */
package me.welretor.ui.cards;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.ui.itemlists.UtilCursor;

/**
 * A card of the sessions with the given item ids, in the order they take place, loaded from the
 * database.
 */
public class AgendaCardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ITEM_IDS = "item_ids";
    /**
     * One loader per fragment, so onCreateLoader does not look at its id.
     */
    private static final int SESSIONS_LOADER_ID = 1;

    private AgendaCardView mAgendaCardView;

    public static AgendaCardFragment createInstance(ArrayList<String> itemIds) {
        AgendaCardFragment fragment = new AgendaCardFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ITEM_IDS, itemIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAgendaCardView = new AgendaCardView(getActivity());
        mAgendaCardView.setTitleMessage(getString(R.string.sessions));
        return mAgendaCardView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> itemIds = getArguments().getStringArrayList(ITEM_IDS);
        if (itemIds != null && !itemIds.isEmpty()) {
            // initLoader reuses an existing loader after recreation, so the query is not rerun on
            // a configuration change.
            getLoaderManager().initLoader(SESSIONS_LOADER_ID, null, this);
        } else {
            mAgendaCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the ids from the arguments again, which stay the same across recreation.
        return new CursorLoader(getActivity(), ItemTable.buildAgendaItemListUri(getArguments().getStringArrayList(ITEM_IDS)),
                UtilCursor.IItemsQuery.PROJECTION, null, null, "items.start_date ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Item> sessions = new ArrayList<>();
        // moveToFirst is false for an empty cursor, which leaves the list empty and the card
        // hidden.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                sessions.add(new Item(cursor, false));
            } while (cursor.moveToNext());
        }
        mAgendaCardView.setVisibility(sessions.isEmpty() ? View.GONE : View.VISIBLE);
        // Set even when empty, so sessions from an earlier load are replaced.
        mAgendaCardView.setData(sessions, "speaker");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
