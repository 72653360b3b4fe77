package me.welretor.ui.meetings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.RespondMeetingJob;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One meeting: the other person, time, place, message and status. The person invited can accept
 * or decline a pending invite; an invite not yet declined or canceled can be canceled.
 */
public class MeetingDetailsFragment extends BaseFragment {

    public static final String REQUEST = "REQUEST";
    private static final String ARG_IS_CALLED_FROM_MEETING_LIST = "isCalledFromMeetingList";

    private static final int PENDING = 0;
    private static final int ACCEPTED = 1;
    private static final int DECLINED = 2;
    private static final int CANCELED = 3;

    private Meeting mRequest;
    private boolean mIsCalledFromMeetingList;
    private boolean mIsAccepting;

    private TextView mStatusView;
    private Button mAcceptButton;
    private Button mDeclineButton;
    private Button mCancelButton;
    private ProgressBar mProgressBar;

    public static MeetingDetailsFragment createInstance(Meeting meeting, boolean isCalledFromMeetingList) {
        Bundle args = new Bundle();
        args.putSerializable(REQUEST, meeting);
        args.putBoolean(ARG_IS_CALLED_FROM_MEETING_LIST, isCalledFromMeetingList);
        MeetingDetailsFragment fragment = new MeetingDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The status of an invite as the person looking at it reads it: a pending invite asks the
     * current user for an answer when the current user is the one invited.
     */
    public static String getMeetingStatus(Context context, String meetingMemberId, int statusId) {
        switch (statusId) {
            case ACCEPTED:
                return context.getString(R.string.meeting_status_accepted);
            case DECLINED:
                return context.getString(R.string.meeting_status_declined);
            case CANCELED:
                return context.getString(R.string.meeting_status_canceled);
            default:
                return StringUtils.equals(meetingMemberId, StateManager.getUserId(context))
                        ? context.getString(R.string.meeting_status_respond)
                        : context.getString(R.string.meeting_status_pending);
        }
    }

    /**
     * Accept results come from RespondMeetingJob: 11 accepted, 12 failed.
     */
    public void onEvent(RequestMeetingEvent<Meeting> event) {
        if (!mIsAccepting) {
            return;
        }
        switch (event.getEventType()) {
            case RequestMeetingEvent.ACCEPT_MEETING_SUCCESS_EVENT:
                mIsAccepting = false;
                mRequest.setInviteStatusID(ACCEPTED);
                EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, RequestMeetingEvent.ACCEPT_MEETING_CLICKED_EVENT));
                if (UIUtils.isFragmentInValidState(this)) {
                    updateViews();
                }
                break;
            case RequestMeetingEvent.ACCEPT_MEETING_FAILURE_EVENT:
                if (event.getData() != null && StringUtils.equals(event.getData().getMeetingID(), mRequest.getMeetingID())) {
                    mIsAccepting = false;
                    if (UIUtils.isFragmentInValidState(this)) {
                        updateViews();
                        nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                                getString(R.string.trouble_syncing_message), mRequest, 2), true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequest = (Meeting) getArguments().getSerializable(REQUEST);
        mIsCalledFromMeetingList = getArguments().getBoolean(ARG_IS_CALLED_FROM_MEETING_LIST);
        setHasOptionsMenu(true);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meeting_details, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.meeting_details);
        if (mRequest == null) {
            android.widget.Toast.makeText(getContext(), getString(R.string.meeting_missing_error), android.widget.Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }
        String timeZone = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance()).getTimeZone();

        User otherUser = isCurrentUserRequestor() ? mRequest.getMeetingRequestee() : mRequest.getMeetingRequestor();
        if (otherUser != null) {
            ((CircularPersonView) view.findViewById(R.id.user_image)).setUserData(otherUser, 1, null);
            ((TextView) view.findViewById(R.id.name)).setText(otherUser.getName());
            ((TextView) view.findViewById(R.id.title)).setText(otherUser.getTitle());
            ((TextView) view.findViewById(R.id.company)).setText(otherUser.getCompany());
        }
        if (mRequest.getTime() != null && mRequest.getEndTime() != null) {
            ((TextView) view.findViewById(R.id.meeting_time)).setText(getString(R.string.short_date_format,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), timeZone)));
        }
        ((TextView) view.findViewById(R.id.location)).setText(mRequest.getLocation());
        ((TextView) view.findViewById(R.id.message)).setText(mRequest.getReason());

        mStatusView = (TextView) view.findViewById(R.id.meeting_status);
        mProgressBar = (ProgressBar) view.findViewById(R.id.meeting_details_progress_bar);
        mAcceptButton = (Button) view.findViewById(R.id.accept_meeting_button);
        mDeclineButton = (Button) view.findViewById(R.id.decline_meeting_button);
        mCancelButton = (Button) view.findViewById(R.id.cancel_meeting_button);

        int primaryColor = UIUtils.getPrimaryColor(getActivity());
        mAcceptButton.setBackgroundColor(primaryColor);
        mDeclineButton.setTextColor(primaryColor);
        mCancelButton.setTextColor(primaryColor);

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackAction("meetingAcceptButton");
                acceptMeeting();
            }
        });
        mDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackAction("meetingDeclineButton");
                nextFragment(MeetingDeclineFragment.createInstance(mRequest), true);
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackAction("meetingCancelButton");
                nextFragment(MeetingCancelFragment.createInstance(mRequest), true);
            }
        });
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
            ((BaseNavigationDrawerFragmentActivity) getActivity()).disableSideNavIndicator();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mIsCalledFromMeetingList && getActivity() instanceof MeetingActivity) {
                ((MeetingActivity) getActivity()).onFragmentReturn();
            } else {
                getActivity().finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void acceptMeeting() {
        if (Utils.isNetworkConnected(getActivity())) {
            mIsAccepting = true;
            updateViews();
            ApiJobManager.getInstance(getActivity()).addJobInBackground(new RespondMeetingJob(mRequest.getMeetingID(), true, null, false, false));
        } else {
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                    getString(R.string.trouble_syncing_message), mRequest, 2), true);
        }
    }

    private void updateViews() {
        int status = mRequest.getInviteStatusID();
        String inviteeId = mRequest.getMeetingRequestee() != null ? mRequest.getMeetingRequestee().getUserId() : null;
        mStatusView.setText(getMeetingStatus(getActivity(), inviteeId, status));

        boolean canAnswer = status == PENDING && !isCurrentUserRequestor() && !mIsAccepting;
        mAcceptButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        mDeclineButton.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility((status == ACCEPTED || (status == PENDING && isCurrentUserRequestor())) && !mIsAccepting ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(mIsAccepting ? View.VISIBLE : View.GONE);
    }

    private boolean isCurrentUserRequestor() {
        return mRequest.getMeetingRequestor() != null
                && StringUtils.equals(mRequest.getMeetingRequestor().getUserId(), StateManager.getUserId(getActivity()));
    }

    private void trackAction(String action) {
        MetricBuilder.create("action", action).addMetadata("View", "meetingDetails").addMetadata("MeetingId", mRequest.getMeetingID()).track();
    }
}
