/*
 * Loads all meetings when the fragment is created, then shows those still active in the scheduled
 * list, sorted by start date. The network response may arrive before or after the view exists: the
 * callback stores the list, and onViewCreated fills the list again from the stored data if it is
 * already present. The fragment is registered on EventBus for its whole lifetime, and onEvent
 * turns RequestMeetingEvent codes into adapter updates or fragment navigation. Network and server
 * errors post code 10 to the same bus, which this fragment receives and answers with an error
 * screen.
 */
package me.welretor.ui.meetings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.ui.util.DividerItemDecoration;
import me.welretor.util.DDLog;

public class MeetingListFragment extends BaseFragment {

    /**
     * Holds the list cast from the response, kept so onViewCreated can populate the adapter when
     * data came in first.
     */
    private List<MeetingListResponse> meetingListResponse;
    private PendingInviteAdapter adapter;
    private ScheduledMeetingsAdapter scheduledMeetingsAdapter;
    @InjectView(R.id.pendingInvites) RecyclerView pendingInvites;
    @InjectView(R.id.scheduledMeetings) RecyclerView scheduledMeetingsList;
    private ProgressBar mLoadingView;
    private TextView mEmptyView;

    public static MeetingListFragment createInstance() {

        MeetingListFragment fragment = new MeetingListFragment();
        return fragment;
    }


    /**
     * Dispatches on the event code. Code 6 removes the meeting from the pending adapter and
     * returns to the activity. Codes 5, 8 and 7 set the invite status of the scheduled row with
     * that meeting ID to 1, 2 and 3. Code 9 opens details, and code 10 opens the sync error
     * screen.
     */
    public void onEvent(RequestMeetingEvent<Meeting> event) {
        switch (event.getEventType()) {
            case 6:
                if (adapter != null) {
                    adapter.removeMeeting(event.getData());
                }
                ((MeetingActivity) getActivity()).onFragmentReturn();
                break;
            case 5:
                scheduledMeetingsAdapter.updateMeetingInviteStatus(event.getData().getMeetingID(),
                        1);
                break;
            case 8:
                scheduledMeetingsAdapter.updateMeetingInviteStatus(event.getData().getMeetingID(),
                        2);
                break;
            case 7:
                scheduledMeetingsAdapter.updateMeetingInviteStatus(event.getData().getMeetingID(),
                        3);
                break;
			case 9:
				Meeting meeting = event.getData();
				// The second argument passed here is true, and the new fragment goes on the back
				// stack.
				nextFragment(MeetingDetailsFragment.createInstance(meeting ,true), true);
				break;
            case 10:
                RequestErrorFragment errorFragment = RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                        getString(R.string.trouble_syncing_message), 3);
                nextFragment(errorFragment, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The isRegistered check keeps a repeated onCreate from registering this subscriber twice,
        // which EventBus rejects.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The request starts before any view exists, which is why both the callback and
        // onViewCreated can fill the list.
        triggerDataSync();
    }

    @Override
    public void onDestroy () {
        // Mirrors the onCreate registration, so events stop once the fragment is destroyed.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meetings_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.meetings_title);
        ButterKnife.inject(this, view);
        mLoadingView = (ProgressBar) view.findViewById(R.id.base_list_progress);
        // The spinner stays visible until makeListVisible runs on success or an error callback
        // hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView = (TextView) view.findViewById(R.id.empty_view);
        scheduledMeetingsList.setLayoutManager(new LinearLayoutManager(scheduledMeetingsList.getContext(), LinearLayoutManager.VERTICAL, false));

        scheduledMeetingsList.addItemDecoration(new DividerItemDecoration(
                scheduledMeetingsList.getContext().getResources().getDrawable(R.drawable.grey_horizontal_line), false, false));

        scheduledMeetingsAdapter = new ScheduledMeetingsAdapter(getActivity());
        scheduledMeetingsList.setAdapter(scheduledMeetingsAdapter);

        // Replays a response that arrived before the view was created. Otherwise the callback
        // fills the list later.
        if ((meetingListResponse != null) && !meetingListResponse.isEmpty()) {
            makeListVisible();
            setupListAdapter(meetingListResponse);
            checkEmpty(meetingListResponse);
        }
    }

    private void triggerDataSync() {
        ServerApi.getAllMeetings(new MeetingListApiCallBack());
    }

    private void checkEmpty (List<MeetingListResponse> meetingListResponse) {
        // A null or empty response, or a scheduled adapter reporting at most one item, counts as
        // empty. This method only ever shows the empty view and never hides it again.
        if (meetingListResponse == null || (meetingListResponse.isEmpty() ||
                (scheduledMeetingsAdapter != null && scheduledMeetingsAdapter.getItemCount() <= 1))) {

            mEmptyView.setVisibility(View.VISIBLE);
            scheduledMeetingsList.setVisibility(View.GONE);
        }
    }

    private void makeListVisible () {
        mLoadingView.setVisibility(View.GONE);
        scheduledMeetingsList.setVisibility(View.VISIBLE);
    }

    private void setupListAdapter (List<MeetingListResponse> meetingListResponse) {

        // Only the first member's invite status is checked, so every meeting must have at least
        // one member or get(0) throws. For example, a member status of 2 or 3, or a meeting status
        // of 1, drops the row, while member status 0 with meeting status 2 keeps it.
        List<MeetingListResponse> filteredMeetingList = new ArrayList<>();
        for (MeetingListResponse meeting : meetingListResponse) {
            // skip declined (2) and canceled (3) invites as well as canceled meetings (1)
            if (meeting.getMembers().get(0).getInviteStatusID() != 2 &&
                    meeting.getMembers().get(0).getInviteStatusID() != 3 &&
                    meeting.getStatusID() != 1) {
                filteredMeetingList.add(meeting);
            }
        }
        // The sort runs after filtering, so only the kept meetings are ordered by start date.
        Collections.sort(filteredMeetingList, new MeetingListResponse.MeetingStartDateComparator());
        scheduledMeetingsAdapter.setAllMeetings(filteredMeetingList);
    }

    private class MeetingListApiCallBack extends NetworkRequestCallBack<MeetingListResponse> {

        @Override
        protected void handleResponse(ApiResponse<MeetingListResponse> response) {
            DDLog.d("handleResponse");
            // The callback is typed for one MeetingListResponse, but its value is cast to a List
            // here.
            meetingListResponse = (List<MeetingListResponse>) response.getValue();
            makeListVisible();
            setupListAdapter(meetingListResponse);
            checkEmpty(meetingListResponse);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            DDLog.d("onErrorResponse");
            // Hides the spinner and posts code 10, which this fragment's onEvent turns into the
            // error screen. The server-error path below does the same.
            mLoadingView.setVisibility(View.GONE);
            super.onErrorResponse(error);
            EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(null, 10));
        }

        @Override
        protected void handleServerError(ResponseException error) {
            DDLog.d("handleServerError");
            mLoadingView.setVisibility(View.GONE);
            super.handleServerError(error);
            EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(null, 10));
        }
    }
}
