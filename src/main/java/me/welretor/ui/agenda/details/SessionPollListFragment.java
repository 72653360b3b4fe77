/*
 * Lists the polls of one agenda item. It configures the inherited poll list with an item query and
 * fetches that item's polls from the server when a refresh is triggered.
 */
package me.welretor.ui.agenda.details;

import android.os.Bundle;

import me.welretor.activity.BaseFragmentActivity;
import me.welretor.api.ServerApi;
import me.welretor.ui.poll.PollListFragment;
import me.welretor.ui.poll.PollViewModelLoader;

public class SessionPollListFragment extends PollListFragment {
    private String mItemId;

    public static SessionPollListFragment createInstance(String itemId) {
        SessionPollListFragment pollListFragment = new SessionPollListFragment();
        Bundle args = new Bundle();
        // Raw item id, read back in onCreate. The fragment must be built through this method so
        // the arguments exist.
        args.putString("ARGS", itemId);
        pollListFragment.setArguments(args);
        return pollListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mItemId = getArguments().getString("ARGS");

        setPollQueryOptions(new PollViewModelLoader.PollQueryOptions(PollViewModelLoader.PollQueryType.ITEM, null, mItemId));
    }

    @Override
    public void triggerDataSync() {
        // The fetch result goes to the receiver of the inherited sync status fragment. The host
        // activity must be a BaseFragmentActivity for the cast on the next line to succeed.
        ServerApi.getPollsByItemId(mItemId, mSyncStatusUpdaterFragment.getReceiver());
        ((BaseFragmentActivity) getActivity()).updateRefreshStatus(true);
    }
}
