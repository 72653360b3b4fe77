/*
 * Shows a checkable list of user groups from the local groups table and lets the user pick up to
 * MAX_CHECKED_ITEMS of them, then sends the picks to the server. Checked rows are held in
 * mCheckedGroups, keyed by list position with the header left out. Taps in onItemSelection fill
 * that map, and so does row binding, which pre-checks groups already saved in StateManager. Every
 * tap and every bind ends in setItemSelectedState, which syncs the row's check box with the map
 * and shows the continue button only once the limit is reached. Pressing continue posts the chosen
 * group ids. The result stores the returned groups locally, then either finishes the activity with
 * RESULT_OK (onboarding) or replaces this fragment with mContinueToFragment.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.GroupTable;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.ui.itemlists.AbstractListView;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.ColoredButton;

public class PeopleMatchingFragment extends AbstractListView implements UtilCursor.IGroupsQuery {
    private final static String IS_ONBOARDING = "isOnboarding";
    private static final String CHECKED_GROUPS_KEY = "checkedGroups";
    /**
     * Read from a resource once, when the class loads, so the application instance must already
     * exist by then. The value caps how many groups can be checked and is also the count at which
     * the continue button appears.
     */
    private final static int MAX_CHECKED_ITEMS = WelreTorApplication.getInstance().getResources().getInteger(R.integer.number_of_tags_for_people_matching);

    private static final int USER_GROUPS_LOADER_ID = 204;

    private Context mContext;

    /**
     * Fragment shown after a successful save outside onboarding. It defaults to a users list and
     * can be swapped through setContinueToFragment before the button is pressed.
     */
    private Fragment mContinueToFragment = new CUsersListFragment();

    private ColoredButton mContinueButton;
    /**
     * Keys are adapter positions with the header row removed, not group ids, so the map is only
     * meaningful against the same cursor order. It is written to the saved state in
     * onSaveInstanceState and read back in onCreate.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, UserGroup> mCheckedGroups = new HashMap<Integer, UserGroup>();

    /**
     * Group ids already stored for the user. getViewImpl removes each one as its row gets
     * pre-checked, so no id is checked twice.
     */
    private List<Integer> persistedUserGroupIds = new ArrayList<Integer>();
    private boolean doOnceFlag = true;
    private int count = 0;

    /**
     * The onboarding flag is read in createUserGroup's result callback to choose between finishing
     * the activity and replacing this fragment.
     */
    public static PeopleMatchingFragment createFragment(boolean isOnboarding) {
        Bundle args = new Bundle();
        args.putBoolean(IS_ONBOARDING, isOnboarding);

		PeopleMatchingFragment fragment = new PeopleMatchingFragment();
        fragment.setArguments(args);

        return fragment;
	}

    public void setContinueToFragment(Fragment continueToFragment) {
        this.mContinueToFragment = continueToFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        mContinueButton = (ColoredButton) view.findViewById(R.id.people_matching_continue_button);

        mContinueButton.setData(getResources().getString(R.string.continue_text), UIUtils.getPrimaryColor(mContext), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the request from whatever is in the map at click time. Ids are held as
                // strings on UserGroup and parsed to integers here.
                final List<UserGroup> checkedGroups = new ArrayList<UserGroup>(mCheckedGroups.values());
                List<Integer> groupIds = new ArrayList<Integer>();
                for (UserGroup group : checkedGroups) {
                    groupIds.add(Integer.parseInt(group.getId()));
                }

                createUserGroup(groupIds);
            }
        });

        return view;
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.people_matching_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The hosting activity, used later for the button colour, the progress dialog and the
        // button animations.
        mContext = getActivity();

        // Restoring the map keeps the user's checks across recreation. The cast relies on
        // onSaveInstanceState having stored a HashMap under this key.
        if (savedInstanceState != null && savedInstanceState.containsKey(CHECKED_GROUPS_KEY)) {
            mCheckedGroups = (HashMap<Integer, UserGroup>) savedInstanceState.get(CHECKED_GROUPS_KEY);
        }

        // Only the saved ids are loaded here; they turn into checks later, as their rows are
        // bound.
        if (StateManager.hasUserSelectedGroup(getActivity())){
            persistedUserGroupIds.addAll(StateManager.getUserSelectedGroups(mContext));
        }

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFlockActionBarTitle(R.string.Networking);
        ListView listView = (ListView) getAbsListView();
        listView.setCacheColorHint(0x00000000);
        // Multiple-choice mode lets several rows be selected, while the visible check box state
        // comes from mCheckedGroups.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void addHeader(ListView listView) {
        ViewGroup headerLayout = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.people_matching_listview_header, null);
        TextView header = (TextView) headerLayout.findViewById(R.id.people_matching_header_text);
        // The limit is passed as a format argument, and the resulting text is parsed as HTML. For
        // example, with a limit of 2 the header asks for 2 tags.
        String headerText = String.format(getString(R.string.choose_2_tags), MAX_CHECKED_ITEMS);
        header.setText(Html.fromHtml(headerText));
        // The header is added as not selectable, but it still takes adapter position 0, which is
        // why onItemSelection subtracts one from the tapped position.
        listView.addHeaderView(headerLayout, null, false);
    }

    @Override
    protected boolean isSearch() {
        return false;
    }

    @Override
    protected void getIntentArgs() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void goSearch() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putSerializable(CHECKED_GROUPS_KEY, mCheckedGroups);
    }

    @Override
    protected void onItemSelection(AbsListView l, View v, int position, long id) {
        int actualPosition = position - 1; // accounts for header
        // The adapter item is the cursor positioned at the tapped row, and a UserGroup is built
        // from that row.
        final Cursor cursor = (Cursor) getAbstractAdapter().getItem(actualPosition);
        final UserGroup userGroup = new UserGroup(cursor);

        // ToggledTo starts as "on" and is overwritten with "off" when the tap unchecks a row.
        // Count subtracts one so the header is not counted.
        MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action")
                .setIdentifier("selectGroup")
                .addMetadata("View", "userGroups")
                .addMetadata("Index", actualPosition)
                .addMetadata("Count", getAbstractAdapter().getCount() - 1)
                .addMetadata("GroupId", userGroup.getId())
                .addMetadata("ToggledTo", "on");

        // A tap on a checked row always unchecks it. A tap on an unchecked row checks it only
        // while fewer than the limit are checked. With a limit of 2 and two rows already checked,
        // a third tap leaves the map unchanged but still refreshes the row and the button.
        if(mCheckedGroups.containsKey(actualPosition)){
            mCheckedGroups.remove(actualPosition);
            metricBuilder.addMetadata("ToggledTo", "off");
        }else {
            // Only check if not max since they can still select within max
            if (mCheckedGroups.size() < MAX_CHECKED_ITEMS) {
                userGroup.setChecked(true);
                mCheckedGroups.put(actualPosition, userGroup);
            }
        }

        metricBuilder.track();

        setItemSelectedState(v, actualPosition);
    }

    @Override
    protected int getLoaderIdentifier() {
        return USER_GROUPS_LOADER_ID;
    }

    @Override
    protected void triggerDataSync() {

    }

    @Override
    protected CursorLoader createCursorLoader(int i, Bundle bundle) {
        // Sorting puts group_id 0 first, then group_id 1, then every other group, each band
        // ordered by group_name. For example, rows with ids 5, 1 and 0 load as 0, 1, 5.
        final CursorLoader attendeesLoader = new CursorLoader(getActivity(),
                GroupTable.NOT_HARDCODED_URI, PROJECTION, null, null,
                "case when group_id = 1  then 1  when group_id = 0 then 0  else 2 end , group_name");

        return attendeesLoader;
    }

    @Override
    protected int getGroupColumn() {
        return 0;
    }

    @Override
    protected int getHeaderLayout() {
        return 0;
    }

    @Override
    protected View newViewImpl(Context context, Cursor cursor, ViewGroup viewGroup) {
        return getActivity().getLayoutInflater().inflate(R.layout.people_matching_list_item, viewGroup, false);
    }

    @Override
    protected void getViewImpl(View view, Context context, Cursor cursor) {
        // Column 1 is read as the group id and column 2 as the tag text, so these indexes follow
        // the PROJECTION order.
        final int userGroupId = cursor.getInt(1);
        // Groups already saved for the user are pre-checked the first time their rows are bound;
        // each id is dropped once used, and the flag stops this once MAX_CHECKED_ITEMS groups
        // were added, so later rebinds don't re-check groups the user has since unchecked.
        if (persistedUserGroupIds.contains(userGroupId) && doOnceFlag){
            final UserGroup userGroup = new UserGroup(cursor);
            userGroup.setChecked(true);
            // Keyed by cursor position, which matches the header-less position onItemSelection
            // uses, so a pre-checked row can later be unchecked by a tap.
            mCheckedGroups.put(cursor.getPosition(), userGroup);
            persistedUserGroupIds.remove(Integer.valueOf(userGroupId));
            count++;
            if (count == MAX_CHECKED_ITEMS){
                doOnceFlag = false;
            }
        }

        // Runs on every bind, so a recycled row view takes on the checked state of the row it now
        // shows instead of keeping the old one.
        setItemSelectedState(view, cursor.getPosition());

        final String tag = cursor.getString(2);
        final TextView tagView = (TextView) view.findViewById(R.id.tag_people_matching_textView);
        tagView.setText(tag);

    }

    @Override
    public boolean isSectionEnabled() {
        return false;
    }

    @Override
    public String getViewTrackerConstant() {
        return "userGroups";
    }

    class ViewHolder {
        protected TextView tag;
        protected CheckBox checkBox;
    }

    private void createUserGroup(List<Integer> userGroups) {
        ServerApi.createUserGroup(userGroups, new NetworkRequestProgressDialogCallback<User>(mContext, R.string.people_matching, R.string.saving_your_interests) {
            @Override
            public void onResult(ApiResponse<User> response) {
                // A null user skips saving the selection locally, but the navigation below still
                // runs.
                final User user = response.getValue();
                if(user != null){
                    StateManager.setHasUserSelectedGroup(WelreTorApplication.getInstance(), true);
                    StateManager.keepUserSelectedGroups(WelreTorApplication.getInstance(), user.getUserGroups());
                }

                // The response can arrive after the fragment has been detached; isAdded guards the
                // getActivity and getArguments calls that follow.
                if (isAdded()) {
                    // if it's an onboarding fragment then we finish with result, otherwise continue to the next fragment
                    if (getArguments().getBoolean(IS_ONBOARDING)) {
                        getActivity().setResult(getActivity().RESULT_OK);
                        getActivity().finish();
                    } else {
                        // set up content fragment if none exists yet
                        if (mContinueToFragment == null) {
                            mContinueToFragment = new CUsersListFragment();
                        }
                        // The same fade pair is set for enter, exit and back-stack pop. The new
                        // fragment replaces whatever is in root_container under the tag "Main".
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                                .replace(R.id.root_container, mContinueToFragment, "Main").commit();
                    }
                }
            }

            @Override
            public void onError(ResponseException e) {

            }
        });
    }

    /**
     * The button shows when the checked count reaches the limit and hides below it. The visibility
     * checks make each slide animation run only on an actual change. For example, with a limit of
     * 2, going from one check to two slides the button in once, and later binds at two do nothing.
     */
    private void toggleDoneButtonState() {
        if (mCheckedGroups.size() >= MAX_CHECKED_ITEMS) {
            if (mContinueButton.getVisibility() != View.VISIBLE) {
                mContinueButton.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom_fast));
                mContinueButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mContinueButton.getVisibility() == View.VISIBLE) {
                mContinueButton.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom_fast));
                mContinueButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expects the header-less position, because that is how mCheckedGroups is keyed.
     */
    private void setItemSelectedState(final View view, int position){
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.people_matching_checkBox);
        if (mCheckedGroups.containsKey(position)) {
            checkBox.setChecked(true);

        } else {
            checkBox.setChecked(false);
        }
        toggleDoneButtonState();
    }
}
