/*
 * Lets the user cancel one meeting with a typed reason and shows the outcome. The meeting arrives
 * as a serialized argument and its time is formatted in the event's configured time zone. Pressing
 * cancel queues a RespondMeetingJob in the background. The result comes back as a
 * RequestMeetingEvent on the default EventBus: event type 15 switches the screen to its canceled
 * state and re-posts the meeting as type 7, and type 16 opens a RequestErrorFragment. The
 * in-progress and canceled flags then decide what the menu shows and where Up, Done and back lead:
 * to the host's meeting list, to finishing the host, or to a back-stack pop.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.RespondMeetingJob;
import me.welretor.model.Admin;
import me.welretor.model.Meeting;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;
import me.welretor.ui.requestmeeting.RequestMeetingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class MeetingCancelFragment extends BaseFragment {

    @InjectView(R.id.cancel_meeting_button)
    View mCancelMeetingButton;

    @InjectView(R.id.cancel_reason_text)
    TextView mCancelReasonText;

    @InjectView(R.id.cancel_progress_bar)
    ProgressBar mProgressBar;

    @InjectView(R.id.meeting_cancel_reason)
    View mCancelReasonView;

    @InjectView(R.id.meeting_button_title)
    TextView mMeetingButtonTitle;

    @InjectView(R.id.meeting_time)
    TextView mMeetingtime;

    @InjectView(R.id.cancel_title)
    TextView mCancelTitle;

    @InjectView(R.id.cancel_subtitle)
    TextView mCancelSubtitle;

    /**
     * Loaded from the arguments in onViewCreated and null before that. Its invite status is
     * changed in place when a cancel succeeds.
     */
    private Meeting mRequest;

    public static final String REQUEST = "REQUEST";

    /**
     * Ensures the reason-field metric fires at most once per fragment instance.
     */
    private boolean mIsReasonTypingTracked = false;

    /**
     * Set only by the type-15 event and never cleared. It drives the Done menu, the canceled view
     * restored in onResume, and back navigation.
     */
    private boolean mMeetingCanceled;

    /**
     * Set only once the job is queued. It makes Up and back leave the cancel flow instead of
     * popping to the previous screen.
     */
    private boolean mMeetingCancelRequestInProgress;


    /**
     * The meeting goes through putSerializable, so Meeting must be Serializable. A null meeting
     * makes onViewCreated show a toast and finish the host.
     */
    public static MeetingCancelFragment createInstance(Meeting request) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(REQUEST, request);

        MeetingCancelFragment fragment = new MeetingCancelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Registered in onCreate, so this fires even while the fragment sits on the back stack without
     * a view. Type 15 is handled as success and type 16 as failure, and other types are ignored. A
     * type-16 event with null data is dropped, leaving the progress bar visible.
     */
    public void onEvent(RequestMeetingEvent<Meeting> event) {
        switch (event.getEventType()) {
            case 15:
                setupRequestProcessingAnimation();
                break;
            case 16:
                if (event.getData() != null) {
                    ResponseException responseException = event.getData().getResponseException();
                    handleRequestError(responseException);
                }
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.cancel_meeting);
        setHasOptionsMenu(true);
        // The isRegistered guard is needed because EventBus throws if the same subscriber
        // registers twice, for example when onCreate runs again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        //Click handler
        switch (item.getItemId()) {
            case android.R.id.home:
                Context context = WelreTorApplication.getInstance().getApplicationContext();
                // Pops only when no request has been sent and the title is not the canceled title.
                // The title check covers the error-code-10005 path, which sets that title without
                // setting mMeetingCanceled.
                if (!mMeetingCancelRequestInProgress && (getFlockActionBar() == null || !getFlockActionBar().getTitle().equals(context.getString(R.string.meeting_canceled_title)))) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    if (getActivity() instanceof MeetingActivity) {
                        ((MeetingActivity) getActivity()).onFragmentReturn();
                    } else if ((getActivity() instanceof RequestMeetingActivity)
                            || (getActivity() instanceof MeetingDetailsFragmentActivity)) {
                        getActivity().finish();
                    }
                }
                consumed = true;
                break;
            // Reachable only after a successful cancel, because the done menu is inflated only
            // when mMeetingCanceled is true.
            case R.id.done:
                trackMetricOnDoneAction();
                if (getActivity() instanceof MeetingActivity) {
                    ((MeetingActivity) getActivity()).onFragmentReturn();
                } else if ((getActivity() instanceof RequestMeetingActivity)
                        || (getActivity() instanceof MeetingDetailsFragmentActivity)) {
                    getActivity().finish();
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears items added by the host or other fragments so that this screen shows either no
        // items or just Done.
        menu.clear();
        if (mMeetingCanceled) {
            menuInflater.inflate(R.menu.done_menu, menu);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cancel_meeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.cancel_meeting);
        Bundle bundle = getArguments();
        // The admin's time zone is applied to every date string below.
        Admin admin = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
        String timeZone = admin.getTimeZone();
        mRequest = (Meeting) bundle.getSerializable(REQUEST);
        // Views are not injected on this path, so no listeners or text watchers get set up.
        if (mRequest == null) {
            Toast.makeText(getContext(), getString(R.string.meeting_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            ButterKnife.inject(this, view);
            // A known end time is used directly. Otherwise the end is start plus minutes, e.g. a
            // 10:00 start with 45 minutes gives 10:45. With neither, the layout's own text stays.
            if (mRequest.getEndTime() != null) {
                String meetingTime = view.getContext().getString(R.string.short_date_format,
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), timeZone)
                );
                mMeetingtime.setText(meetingTime);
            } else if (mRequest.getTime() != null && mRequest.getMinutes() != 0) {
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(mRequest.getTime());
                endTime.add(Calendar.MINUTE, mRequest.getMinutes());
                String meetingTime = view.getContext().getString(R.string.short_date_format,
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone),
                        DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, endTime.getTime(), timeZone)
                );
                mMeetingtime.setText(meetingTime);
            }


            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources()
                    .getColor(R.color.white),
                    android.graphics.PorterDuff.Mode.MULTIPLY);


            // The button starts disabled and becomes usable only once the reason field holds
            // non-blank text.
            disableMeetingCancelButton();
            setupEditTextWatcherForReason();
            mCancelMeetingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackMetricOnCancelAction();
                    cancelMeeting();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
            BaseNavigationDrawerFragmentActivity activity = (BaseNavigationDrawerFragmentActivity) getActivity();
            activity.disableSideNavIndicator();
        }
        if (mMeetingCanceled && mCancelMeetingButton != null) {
            showCanceledState();
        }
    }

    private void showCanceledState() {
        setFlockActionBarTitle(R.string.meeting_canceled_title);
        getActivity().supportInvalidateOptionsMenu();
        mCancelMeetingButton.setVisibility(View.GONE);
        mCancelReasonView.setVisibility(View.GONE);
        mCancelTitle.setText(R.string.meeting_canceled_title);
        mCancelSubtitle.setText(R.string.meeting_canceled_subtitle);
    }

    /**
     * The UI switches to the canceling state before the network check. When offline, the progress
     * bar is hidden and the error fragment opens with type 2, while the button stays disabled.
     */
    private void cancelMeeting() {
        setFlockActionBarTitle(R.string.canceling_meeting);
        mProgressBar.setVisibility(View.VISIBLE);
        mMeetingButtonTitle.setText(R.string.canceling_meeting);
        disableMeetingCancelButton();

        if (Utils.isNetworkConnected(getActivity())) {
            mMeetingCancelRequestInProgress = true;
            ApiJobManager.getInstance(getActivity()).addJobInBackground(new RespondMeetingJob(mRequest.getMeetingID(), false, mCancelReasonText.getText().toString(), false, true));

        } else {
            mProgressBar.setVisibility(View.GONE);
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, 2), true);
        }
    }

    /**
     * Called for a type-15 event. The flag is set before the visibility check so that onResume can
     * draw the canceled state later if the fragment was hidden. The updated meeting is re-posted
     * as type 7 for other subscribers.
     */
    private void setupRequestProcessingAnimation() {

        trackMetricCanceledView();
        mMeetingCanceled = true;
        mProgressBar.setVisibility(View.GONE);
        if (UIUtils.isFragmentInValidState(this) && isVisible()) {
            showCanceledState();
        }

        if (mRequest != null) {
            mRequest.setInviteStatusID(3);
            EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(mRequest, 7));
        }
    }

    /**
     * Invoked by MeetingActivity.onKeyDown. Once a request has been sent or has finished, back
     * leaves the flow rather than returning to the screen underneath.
     */
    protected void onBackPressed() {
        if (mMeetingCancelRequestInProgress || mMeetingCanceled) {

            if (getActivity() instanceof MeetingActivity) {
                ((MeetingActivity) getActivity()).onFragmentReturn();
            } else if ((getActivity() instanceof RequestMeetingActivity)
                    || (getActivity() instanceof MeetingDetailsFragmentActivity)) {
                getActivity().finish();
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void trackMetricCanceledView() {
        MetricBuilder.create("view", "meetingCanceled")
                .addMetadata("MeetingId", mRequest.getMeetingID())
                .track();
    }

    private void trackMetricOnCancelAction() {
        MetricBuilder.create("action", "meetingCancelMeetingButton")
                .addMetadata("View", "meetingCancelMeeting")
                .addMetadata("MeetingId", mRequest.getMeetingID())
                .track();
    }

    private void trackMetricOnDoneAction() {
        MetricBuilder.create("action", "meetingCancelMeetingDoneButton")
                .addMetadata("View", "meetingCanceled")
                .addMetadata("MeetingId", mRequest.getMeetingID())
                .track();
    }


    private void trackMetricForCancelReason() {
        MetricBuilder.create("action", "meetingCancelMeetingTextField")
                .addMetadata("View", "meetingCancelMeeting")
                .addMetadata("MeetingId", mRequest.getMeetingID())
                .track();
    }

    private void setupEditTextWatcherForReason() {
        mCancelReasonText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A whitespace-only reason such as "   " keeps the button disabled.
                if (StringUtils.isNotBlank(s)) {
                    enableMeetingCancelButton();
                } else {
                    disableMeetingCancelButton();
                }
                if (!mIsReasonTypingTracked) {
                    //Track only once per instance of fragment
                    trackMetricForCancelReason();
                    mIsReasonTypingTracked = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The background tint is the only visual cue for the button's enabled state, so it is set
     * alongside setEnabled.
     */
    private void enableMeetingCancelButton() {
        mCancelMeetingButton.getBackground().setColorFilter(UIUtils.getPrimaryColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
        mCancelMeetingButton.setEnabled(true);
    }

    private void disableMeetingCancelButton() {
        final int color = getContext().getResources().getColor(R.color.grey_color);
        mCancelMeetingButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mCancelMeetingButton.setEnabled(false);
    }

    /**
     * The progress bar is null-checked because this can run while no view is injected.
     */
    private void handleRequestError(ResponseException responseException) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // Error code 10005 is treated like a completed cancel: the title changes, the invite
        // status becomes 3, a type-7 event is posted, and the error fragment opens with type 4,
        // which MeetingActivity's back handler sends to the list. Any other error, including a
        // null exception, uses type 2.
        if (responseException != null && responseException.getErrorCode() == 10005) {

            if (UIUtils.isFragmentInValidState(this) && isVisible()) {
                setFlockActionBarTitle(R.string.meeting_canceled_title);
                getActivity().supportInvalidateOptionsMenu();
            }
            if (mRequest != null) {
                mRequest.setInviteStatusID(3);
            }
            // Posted even when mRequest is null, so subscribers may receive a null meeting.
            EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(mRequest, 7));
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.meeting_canceled_title), getString(R.string.error_meeting_canceled_message), mRequest, 4), true);
        } else {
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, 2), true);
        }
    }


}
