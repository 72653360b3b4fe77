/*
 * Lists the signed-in user's events and lets them pick one, which begins downloading that event's
 * configuration. Each onResume fetches the events from the server. getEvents splits them into
 * upcoming and past sections, and EventListAdapter flattens those into one list of header and
 * event rows. A tap, or the automatic pick of a lone event, starts ConfigDownloadActivity for a
 * result, and only an OK result from it ends sign-in. Back, home and cancel go through
 * finishSignIn, which behaves differently when the screen was opened from the main activity.
 * Metrics calls along the way share mInitialLogin and mTotalRows.
 */
package me.welretor.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.ibeacon.BeaconService;
import me.welretor.image.Utils;
import me.welretor.model.Admin;
import me.welretor.ui.dialog.LogoutAlertDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class SignInEventPickerActivity extends AppCompatActivity {

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * When this extra is true, the up button is hidden, cancel does not clear the user, a single
     * event is never auto-selected and InitialLogin metadata is left out of metrics.
     */
    public static final String FROM_MAIN_ACTIVITY_KEY = "frommainactivity";

    /**
     * Used only by finishSignIn, to clear the user and event when sign-in is cancelled outside the
     * main-activity path.
     */
    protected OnboardingState state;
    @InjectView(R.id.signin_signed_in_as)
    TextView mSignedInAsTextView;
    @InjectView(R.id.signin_add_event_layout)
    LinearLayout mAddEventLayout;
    @InjectView(R.id.signin_add_event_button)
    ColoredButton mAddEventButton;
    @InjectView(R.id.signin_event_list)
    ListView mEventsList;


    private boolean mFromMainActivity = false;
    /**
     * Loaded once in onCreate; the adapter compares each row's id with its id to show the
     * current-event marker.
     */
    private Admin mCurrentlySelectedEvent;
    /**
     * Request code for ConfigDownloadActivity, matched in onActivityResult.
     */
    private static final int CONFIG_DOWNLOAD_ACTIVITY = 4;
    /**
     * Counts only events, not header or spacer rows. With 2 upcoming and 1 past event the adapter
     * holds 7 rows but this is 3, while the Index reported for the past event is its adapter
     * position, 5.
     */
    private int mTotalRows;
    public static final String EVENT_PICKER_DIALOG_TAG = "event_picker";
    private MetricSessionHandler mMetricSessionHandler;
    /**
     * Refreshed from LoginFlowMetricsTracker on every onResume.
     */
    private boolean mInitialLogin = false;
    /**
     * onResume refetches every time, including after ConfigDownloadActivity returns without OK.
     * Without this flag a lone event would be selected again on each return.
     */
    private boolean mAutoSelectedSingleEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getExtras() can be null when the intent carries no extras, so the flag keeps its false
        // default.
        if (intent.getExtras() != null) {
            mFromMainActivity = intent.getExtras().getBoolean(FROM_MAIN_ACTIVITY_KEY, false);
        }
        state = new OnboardingState(this);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);

        setContentView(R.layout.signin_event_picker);
        ButterKnife.inject(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        stopService(new Intent(this, BeaconService.class));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.choose_event);
            // The up arrow appears only when the picker is part of the onboarding flow and not
            // opened from the main activity.
            actionBar.setDisplayHomeAsUpEnabled(!mFromMainActivity);
            actionBar.setHomeButtonEnabled(!mFromMainActivity);
        }

        String mUsername = StateManager.getUsername(this);

        // This button sits in the empty-state layout; its metric type "addevent" separates it from
        // the toolbar "plus" item.
        mAddEventButton.setData(getString(R.string.add_event), getResources().getColor(R.color.material_color_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackAddEventButton("addevent");
                launchAddEventScreen();
            }
        });

        if (StateManager.isGuestMode(this)) {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as_a_guest));
        } else {
            mSignedInAsTextView.setText(getString(R.string.signed_in_as, mUsername));
        }

        mCurrentlySelectedEvent = EventConfigManager.getInstance(this).getEventConfig();

		//cancel any existing alarms
		Intent service = AgendaAlarmService.createIntent(getApplicationContext(), "CANCEL");
		getApplicationContext().startService(service);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Logout is offered only once the user context cache is initialized, and add only when an
        // add-event URL string is configured.
        if (UserContextCacheImpl.getInstance().isInitialized()) {
            inflater.inflate(R.menu.logout_menu, menu);
        }

        if (hasAddEventOption()) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is treated exactly like the home button, as a cancelled sign-in.
        finishSignIn(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishSignIn(Activity.RESULT_CANCELED);
        } else if (item.getItemId() == R.id.menu_logout) {
            trackLogoutAction();
            logout();
        } else if (item.getItemId() == R.id.menu_add) {
            trackAddEventButton("plus");
            launchAddEventScreen();
        }
        // The handled items still fall through to the superclass, and its return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
        // Read before getEvents so that trackView, which runs when the asynchronous response
        // arrives, sees the current value.
        mInitialLogin = tracker.getInitialLogin();
        // Refetching on each resume picks up events added through the add-event screen, which is
        // started without a result.
        getEvents();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled config download is ignored here. The picker stays open and onResume reloads
        // the list.
        if (resultCode == Activity.RESULT_OK && requestCode == CONFIG_DOWNLOAD_ACTIVITY) {
            finishSignIn(Activity.RESULT_OK);
        }
    }

    /**
     * From the main activity it only sets a slide transition and finishes with the result.
     * Otherwise a cancel clears the user and event, and in both cases the onboarding flow is
     * started before finishing.
     */
    protected void finishSignIn(int result) {
        if (mFromMainActivity) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            if (result == Activity.RESULT_CANCELED) {
                state.clearUserAndEvent(false);
            }

            Intent intent = OnboardingFlowActivity.createIntent(this);
            startActivity(intent);
        }
        setResult(result);
        finish();
    }

    private void trackLogoutAction() {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("logoutButton").addMetadata("View", "eventPicker");
        // InitialLogin is only meaningful inside the onboarding flow, so it is omitted when opened
        // from the main activity.
        if (!mFromMainActivity) {
            metricBuilder.addMetadata("InitialLogin", mInitialLogin);
        }
        metricBuilder.track();
    }

    protected void logout() {
        LogoutAlertDialog dialog = new LogoutAlertDialog(this);
        dialog.show();
    }

    /**
     * Make a network request for the user's events.
     */
    private void getEvents() {
        // The callback shows a progress dialog with the fetching_events_ text. onError does
        // nothing, so a failed request leaves whatever list was shown before.
        ServerApi.listApplicationsV2(new NetworkRequestProgressDialogCallback<List<Admin>>(this, R.string.fetching_events_) {

            @Override
            public void onResult(final ApiResponse<List<Admin>> response) {
                final List<Admin> result = response.getValue();
                if (result != null) {
                    // Sorting before the split keeps start-date order inside each section.
                    Admin.sortEventsByStartDate(result);
                    List<Admin> upcomingEvents = new ArrayList<Admin>();
                    List<Admin> pastEvents = new ArrayList<Admin>();
                    for (Admin event : result) {
                        Date endDate = event.getEndDate();
                        if (endDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(endDate);
                            // The end date is moved one day later, so an event ending 10 March at
                            // 09:00 stays upcoming until 11 March at 09:00. Events with no end
                            // date always count as upcoming.
                            cal.add(Calendar.DATE, 1);
                            endDate = cal.getTime();
                        }
                        if (endDate != null && DateUtils.isInPast(endDate)) {
                            pastEvents.add(event);
                        } else {
                            upcomingEvents.add(event);
                        }
                    }
                    EventListAdapter adapter = new EventListAdapter(SignInEventPickerActivity.this, upcomingEvents, pastEvents);
                    mTotalRows = upcomingEvents.size() + pastEvents.size();
                    mEventsList.setAdapter(adapter);
                    mEventsList.setVisibility(View.VISIBLE);
                    mAddEventLayout.setVisibility(View.GONE);

                    // The empty state replaces the list only when adding is possible. With no
                    // events and no add option, the empty list stays visible.
                    if (result.isEmpty() && hasAddEventOption()) {
                        mEventsList.setVisibility(View.GONE);
                        mAddEventLayout.setVisibility(View.VISIBLE);
                        // automatically selecting an event if there's only one event
                    } else if (result.size() == 1 && !mFromMainActivity && !mAutoSelectedSingleEvent) {
                        mAutoSelectedSingleEvent = true;
                        selectEvent(result.get(0));
                    }
                    // The flag is true only for an empty result; a null result skips the whole
                    // block, including this metric.
                    trackView(result.isEmpty());

                }
            }

            @Override
            public void onError(ResponseException e) {
            }
        });
    }

    private void selectEvent(Admin event) {
        startConfigActivity(event);
    }

    private void startConfigActivity(Admin event) {
        Intent intent = new Intent(this, ConfigDownloadActivity.class);
        intent.putExtra("event", event);

        startActivityForResult(intent, CONFIG_DOWNLOAD_ACTIVITY);
    }

    private boolean hasAddEventOption() {
        return StringUtils.isNoneBlank(getString(R.string.add_event_flow_url));
    }

    private void launchAddEventScreen() {
        // Started without a result. Any event added there shows up through the refetch in
        // onResume.
        Intent intent = WebOAuthActivity.createIntent(this, 4);
        startActivity(intent);
    }

    private void trackView(boolean hasError) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("eventPicker")
                .addMetadata("Type", hasError ? "empty" : null);
        if (!mFromMainActivity) {
            metricBuilder.addMetadata("InitialLogin", mInitialLogin);
        }
        metricBuilder.track();
    }

    private void trackAddEventButton(String type) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("addEventButton")
                .addMetadata("Type", type)
                .track();
    }

    protected void trackEventPicked(int position, Admin event) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("eventSelectButton")
                .addMetadata("View", "eventPicker")
                .addMetadata("Index", position)
                .addMetadata("Count", mTotalRows);

        String eventtime = "upcoming";
        // This check uses the raw end date without the extra day used in getEvents. An event
        // within that day is listed under upcoming here but reported with Type "past".
        if (event.getEndDate() != null && DateUtils.isInPast(event.getEndDate())) {
            eventtime = "past";
        }

        if (!mFromMainActivity) {
            metricBuilder.addMetadata("InitialLogin", mInitialLogin);
        }
        metricBuilder.addMetadata("Type", eventtime).track();
    }

    private void trackEventPickerSuccessMetric() {
        // Reads the tracker directly instead of the cached mInitialLogin.
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(this).getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin", isInitialLogin)
                .track();
    }

    /**
     * The base ArrayAdapter is built with no items, so getCount and getView are overridden to work
     * from mObjects. mObjects mixes String rows (headers and the blank spacer) with Admin rows.
     */
    private class EventListAdapter extends ArrayAdapter<Admin> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_EVENT = 1;
        private Context mContext;
        private List<Object> mObjects;

        public EventListAdapter(Context context, List<Admin> upcomingEvents, List<Admin> pastEvents) {
            super(context, 0);
            this.mContext = context;
            mObjects = new ArrayList<Object>();
            createEventList(upcomingEvents, pastEvents);
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle header and event views separately. A
            // convertView handed to getHeaderView or getEventView therefore always matches that
            // layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mObjects.get(position);
            // Any String, including the blank spacer, is treated as a header row.
            return obj instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_EVENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (getItemViewType(position) == VIEW_TYPE_HEADER)
                    ? getHeaderView(position, convertView)
                    : getEventView(position, convertView);
        }

        /**
         * With 2 upcoming and 1 past event the list becomes: upcoming header, 2 events, "", past
         * header, 1 event. The spacer is added whenever upcoming events exist, even if no past
         * section follows.
         */
        private void createEventList(List<Admin> upcomingEvents, List<Admin> pastEvents) {
            if (upcomingEvents != null && !upcomingEvents.isEmpty()) {
                String upcomingHeader = getContext().getString(R.string.upcoming_events);
                mObjects.add(upcomingHeader);
                mObjects.addAll(upcomingEvents);
                // Add blank space between events section and past section.
                mObjects.add("");
            }
            if (pastEvents != null && !pastEvents.isEmpty()) {
                String pastHeader = getContext().getString(R.string.past_events);
                mObjects.add(pastHeader);
                mObjects.addAll(pastEvents);
            }
        }

        private View getHeaderView(int position, View convertView) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.signin_event_list_header, null);
            }
            // The cast assumes the header layout's root view is a TextView.
            String headerText = (String) mObjects.get(position);
            ((TextView) view).setText(headerText);
            // Consuming every touch keeps header and spacer rows from reacting to taps or showing
            // a pressed state.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            return view;
        }

        private View getEventView(final int position, View convertView) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.signin_event_listitem, null);
            }
            // The first event below a header gets the top-border background and the rest get the
            // middle/bottom one. The position 0 check avoids looking up index -1.
            if (position == 0 || getItemViewType(position - 1) == VIEW_TYPE_HEADER) {
                view.setBackgroundResource(R.drawable.v3_button_with_border_top);
            } else {
                view.setBackgroundResource(R.drawable.v3_button_with_border_middle_bottom);
            }
            final Admin event = (Admin) mObjects.get(position);

            View selector = view.findViewById(R.id.signin_current_event_indicator_view);
            // Marks the event whose id matches the configuration loaded in onCreate, tinted with
            // the primary color.
            if (event.getId().equals(mCurrentlySelectedEvent.getId())) {
                selector.setVisibility(View.VISIBLE);
                selector.setBackgroundColor(UIUtils.getPrimaryColor(mContext));
            } else {
                selector.setVisibility(View.INVISIBLE);
            }

            TextView nameView = (TextView) view.findViewById(R.id.signin_event_name);
            nameView.setText(event.getName());
            TextView dateView = (TextView) view.findViewById(R.id.signin_event_time);
            // The period text is shown only when both dates exist; otherwise the text is cleared,
            // because the row may be a recycled view.
            if (event.getStartDate() != null && event.getEndDate() != null) {
                String dateText = DateUtils.getEventPeriod(event.getStartDate(),
                        event.getEndDate());
                dateView.setText(dateText);
            } else {
                dateView.setText("");
            }

            TextView locationView = (TextView) view.findViewById(R.id.signin_event_location);
            locationView.setText(event.getDescription());

            ImageView imageView = (ImageView) view.findViewById(R.id.signin_event_image);
            // Picasso shows R.drawable.icon if loading fails. If load throws
            // IllegalArgumentException, the error is logged and the image is cleared instead.
            try {
                Picasso.with(getApplicationContext()).load(event.getIcon())
                        .error(R.drawable.icon).fit().centerInside().into(imageView);
            } catch (IllegalArgumentException e) {
                DDLog.e("Image URL is null", e);
                imageView.setImageDrawable(null);
            }
            // The position passed on is the adapter position, header rows included. Both metrics
            // are sent before selectEvent starts the config download.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trackEventPicked(position, event);
                    trackEventPickerSuccessMetric();
                    selectEvent(event);
                }
            });
            return view;
        }
    }
}
