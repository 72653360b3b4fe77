/*
 * Lets the user decline a meeting by typing a reason, and shows the meeting's date and time range
 * in the configured time zone. The decline button is enabled only while the reason is not blank.
 * Tapping it queues a background respond job when the network is connected, and otherwise opens an
 * error fragment. Results come back through EventBus to onEvent: type 13 switches the screen to
 * the declined state, and type 14 routes to error handling. The in-progress and declined flags
 * decide whether back and home pop this fragment or return control to the host activity.
 */
package me.welretor.ui.meetings;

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
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class MeetingDeclineFragment extends BaseFragment {

  /**
   * Bundle key that createInstance writes the meeting under and onViewCreated reads it back from.
   */
  public final static String REQUEST = "REQUEST";

  private Meeting mRequest;
  /**
   * Set to true once the respond job is queued and never reset here, so from then on back and home
   * leave through the host activity instead of popping this fragment.
   */
  private boolean mMeetingDeclineRequestInProgress;
  /**
   * Set by setupRequestProcessingAnimation; it decides whether onCreateOptionsMenu inflates the
   * done menu and how onBackPressed leaves.
   */
  private boolean mMeetingDeclined;
  /**
   * Makes the reason-field metric fire only on the first text change of this fragment instance.
   */
  private boolean mIsReasonTypingTracked = false;

  @InjectView(R.id.meeting_button_title)
  TextView mMeetingButtonTitle;

  @InjectView(R.id.decline_progress_bar)
  ProgressBar mProgressBar;

  @InjectView(R.id.reasonText)
  TextView mReasonText;

  @InjectView(R.id.meeting_time)
  TextView mMeetingtime;

  @InjectView(R.id.decline_title)
  TextView mDeclineTitle;

  @InjectView(R.id.decline_subtitle)
  TextView mDeclineSubtitle;

  @InjectView(R.id.decline_meeting_button)
  View mDeclineMeetingButton;

  @InjectView(R.id.decline_reason)
  View mDeclineReasonView;

  public static MeetingDeclineFragment createInstance(Meeting request) {
    Bundle args = new Bundle();
    args.putSerializable(REQUEST, request);

    MeetingDeclineFragment meetingDeclineFragment = new MeetingDeclineFragment();
    meetingDeclineFragment.setArguments(args);
    return meetingDeclineFragment;
  }

  /**
   * Called by EventBus for events posted to it. Types other than 13 and 14 are ignored, and a type
   * 14 event with null data does nothing.
   */
  public void onEvent(RequestMeetingEvent<Meeting> event) {

    switch (event.getEventType()) {
      case 13:
        setupRequestProcessingAnimation();
        break;

      case 14:
        if (event.getData() != null) {
          ResponseException exception = event.getData().getResponseException();
          handleRequestError(exception);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFlockActionBarTitle(R.string.decline_meeting);
    setHasOptionsMenu(true);
    // The guard keeps a repeated onCreate on the same instance from registering it twice;
    // onDestroy undoes it.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home pops only when no request is in progress and the action bar title is not the
        // declined status text; a null action bar counts as not declined. Otherwise a
        // MeetingActivity host gets onFragmentReturn, a MeetingDetailsFragmentActivity host is
        // finished, and any other host does nothing.
        if (!mMeetingDeclineRequestInProgress && (getFlockActionBar() == null || !getFlockActionBar().getTitle().equals(getString(R.string.declined_meeting_status)))) {
          getActivity().getSupportFragmentManager().popBackStack();
        } else {
          if (getActivity() instanceof MeetingActivity) {
            ((MeetingActivity) getActivity()).onFragmentReturn();
          } else if (getActivity() instanceof MeetingDetailsFragmentActivity) {
            getActivity().finish();
          }
        }
        break;
      // This item exists only after a successful decline, because onCreateOptionsMenu inflates
      // done_menu only when mMeetingDeclined is true.
      case R.id.done:
        if (getActivity() instanceof MeetingActivity) {
          ((MeetingActivity) getActivity()).onFragmentReturn();
        } else if (getActivity() instanceof MeetingDetailsFragmentActivity) {
          getActivity().finish();
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing first leaves either no items or only the done item; supportInvalidateOptionsMenu
    // re-runs this method after the state changes.
    menu.clear();
    if (mMeetingDeclined) {
      inflater.inflate(R.menu.done_menu, menu);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.meeting_decline, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    setFlockActionBarTitle(R.string.decline_meeting);
    Bundle arguments = getArguments();
    // The time zone from the cloud config formats the day, start time and end time alike.
    Admin config = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
    String timeZone = config.getTimeZone();

    mRequest = (Meeting) arguments.getSerializable(REQUEST);
    // With no meeting in the arguments, the views are never injected and no listeners are set; the
    // activity just finishes after the toast.
    if (mRequest == null) {
      Toast.makeText(getContext(), getString(R.string.meeting_missing_error), Toast.LENGTH_SHORT).show();
      getActivity().finish();
    } else {
      ButterKnife.inject(this, view);
      // The line is filled only when an end time exists. The short_date_format string then gets
      // three arguments: the month-day date, the start time and the end time.
      if (mRequest.getEndTime() != null) {
        String dateText = view.getContext().getString(R.string.short_date_format, DateUtils.getDateString(DateUtils.DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, mRequest.getDay(), timeZone), DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getTime(), timeZone), DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, mRequest.getEndTime(), timeZone));
        mMeetingtime.setText(dateText);
      }

      mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);

      // The button starts disabled; the reason watcher enables it once non-blank text is entered.
      disableMeetingDeclineButton();

      setupEditTextWatcherForReason();

      mDeclineMeetingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          trackMetricForDeclineButton();
          declineMeeting();
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
      ((BaseNavigationDrawerFragmentActivity) getActivity()).disableSideNavIndicator();
    }
  }

  @Override
  public void onDestroy() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    super.onDestroy();
  }

  /**
   * The button is greyed and disabled first so a second tap cannot queue a second job. With a
   * network, the result arrives later through onEvent. Without one, the in-progress flag stays
   * false and the error fragment is shown with type 2.
   */
  private void declineMeeting() {

    setFlockActionBarTitle(R.string.declining_meeting);
    mMeetingButtonTitle.setText(R.string.declining_meeting);
    mProgressBar.setVisibility(View.VISIBLE);

    mDeclineMeetingButton.getBackground().setColorFilter(getContext().getResources().getColor(R.color.grey_color), PorterDuff.Mode.SRC_ATOP);
    mDeclineMeetingButton.setEnabled(false);

    if (Utils.isNetworkConnected(getActivity())) {
      mMeetingDeclineRequestInProgress = true;
      ApiJobManager.getInstance(getActivity()).addJobInBackground(new RespondMeetingJob(mRequest.getMeetingID(), false, null, false, false));
    } else {
      mProgressBar.setVisibility(View.GONE);
      nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, 2), true);
    }
  }

  private void setupRequestProcessingAnimation() {
    // The flag is set before the visibility check, so the menu and back behaviour reflect the
    // decline even when the view is not updated.
    mMeetingDeclined = true;
    mProgressBar.setVisibility(View.GONE);

    // View and action bar changes happen only while the fragment is in a valid state and visible.
    if (UIUtils.isFragmentInValidState(this) && isVisible()) {
      setFlockActionBarTitle(R.string.declined_meeting_status);
      getActivity().supportInvalidateOptionsMenu();
      mDeclineMeetingButton.setVisibility(View.GONE);
      mDeclineReasonView.setVisibility(View.GONE);
      mDeclineTitle.setText(R.string.meeting_declined_title);
      mDeclineSubtitle.setText(R.string.meeting_declined_subtitle);
    }

    if (mRequest != null) {
      // This updates the shared meeting object's invite status to 2 and reposts it as type 8 so
      // other subscribers see the change.
      mRequest.setInviteStatusID(2);

      EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 8));
    }
  }

  protected void onBackPressed() {
    // Same routing as the home button, but it tests the mMeetingDeclined flag instead of comparing
    // the action bar title.
    if (!mMeetingDeclineRequestInProgress && !mMeetingDeclined) {
      getActivity().getSupportFragmentManager().popBackStack();
    } else {
      if (getActivity() instanceof MeetingActivity) {
        ((MeetingActivity) getActivity()).onFragmentReturn();
      } else if (getActivity() instanceof MeetingDetailsFragmentActivity) {
        getActivity().finish();
      }
    }
  }

  private void handleRequestError(ResponseException exception) {
    // The null check covers errors that arrive when the views were never injected.
    if (mProgressBar != null) {
      mProgressBar.setVisibility(View.GONE);
    }

    // Error code 10005 sets invite status 3, posts type 7 and shows the canceled error with type
    // 4. Any other code, or a null exception, shows the trouble-syncing error with type 2.
    if (exception != null && exception.getErrorCode() == 10005) {

      if (UIUtils.isFragmentInValidState(this) && isVisible()) {
        setFlockActionBarTitle(R.string.meeting_canceled_title);
        getActivity().supportInvalidateOptionsMenu();
      }

      if (mRequest != null) {
        mRequest.setInviteStatusID(3);
      }

      // This is posted even when mRequest is null, carrying a null meeting.
      EventBus.getDefault().post(new RequestMeetingEvent<>(mRequest, 7));

      nextFragment(RequestErrorFragment.createInstance(getString(R.string.meeting_canceled_title), getString(R.string.error_meeting_canceled_message), mRequest, 4), true);
    } else {
      nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message), mRequest, 2), true);
    }
  }

  private void setupEditTextWatcherForReason() {
    mReasonText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // isNotBlank treats whitespace-only input such as "   " as empty, so the button stays
        // disabled.
        if (StringUtils.isNotBlank(s)) {
          enableMeetingDeclineButton();
        } else {
          disableMeetingDeclineButton();
        }

        if (!mIsReasonTypingTracked) {
          trackMetricForDeclineReason();
          mIsReasonTypingTracked = true;
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  private void enableMeetingDeclineButton() {
    // The enabled state uses the activity's primary color, tinted with SRC_ATOP like the grey
    // disabled state.
    mDeclineMeetingButton.getBackground().setColorFilter(UIUtils.getPrimaryColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
    mDeclineMeetingButton.setEnabled(true);
  }


  private void disableMeetingDeclineButton() {
    mDeclineMeetingButton.getBackground().setColorFilter(getContext().getResources().getColor(R.color.grey_color), PorterDuff.Mode.SRC_ATOP);
    mDeclineMeetingButton.setEnabled(false);
  }

  private void trackMetricForDeclineReason() {
    // Both metrics use the same View metadata and the meeting ID, so they need mRequest to be
    // non-null.
    MetricBuilder.create("action", "meetingChangeResponseTextField").addMetadata("View", "meetingChangeResponse").addMetadata("MeetingId", mRequest.getMeetingID()).track();
  }

  private void trackMetricForDeclineButton() {
    MetricBuilder.create("action", "meetingDeclineButton").addMetadata("View", "meetingChangeResponse").addMetadata("MeetingId", mRequest.getMeetingID()).track();
  }
}
