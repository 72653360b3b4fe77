/*
 * Shows the meeting passed in the arguments and sends the request through the hosting
 * RequestMeetingActivity's handler. Two flags drive the screen: mIsSending while the call is out,
 * and mIsRequestSent once it has succeeded. updateViews maps them to the button, progress bar,
 * status text and title, and the options menu shows done only after sending. The sent flag
 * survives recreation through saved state; the sending flag does not. A failed send opens a
 * RequestErrorFragment of type 1.
 */
package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.dao.MeetingDAO;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingModel;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

/**
 * The finished meeting request to look over and send. Once the server has it, the screen shows it
 * as sent and the created meeting is stored with the person's meetings.
 */
public class RequestMeetingConfirmationFragment extends BaseFragment {

    private static final String ARG_REQUEST = "REQUEST";
    /**
     * Used both as an argument key and as the saved-state key.
     */
    private static final String ARG_IS_REQUEST_SENT = "isRequestSent";

    private Meeting mRequest;
    private boolean mIsRequestSent;
    private boolean mIsSending;

    private Button mSendButton;
    private ProgressBar mProgressBar;
    private TextView mStatusView;

    public static RequestMeetingConfirmationFragment createInstance(Meeting meetingRequest, boolean isRequestSent) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_REQUEST, meetingRequest);
        arguments.putBoolean(ARG_IS_REQUEST_SENT, isRequestSent);
        RequestMeetingConfirmationFragment fragment = new RequestMeetingConfirmationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequest = (Meeting) getArguments().getSerializable(ARG_REQUEST);
        mIsRequestSent = getArguments().getBoolean(ARG_IS_REQUEST_SENT);
        if (savedInstanceState != null) {
            // The saved value overrides the argument, so a request sent before recreation still
            // shows as sent.
            mIsRequestSent = savedInstanceState.getBoolean(ARG_IS_REQUEST_SENT, mIsRequestSent);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IS_REQUEST_SENT, mIsRequestSent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.request_meeting_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.request_meeting);
        // All times are formatted in the event's time zone from the event config, not the
        // device's.
        String timeZone = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getTimeZone();

        CircularPersonView userImage = (CircularPersonView) view.findViewById(R.id.user_image);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView title = (TextView) view.findViewById(R.id.title);
        // With no requestee, the person fields keep the layout's defaults.
        if (mRequest.getMeetingRequestee() != null) {
            userImage.setUserData(mRequest.getMeetingRequestee(), 1, null);
            name.setText(mRequest.getMeetingRequestee().getName());
            title.setText(mRequest.getMeetingRequestee().getTitle());
        }
        // The time line is filled only when both start and end are known; the date part comes from
        // getDay.
        if (mRequest.getTime() != null && mRequest.getEndTime() != null) {
            ((TextView) view.findViewById(R.id.meeting_time)).setText(getString(R.string.short_date_format,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), timeZone)));
        }
        ((TextView) view.findViewById(R.id.location)).setText(mRequest.getLocation());
        ((TextView) view.findViewById(R.id.message)).setText(mRequest.getReason());

        mStatusView = (TextView) view.findViewById(R.id.request_status);
        mProgressBar = (ProgressBar) view.findViewById(R.id.request_progress_bar);
        mSendButton = (Button) view.findViewById(R.id.send_request_button);
        mSendButton.setBackgroundColor(UIUtils.getPrimaryColor(getActivity()));
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
        // The three views and the listener must be set before updateViews, which reads all of
        // them.
        updateViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items added earlier to the menu, so only done appears, and only after
        // the request is sent.
        menu.clear();
        if (mIsRequestSent) {
            inflater.inflate(R.menu.done_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.done:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A request that is being sent or was sent closes the request screens; otherwise back returns
     * to the time slots.
     */
    void onBackPressed() {
        if (mIsSending || mIsRequestSent) {
            getActivity().finish();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void sendRequest() {
        // Set before the call so updateViews disables the button at once, which stops a second tap
        // from sending again.
        mIsSending = true;
        updateViews();
        MetricBuilder.create("action", "meetingSendButton").addMetadata("View", "meetingConfirmation").track();
        ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler().sendMeetingRequest(new NetworkRequestCallBack<MeetingModel>() {
            @Override
            protected void handleResponse(ApiResponse<MeetingModel> response) {
                mIsSending = false;
                mIsRequestSent = true;
                // A success with no body still counts as sent; only a returned meeting is stored
                // locally.
                if (response.getValue() != null) {
                    new MeetingDAO().insertOrUpdateMeeting(WelreTorApplication.getInstance(), response.getValue());
                }
                // The answer can arrive after the view is gone; the flags are updated anyway, but
                // the views only while the fragment is in a valid state.
                if (UIUtils.isFragmentInValidState(RequestMeetingConfirmationFragment.this)) {
                    updateViews();
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            protected void handleServerError(ResponseException e) {
                super.handleServerError(e);
                // Server errors and no network both lead to the same error screen.
                showError();
            }

            @Override
            protected void handleNoNetwork(ResponseException e) {
                super.handleNoNetwork(e);
                showError();
            }
        });
    }

    private void showError() {
        mIsSending = false;
        if (UIUtils.isFragmentInValidState(this)) {
            updateViews();
            // Passing mRequest keeps the request in the error screen's arguments; type 1 makes up
            // from that screen pop two back stack entries.
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                    getString(R.string.trouble_syncing_message), mRequest, 1), true);
        }
    }

    private void updateViews() {
        // Sending: progress shown, button shown but disabled. Sent: progress hidden, button gone,
        // status shown, title set to request sent. Neither: button enabled, progress and status
        // hidden.
        mProgressBar.setVisibility(mIsSending ? View.VISIBLE : View.GONE);
        mSendButton.setVisibility(mIsRequestSent ? View.GONE : View.VISIBLE);
        mSendButton.setEnabled(!mIsSending);
        mStatusView.setVisibility(mIsRequestSent ? View.VISIBLE : View.GONE);
        if (mIsRequestSent) {
            setFlockActionBarTitle(R.string.request_sent);
        }
    }
}
