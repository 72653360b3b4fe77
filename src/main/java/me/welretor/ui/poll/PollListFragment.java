/*
 * Connects a ListView to a PollViewModelLoader: onActivityCreated restarts the loader with the
 * current query options, and each result replaces the adapter's rows. A sync status fragment stops
 * the refresh indicator when a sync ends and, on success, restarts the loader so the new rows
 * show. The context saved at attach time feeds the adapter, the loader and the intent that opens a
 * tapped poll.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.model.Poll;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * The polls of the event, from the local poll table that the event data fills; a poll opens to be
 * answered or to show its results. Subclasses narrow the query and fetch their own polls.
 */
public class PollListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<PollViewModelList> {

    /**
     * Id of this fragment's only loader; every restartLoader call uses it so the new loader
     * replaces the old one.
     */
    private static final int LOADER_ID = 1501;

    /**
     * Protected so subclasses can start a sync through it; its callback is set in onCreate, before
     * any sync can report.
     */
    protected SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;
    /**
     * Defaults to every poll, with no poll or item id.
     */
    private PollViewModelLoader.PollQueryOptions mPollQueryOptions = new PollViewModelLoader.PollQueryOptions(PollViewModelLoader.PollQueryType.ALL, null, null);

    private Context mContext;
    private ArrayAdapter<Poll> mAdapter;
    private TextView mEmptyView;

    public void setPollQueryOptions(PollViewModelLoader.PollQueryOptions pollQueryOptions) {
        // Takes effect only at the next restartLoader call, because each loader keeps the options
        // it was built with.
        mPollQueryOptions = pollQueryOptions;
    }

    /**
     * The event's polls come with the event data, so the whole list has nothing to fetch.
     */
    public void triggerDataSync() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
        mSyncStatusUpdaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                stopRefreshIndicator();
                // Skipped once the fragment has left its activity, since there is then no list to
                // refresh.
                if (isAdded()) {
                    getLoaderManager().restartLoader(LOADER_ID, null, PollListFragment.this);
                }
            }

            @Override
            public void onError(Bundle resultData) {
                stopRefreshIndicator();
            }

            @Override
            public void onRunning() {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.poll_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.poll_list);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        // The empty view shows whenever the adapter has no rows, including before the first result
        // arrives.
        listView.setEmptyView(mEmptyView);
        mAdapter = new PollAdapter(mContext);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The poll's id is passed on, not the Poll object, so the opened screen reads that
                // poll again by id.
                startActivity(PollFragmentActivity.createIntent(mContext, mAdapter.getItem(position).getId()));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any loader kept from before, so each time the activity is created
        // the query runs again with the current options.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        triggerDataSync();
    }

    @Override
    public Loader<PollViewModelList> onCreateLoader(int id, Bundle args) {
        return new PollViewModelLoader(mContext, mPollQueryOptions);
    }

    @Override
    public void onLoadFinished(Loader<PollViewModelList> loader, PollViewModelList data) {
        // Clearing first makes each result replace the list; a null result leaves it empty.
        mAdapter.clear();
        if (data != null) {
            mAdapter.addAll(data.getPolls());
        }
    }

    @Override
    public void onLoaderReset(Loader<PollViewModelList> loader) {
    }

    @Override
    public String getViewTrackerConstant() {
        return "pollList";
    }

    private void stopRefreshIndicator() {
        // Only a BaseFragmentActivity host has a refresh indicator to stop; any other host is left
        // as it is.
        if (getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).updateRefreshStatus(false);
        }
    }

    private static class PollAdapter extends ArrayAdapter<Poll> {

        PollAdapter(Context context) {
            // ArrayAdapter inflates poll_list_item and fills the name view from toString; getView
            // then overwrites that text with the poll's name.
            super(context, R.layout.poll_list_item, R.id.poll_list_item_name);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Poll poll = getItem(position);
            ((TextView) view.findViewById(R.id.poll_list_item_name)).setText(poll.getName());
            // A poll with no end date counts as open; otherwise it is open until the end date.
            // With an end of 10:00, the poll is open at 09:59 and closed at 10:00, because before
            // is strict.
            boolean isOpen = poll.getEndDate() == null || new Date().before(poll.getEndDate());
            ((TextView) view.findViewById(R.id.poll_list_item_status)).setText(isOpen ? R.string.poll_open : R.string.poll_closed);
            return view;
        }
    }
}
