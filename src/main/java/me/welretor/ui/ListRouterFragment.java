/*
 * Looks up the list named by the ARGS argument through a CursorLoader, reads its type column and,
 * from a handler post, puts the matching list screen into list_router_container as a child
 * fragment. The router's own arguments are copied into that screen, so whoever calls
 * createInstance decides the list id and title the child sees.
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
import me.welretor.db.tables.ListTable;
import me.welretor.model.ListType;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.exhibitor.ExhibitorGridFragment;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.speaker.SpeakerListFragment;

/**
 * A menu list entry: it reads the list's type and shows the matching list screen (agenda,
 * speakers, exhibitors or plain items) inside itself.
 */
public class ListRouterFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id, unique within this fragment's LoaderManager.
     */
    private static final int LIST_LOADER = 310;

    /**
     * Created with the fragment; the child transaction is posted here so that it runs after
     * onLoadFinished returns.
     */
    private final Handler mHandler = new Handler();

    public static ListRouterFragment createInstance(String listId, String title) {
        ListRouterFragment fragment = new ListRouterFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, listId);
        args.putString(TITLE_KEY, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_router_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader replaces any loader under this id, so the list row is queried afresh each
        // time the activity is created.
        getLoaderManager().restartLoader(LIST_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the list's own row is queried; the type is then read by the column index
        // UtilCursor.IListQuery.TYPE, which has to match PROJECTION.
        return new CursorLoader(getActivity(), ListTable.buildListUri(getArguments().getString(ARGS)),
                UtilCursor.IListQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor gives -1, which later maps to a null type and the plain items
        // list.
        final int type = cursor != null && cursor.moveToFirst() ? cursor.getInt(UtilCursor.IListQuery.TYPE) : -1;
        // Fragment transactions may not run inside a loader callback. The list screen is added
        // once; later reloads of the list row keep it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment is detached or its activity starts
                // finishing; then nothing is committed.
                if (!isAdded() || getView() == null || getActivity().isFinishing()
                        || getChildFragmentManager().findFragmentById(R.id.list_router_container) != null) {
                    return;
                }
                // Guards the array access: a type equal to the number of constants, for example,
                // would overflow it, so it becomes null.
                ListType listType = type >= 0 && type < ListType.values().length ? ListType.values()[type] : null;
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.list_router_container, createListFragment(listType))
                        .commit();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Any type other than agenda, speakers or exhibitors, null included, gets the plain items
     * list.
     */
    private Fragment createListFragment(ListType listType) {
        Fragment fragment;
        if (listType == ListType.AGENDA) {
            fragment = new AgendaViewFragment();
        } else if (listType == ListType.SPEAKERS) {
            fragment = new SpeakerListFragment();
        } else if (listType == ListType.EXHIBITORS) {
            fragment = new ExhibitorGridFragment();
        } else {
            fragment = new BaseItemsListFragment();
        }
        // Every list screen reads the list id under "ARGS" and its title under "TITLE".
        fragment.setArguments(new Bundle(getArguments()));
        return fragment;
    }
}
