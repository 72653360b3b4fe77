/*
 * Drives the details step of a meeting request: rows in RequestMeetingMainAdapter post
 * RequestMeetingEvent objects over EventBus, and onEvent writes the chosen values into the
 * MeetingRequestHandler that the hosting RequestMeetingActivity shares across its fragments. The
 * argument bundle read in onCreate sets one of two modes, and the mode decides how the adapter is
 * seeded in onViewCreated and what canProceed demands. Moving forward always checks the network
 * first and goes either to the next step or to RequestErrorFragment. A NetworkStateReceiver
 * registered in onCreate and released in onDestroy shows or hides the offline banner while the
 * fragment lives.
 */
package me.welretor.ui.requestmeeting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.channels.NetworkStateReceiver;
import me.welretor.ui.util.DividerItemDecoration;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class RequestMeetingMainFragment extends BaseFragment implements NetworkStateReceiver.NetworkChangeEventListener {

    /**
     * Package-private; assigned in onCreateView and used in onViewCreated, so it is null before
     * the view exists.
     */
    RecyclerView mRequestMeetingRecyclerView;

    private User mUser;
    /**
     * Set only when a real staff member is picked in event type 1 and cleared when the staff list
     * is reopened; in exhibitor mode canProceed needs it non-null, and goToNextFragment passes it
     * as the requestee.
     */
    private User mPreferredBoothStaff;

    private RequestMeetingMainAdapter mRequestMeetingMainAdapter;
    /**
     * Rebuilt from the ordinal stored under "CALLING_ACTIVITY"; stays null if getBundleArgs
     * finishes the activity early.
     */
    private RequestMeetingActivity.CALLING_ACTIVITY mCallingActivity;

    /**
     * Offline banner; null until onCreateView, which is why onReceive checks it.
     */
    private LinearLayout mContainer;
    private BroadcastReceiver mNetworkStateReceiver;

    private List<User> mBoothStaffList;

    /**
     * Owned by the activity, not this fragment, so values set here are seen by the later fragments
     * of the flow.
     */
    private MeetingRequestHandler mMeetingRequestHandler;

    private String mTargetedOfferId;
    private String mExhibitorItemId;
    private String mExhibitorBoothIdentifier;
    private String mExhibitorName;
    /**
     * Upper bound on the combined exhibitor name and booth text built by getBoothLocation.
     */
    public static final int MAX_CHAR_LOCATION = 50;

    public static final String ARG_TARGETED_OFFER_ID = "targetedOfferID";
    public static final String ARG_EXHIBITOR_ITEM_ID = "exhibitorItemID";
    public static final String ARG_EXHIBITOR_BOOTH_IDENTIFIER = "boothIdentifier";
    public static final String ARG_EXHIBITOR_BOOTH_STAFF_LIST = "boothStaffList";
    public static final String ARG_EXHIBITOR_NAME = "exhibitorName";

    /**
     * User-profile entry point: only the user and the mode ordinal are stored, so every exhibitor
     * argument reads back as null.
     */
    public static RequestMeetingMainFragment createInstance(User user, RequestMeetingActivity.CALLING_ACTIVITY callingActivity) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("User", user);
        arguments.putInt("CALLING_ACTIVITY", callingActivity.ordinal());

        RequestMeetingMainFragment requestMeetingMainFragment = new RequestMeetingMainFragment();
        requestMeetingMainFragment.setArguments(arguments);
        return requestMeetingMainFragment;
    }

    /**
     * Exhibitor entry point: no "User" key is stored, so getBundleArgs needs a non-empty
     * exhibitorItemID to accept it; the list is read back as an ArrayList, so callers must pass
     * one.
     */
    public static RequestMeetingMainFragment createInstance(String referralID, String exhibitorItemID, String boothIdentifier,
                                                            List<User> boothStaffList, String exhibitorName, RequestMeetingActivity.CALLING_ACTIVITY callingActivity) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TARGETED_OFFER_ID, referralID);
        arguments.putString(ARG_EXHIBITOR_ITEM_ID, exhibitorItemID);
        arguments.putString(ARG_EXHIBITOR_BOOTH_IDENTIFIER, boothIdentifier);
        arguments.putSerializable(ARG_EXHIBITOR_BOOTH_STAFF_LIST, (Serializable) boothStaffList);
        arguments.putString(ARG_EXHIBITOR_NAME, exhibitorName);
        arguments.putInt("CALLING_ACTIVITY", callingActivity.ordinal());

        RequestMeetingMainFragment requestMeetingMainFragment = new RequestMeetingMainFragment();
        requestMeetingMainFragment.setArguments(arguments);
        return requestMeetingMainFragment;
    }

    public RequestMeetingMainAdapter getRequestMeetingMainAdapter() {
        return mRequestMeetingMainAdapter;
    }

    /**
     * Any String posted on the bus triggers a menu rebuild, which makes onPrepareOptionsMenu call
     * canProceed again and refresh the Next button.
     */
    public void onEvent(String text) {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Event types are plain ints: 0 duration chosen, 1 staff chosen, 2 time slot chosen, 3 open
     * duration picker, 4 open staff list; any other value is ignored.
     */
    public void onEvent(RequestMeetingEvent<RequestMeetingRow> event) {
        RequestMeetingRow rowData = event.getData();
        switch (event.getEventType()) {

            case 0: { // meeting length selected
                int minutes = (int) rowData.getData();


                // A value of 60 becomes "1" with the hour word; anything else, such as 30, stays
                // in minutes with the minute word.
                mRequestMeetingMainAdapter.setMeetingText(getString(R.string.time_meeting,
                        (minutes == 60 ? 1 : minutes),
                        (minutes == 60 ? getString(R.string.hour) : getString(R.string.minute))));

                // Availability is asked for right away only when a user is known; in exhibitor
                // mode it waits until a staff member is chosen in type 1.
                if (mUser != null) {
                    mMeetingRequestHandler.getMeetingAvailability(mUser, minutes);
                }
                mMeetingRequestHandler.setMinutes(minutes);
                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            }
            case 1: { // booth staff selected

                User requestee = (User) rowData.getData();
                // A null payload comes from the placeholder row, so the labels go back to their
                // prompts and the requestee is cleared.
                if (requestee == null) { // Means "Choose booth Staff was clicked..."
                    mRequestMeetingMainAdapter.setUserName(getString(R.string.choose_booth_staff));
                    mRequestMeetingMainAdapter.setTitle(getString(R.string.pick_staff_member));
                    mMeetingRequestHandler.setMeetingRequestee(null);

                } else {
                    mRequestMeetingMainAdapter.setUserName(requestee.getFirstName() + " " + requestee.getLastName());
                    mRequestMeetingMainAdapter.setTitle(requestee.getTitle());
                    mMeetingRequestHandler.setMeetingRequestee(requestee);
                    mPreferredBoothStaff = requestee;

                    // Reuses the duration already stored in the request, so a duration picked
                    // before the staff member still applies to the availability lookup.
                    int minutes = mMeetingRequestHandler.getMeetingRequest().getMinutes();
                    mMeetingRequestHandler.getMeetingAvailability(requestee, minutes);
                }

                ((RequestMeetingActivity) getActivity()).onFragmentReturn();
                break;
            }
            case 2: { // meeting time selected

                Meeting meetingRequest = (Meeting) rowData.getData();
                mMeetingRequestHandler.setTime(meetingRequest.getTime());
                mMeetingRequestHandler.setDay(meetingRequest.getDay());
                mMeetingRequestHandler.setExhibitor(mRequestMeetingMainAdapter.isExhibitor());

                // The exhibitor item id is attached only when a booth staff member was chosen.
                if (mPreferredBoothStaff != null) {
                    mMeetingRequestHandler.setExhibitorItemId(mExhibitorItemId);
                }

                // An offer id that is null or empty is not copied into the request.
                if (StringUtils.isNotEmpty(mTargetedOfferId)) {
                    mMeetingRequestHandler.getMeetingRequest().setTargetedOfferID(mTargetedOfferId);
                }

                trackMeetingTimeMetric(meetingRequest);
                UIUtils.hideKeyboard(getActivity());

                /**
                 * Verify if there is  connection
                 */
                if (WelreTorApplication.getInstance().checkNetworkService()) {
                    // Online goes to the confirmation step; offline shows the syncing error and
                    // carries the request along so it is kept.
                    nextFragment(RequestMeetingConfirmationFragment.createInstance(mMeetingRequestHandler.getMeetingRequest(), false), true);
                } else {
                    nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                            getString(R.string.trouble_syncing_message),
                            mMeetingRequestHandler.getMeetingRequest(), 2), true);
                }
                break;
            }
            case 3: { // edit meeting duration
                trackMetrics("meetingDurationButton", "meetingDetails");
                UIUtils.hideKeyboard(getActivity());
                // The current requestee may still be null if no person has been chosen yet.
                nextFragment(RequestMeetingTimeSelectorFragment.createInstance(mMeetingRequestHandler.getMeetingRequest().getMeetingRequestee()), true);
                break;
            }
            case 4: { // open booth staff list
                // Cleared before the list check, so even when nothing opens, the Next button stays
                // disabled in exhibitor mode until someone is picked again.
                mPreferredBoothStaff = null;
                // Read again from the arguments rather than relying on the field set in
                // getBundleArgs.
                mBoothStaffList = (ArrayList<User>) getArguments().getSerializable(ARG_EXHIBITOR_BOOTH_STAFF_LIST);
                UIUtils.hideKeyboard(getActivity());
                if (mBoothStaffList != null && !mBoothStaffList.isEmpty()) {
                    trackMetricBoothStaffList();
                    RequestMeetingBoothStaffFragment boothStaffListFragment = RequestMeetingBoothStaffFragment.createInstance(mBoothStaffList);
                    nextFragment(boothStaffListFragment, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The guard keeps a second onCreate on the same instance from registering twice, which
        // greenrobot EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mNetworkStateReceiver = new NetworkStateReceiver(this);
        // Registered on the activity, so it must be unregistered through the activity in onDestroy
        // to avoid leaking the receiver.
        getActivity().registerReceiver(mNetworkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // The host must be a RequestMeetingActivity; the handler must be fetched before
        // getBundleArgs, which may end the activity.
        mMeetingRequestHandler = ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler();
        getBundleArgs();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((RequestMeetingActivity) getActivity()).trackViewMetrics("meetingDetails");
    }

    @Override
    public void onDestroy() {

        // Unregistering here mirrors onCreate, so events keep arriving while the fragment sits on
        // the back stack without a view.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);

        if (mNetworkStateReceiver != null) {
            getActivity().unregisterReceiver(mNetworkStateReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem next = menu.findItem(R.id.next);
        // Next is enabled only when the required fields for the current mode are filled.
        if (next != null)
            next.setEnabled(canProceed());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from the activity or earlier fragments are removed so that only the next menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            // Up abandons the whole flow, and the caller receives RESULT_CANCELED.
            case android.R.id.home: {
                trackMetrics("meetingBackButton", "meetingDetails");
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            }
            case R.id.next: {
                // Checked again because the button state is refreshed only when the menu is
                // invalidated.
                if (canProceed()) {
                    UIUtils.hideKeyboard(getActivity());
                    trackMetrics("meetingNextButton", "meetingDetails");
                    // Location and reason are copied from the adapter into the handler only at
                    // this point, just before leaving.
                    mMeetingRequestHandler.setMeetingLocation(mRequestMeetingMainAdapter.getLocation());
                    mMeetingRequestHandler.setMeetingReason(mRequestMeetingMainAdapter.getDescription());
                    goToNextFragment();
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnection();
    }

    @Override
    public void onReceive(boolean isConnected) {
        // Broadcasts can arrive before the view is created, and the banner is updated only when it
        // exists.
        if (mContainer != null) {
            if (!isConnected) {
                mContainer.setVisibility(View.VISIBLE);
            } else {
                mContainer.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.recycler_layout, container, false);
        mRequestMeetingRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        mContainer = (LinearLayout) view.findViewById(R.id.no_connection_parent_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.details);
        mRequestMeetingRecyclerView.setLayoutManager(new LinearLayoutManager(mRequestMeetingRecyclerView.getContext()));

        // The adapter outlives view recreation on the back stack, so seeding happens once and
        // entered text survives returning to this screen.
        if (mRequestMeetingMainAdapter == null) {
            mRequestMeetingMainAdapter = new RequestMeetingMainAdapter();
            switch (mCallingActivity) {
                case EXHIBITOR_PROFILE: {
                    // Without an exhibitor item id the adapter stays in non-exhibitor mode and
                    // gets no prefilled location.
                    if (StringUtils.isNotEmpty(mExhibitorItemId)) {
                        mRequestMeetingMainAdapter.setExhibitor(true);
                        mRequestMeetingMainAdapter.setLocation(getBoothLocation());
                    }
                    break;
                }
                case USER_PROFILE: {
                    // Relies on mUser, which only the user-profile createInstance supplies.
                    mRequestMeetingMainAdapter.setUserName(mUser.getName());
                    mRequestMeetingMainAdapter.setTitle(mUser.getTitle());
                    break;
                }
            }
            mRequestMeetingMainAdapter.setUser(mUser);
        }
        // A new RecyclerView is inflated each time, so adding the decoration here does not stack
        // dividers.
        mRequestMeetingRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, true));
        mRequestMeetingRecyclerView.setAdapter(mRequestMeetingMainAdapter);
    }

    /**
     * Fills the fields from the arguments, finishes the activity when neither a user nor an
     * exhibitor item id is present, and otherwise demands the mode ordinal.
     */
    private void getBundleArgs() {
        Bundle bundle = getArguments();
        mUser = (User) bundle.getSerializable("User");
        mTargetedOfferId = bundle.getString(ARG_TARGETED_OFFER_ID);
        mExhibitorItemId = bundle.getString(ARG_EXHIBITOR_ITEM_ID);
        mExhibitorBoothIdentifier = bundle.getString(ARG_EXHIBITOR_BOOTH_IDENTIFIER);
        mBoothStaffList = (ArrayList<User>) bundle.getSerializable(ARG_EXHIBITOR_BOOTH_STAFF_LIST);
        mExhibitorName = bundle.getString(ARG_EXHIBITOR_NAME);

        if (mUser == null && StringUtils.isEmpty(mExhibitorItemId)) {
            Toast.makeText(getContext(), getString(R.string.user_missing_error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            // Ordinals start at 0, so the -1 default can only mean the key was never set.
            int callingActivityInt = bundle.getInt("CALLING_ACTIVITY", -1);
            if (callingActivityInt == -1) {
                throw new IllegalArgumentException("Calling Activity not supplied");
            }
            mCallingActivity = RequestMeetingActivity.CALLING_ACTIVITY.getActivity(callingActivityInt);
        }
    }

    /**
     * Offline shows the syncing error; online opens the time step for the chosen booth staff
     * member in exhibitor mode, or for mUser otherwise.
     */
    private void goToNextFragment() {
        /**
         * Verify if there is  connection
         */
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title),
                    getString(R.string.trouble_syncing_message), mMeetingRequestHandler.getMeetingRequest(), 2), true);
        } else {
            if (mRequestMeetingMainAdapter.isExhibitor()) {
                nextFragment(RequestMeetingTimeFragment.createInstance(mPreferredBoothStaff), true);
            } else {
                nextFragment(RequestMeetingTimeFragment.createInstance(mUser), true);
            }
        }
    }

    /**
     * Joins the calendar day from getDay with the hour and minute from getTime, so a day at
     * midnight plus a 14:30 time gives that day at 14:30:00; milliseconds are left as they were on
     * the day value.
     */
    private void trackMeetingTimeMetric(Meeting meetingRequest) {
        Calendar rawTime = Calendar.getInstance();
        rawTime.setTime(meetingRequest.getTime());

        Calendar fullDate = Calendar.getInstance();
        fullDate.setTime(meetingRequest.getDay());
        fullDate.set(Calendar.HOUR_OF_DAY, rawTime.get(Calendar.HOUR_OF_DAY));
        fullDate.set(Calendar.MINUTE, rawTime.get(Calendar.MINUTE));
        fullDate.set(Calendar.SECOND, 0);

        MetricBuilder.create("action", "meetingTimeButton")
                .addMetadata("View", "meetingTimes")
                .addMetadata("DateTime", fullDate.getTimeInMillis())
                .track();
    }

    private void trackMetrics(String action, String eventName) {
        MetricBuilder.create("action", action).addMetadata("View", eventName).track();
    }

    /**
     * Exhibitor mode needs location, description and a chosen staff member; user-profile mode
     * needs only location and description; any other mode, or a missing adapter, gives false.
     */
    private boolean canProceed() {

        boolean result = false;
        if (mCallingActivity.equals(RequestMeetingActivity.CALLING_ACTIVITY.EXHIBITOR_PROFILE)) {
            result = (mRequestMeetingMainAdapter != null && !StringUtils.isEmpty(mRequestMeetingMainAdapter.getLocation())
                    && !StringUtils.isEmpty(mRequestMeetingMainAdapter.getDescription())) && (mPreferredBoothStaff != null);
        } else if (mCallingActivity.equals(RequestMeetingActivity.CALLING_ACTIVITY.USER_PROFILE)) {
            result = mRequestMeetingMainAdapter != null && !StringUtils.isEmpty(mRequestMeetingMainAdapter.getLocation())
                    && !StringUtils.isEmpty(mRequestMeetingMainAdapter.getDescription());
        }
        return result;
    }

    private void checkConnection() {
        // Called from onResume, after onCreateView has set mContainer, so the banner reflects the
        // state on returning to the screen.
        if (!WelreTorApplication.getInstance().checkNetworkService()) {
            mContainer.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.GONE);
        }
    }

    /**
     * An empty identifier gives just the booth word; an identifier that already contains that word
     * is used as is; otherwise it is formatted through booth_x. With a 45-character exhibitor name
     * and an 8-character booth text, the joined 54 characters exceed 50, so only the booth text is
     * returned.
     */
    private String getBoothLocation() {
        String boothId = StringUtils.isEmpty(mExhibitorBoothIdentifier)
                ? getContext().getString(R.string.booth)
                : (mExhibitorBoothIdentifier.contains(getContext().getString(R.string.booth))
                ? mExhibitorBoothIdentifier : getContext().getString(R.string.booth_x, mExhibitorBoothIdentifier));

        String result = StringUtils.isNotEmpty(mExhibitorName) ?
                (mExhibitorName + " " + boothId) : boothId;

        // Fall back to the booth alone when the full location is too long
        return (result.length() <= MAX_CHAR_LOCATION) ? result : boothId;
    }

    /**
     * Uses the builder setters instead of create(type, id) and sends no View metadata.
     */
    private void trackMetricBoothStaffList() {

        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("meetingBoothStaffButton")
                .track();
    }
}
