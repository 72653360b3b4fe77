/*
 * Reads the numeric type of the item's list through a CursorLoader, turns it into a ListType and,
 * from a handler post, places the matching page in item_details_container as a child fragment. The
 * item id and activity id arrive as arguments and are read in onCreate, before the loader starts
 * in onActivityCreated, because onCreateLoader and createDetailsFragment both rely on mItemId.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.ListType;
import me.welretor.ui.agenda.details.SessionDetailsFragment;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;
import me.welretor.ui.speaker.details.SpeakerDetailsFragment;

/**
 * Details of one item. The type of the item's list picks the page shown below the tab strip:
 * a session, a speaker, an exhibitor, or the generic item page.
 */
public class ItemsDetailsTabFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id; it only has to differ from the other loaders in this fragment's LoaderManager.
     */
    private static final int LIST_TYPE_LOADER = 300;

    private String mItemId;
    private String mActivityId;
    /**
     * Created with the fragment, so posts run on the looper of the thread that built it, after the
     * loader callback has returned.
     */
    private final Handler mHandler = new Handler();

    public static ItemsDetailsTabFragment createInstance(String itemId, String activityId) {
        ItemsDetailsTabFragment fragment = new ItemsDetailsTabFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, itemId);
        args.putString(ACTIVITY_ID, activityId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItemId = getArguments().getString(ARGS);
        mActivityId = getArguments().getString(ACTIVITY_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.items_details_tab_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any loader already registered under this id and queries again.
        getLoaderManager().restartLoader(LIST_TYPE_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ItemTable.buildGetItemListTypeUri(mItemId), new String[]{"type"}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor gives -1.
        final int type = cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : -1;
        // Fragment transactions may not run inside a loader callback, so the page is added from
        // the handler; it is added once, later reloads keep it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the swap when the fragment is detached, has no view, or its activity is
                // finishing, since the post can run after any of these.
                if (!isAdded() || getView() == null || getActivity().isFinishing()
                        || getChildFragmentManager().findFragmentById(R.id.item_details_container) != null) {
                    return;
                }
                // Types outside the enum, such as -1 or any value at or past the number of
                // constants, become null and fall through to the generic page.
                ListType listType = type >= 0 && type < ListType.values().length ? ListType.values()[type] : null;
                // The tab strip appears only for sessions; a null type hides it.
                getView().findViewById(R.id.tab_layout).setVisibility(listType == ListType.AGENDA ? View.VISIBLE : View.GONE);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.item_details_container, createDetailsFragment(listType))
                        .commit();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public String getViewTrackerConstant() {
        return "item";
    }

    private Fragment createDetailsFragment(ListType listType) {
        if (listType == ListType.AGENDA) {
            return SessionDetailsFragment.createInstance(mItemId, mActivityId);
        } else if (listType == ListType.SPEAKERS) {
            return SpeakerDetailsFragment.createInstance(mItemId, mActivityId);
        } else if (listType == ListType.EXHIBITORS) {
            // The exhibitor page takes only the item id; the activity id is not passed on.
            return ExhibitorDetailsFragment.createInstance(mItemId);
        }
        // Items of other lists, and items not stored yet, which this page fetches itself.
        Fragment fragment = new ItemInfoFragment();
        Bundle args = new Bundle();
        // The generic page gets the full item URI as a string and the list type, which may be
        // null.
        args.putString(ItemInfoFragment.INTENT_ARG, ItemTable.buildItemUri(mItemId).toString());
        args.putSerializable(ItemInfoFragment.INTENT_ITEM_TYPE, listType);
        args.putString(ACTIVITY_ID, mActivityId);
        fragment.setArguments(args);
        return fragment;
    }
}
