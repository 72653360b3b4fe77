/*
 * Shows the chosen user's picture, name and title above a grid of times at which a meeting with
 * them can be requested. The times come from the host RequestMeetingActivity's
 * MeetingRequestHandler. A response the handler already holds is used at once; otherwise a
 * one-shot callback is registered and availability is requested for the handler's current
 * duration. Errors replace this screen with a RequestErrorFragment, and the back button returns to
 * the activity.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.views.CircularPersonView;

public class RequestMeetingTimeFragment extends BaseFragment {

    RecyclerView recyclerView;

    private TextView mEmptyView;

    private ProgressBar mLoadingView;

    private RequestMeetingTimeAdapter adapter;
    private User user;

    /**
     * The "User" key must match the one read in onViewCreated, which throws if the user is
     * missing.
     */
    public static RequestMeetingTimeFragment createInstance(User user) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("User", user);

        RequestMeetingTimeFragment fragment = new RequestMeetingTimeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Assumes the host is a RequestMeetingActivity; any pending callbacks are cleared so the
        // handler does not call back into a destroyed fragment.
        MeetingRequestHandler handler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        if (handler != null) {
            handler.clearCallback();
        }
        super.onDestroy();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_meeting, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The Up button records a metric, then lets the activity move back instead of the
            // default navigation.
            case android.R.id.home:
                trackMetrics("meetingBackButton", "meetingTimes");
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((RequestMeetingActivity) getActivity()).trackViewMetrics("meetingTimes");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        setFlockActionBarTitle(R.string.request_time_title);
        mLoadingView = (ProgressBar) view.findViewById(R.id.base_list_progress);
        // The spinner stays visible until setupList or onError runs; if the activity has no
        // handler, it is never hidden.
        mLoadingView.setVisibility(View.VISIBLE);

        user = (User) getArguments().getSerializable("User");
        if (user == null) {
            throw new IllegalArgumentException("User not supplied");
        }

        CircularPersonView userImage = (CircularPersonView) view.findViewById(R.id.user_image);
        userImage.setUserData(user, 1, null);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(user.getName());

        mEmptyView = (TextView) view.findViewById(R.id.empty_view);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(user.getTitle());

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The list stays hidden until data or an error arrives.
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.GONE);

        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), RequestMeetingTimeAdapter.NUM_COLUMNS);
        // The lookup reads the adapter field when it is called, so it works even though the
        // adapter is assigned after the lookup is created.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });
        adapter = new RequestMeetingTimeAdapter();

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RequestMeetingTimeAdapter.NegativeSpacing(adapter));
        recyclerView.setLayoutManager(layoutManager);
        final MeetingRequestHandler handler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        if (handler != null) {
            MeetingRequestResponse meetingRequestResponse = handler.getMeetingRequestResponse();
            // A response the handler already holds is shown straight away, with no new request.
            if (meetingRequestResponse != null) {
                setupList(meetingRequestResponse);
            } else {
                handler.addCallback(new MeetingRequestHandler.MeetingAvailabilityCallback() {
                    @Override
                    public void onResult(MeetingRequestResponse meetingRequestResponse) {
                        setupList(meetingRequestResponse);
                        // Each callback removes itself after its first result or error, so it runs
                        // once.
                        handler.removeCallback(this);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mLoadingView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Shows the error screen with the handler's current meeting request; the
                        // last argument is passed through unchanged.
                        nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), handler.getMeetingRequest(), 2), true);
                        handler.removeCallback(this);
                    }
                });
                // The request is sent only after the callback is registered, so a fast reply still
                // reaches it.
                handler.getMeetingAvailability(user, handler.getCurrentDuration());
            }
        }
    }

    private void trackMetrics(String action, String view) {
        MetricBuilder.create("action", action).addMetadata("View", view).track();
    }

    /**
     * A null response, a null list or an empty list shows the empty view and hides the list again.
     */
    private void checkEmpty(MeetingRequestResponse response) {
        if (response == null || response.getValue() == null || response.getValue().size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: the list is first made visible, then checkEmpty may hide it, and the adapter
     * ignores a null response, so an empty result leaves only the empty view.
     */
    private void setupList(MeetingRequestResponse response) {
        mLoadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        checkEmpty(response);
        adapter.setMeetingRequestResponse(response);
    }

}
