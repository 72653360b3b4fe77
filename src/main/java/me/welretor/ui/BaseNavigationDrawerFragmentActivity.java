/*
 * Builds the drawer once the base class has set the content, then fills R.id.root_container only
 * on a fresh start, because after a restore the FragmentManager brings the pane's fragments back
 * on its own. Later screens, whether a menu entry, the notification bell or global search, replace
 * whatever sits in the container, and getMainFragment finds it by container id whatever its tag.
 * The drawer fields stay null when the layout lacks the drawer views, so each helper checks them
 * before use. The notification count is a round trip: onResume asks NotificationsManager and the
 * answer arrives in onEventMainThread.
 */
package me.welretor.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.events.NotificationCountUpdateEvent;
import me.welretor.image.Utils;
import me.welretor.notifications.NotificationFragment;
import me.welretor.notifications.NotificationsManager;
import me.welretor.ui.dialog.GuestModeLogoutAlertDialog;
import me.welretor.ui.itemlists.GlobalSearchFragment;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;
import me.welretor.views.microappnavigation.MicroappsNavigationListView;
import me.welretor.views.microappnavigation.ProfileHeaderView;

/**
 * The event's main screen: a navigation drawer with the user's profile header and the event's
 * menu, and a content pane in R.id.root_container. Opened as is, it shows the event's start page;
 * subclasses put their own screen in the pane through onCreatePane, which gets the intent's
 * extras as its arguments. A menu entry's config map (see MicroappNavigationClickHandler) opens
 * its fragment in the pane or starts its activity.
 */
public class BaseNavigationDrawerFragmentActivity extends BaseFragmentActivity
        implements MicroappNavigationClickHandler.MicroAppSelectedCallback, ActionBarModeChangeListner {

    /**
     * Tag of the start page put in the pane by showStartUpFragment; other pane screens use
     * BaseFragment.MAIN_FRAGMENT_TAG.
     */
    public static final String START_APP_TAG = "StartApp";

    private DrawerLayout mDrawerLayout;
    /**
     * Only created when both the drawer layout and the menu list are found, so every toggle call
     * below is guarded against null.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private MicroappsNavigationListView mNavigationListView;
    /**
     * May be found even when the drawer is missing, but its click listeners are set only when
     * setupNavigationDrawer gets past its early return.
     */
    private ProfileHeaderView mProfileHeaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a signed-in user the base class logs out and sets no content.
        if (findViewById(R.id.root_container) == null) {
            return;
        }
        setupNavigationDrawer();

        // Skipped after a restore: the restored pane is already in the container, and adding again
        // would stack a second fragment there.
        if (savedInstanceState == null) {
            Fragment pane = onCreatePane();
            if (pane != null) {
                // The intent's extras come first and the pane's own arguments are put over them,
                // so on a clash the pane wins; e.g. an ARGS extra "42" and a pane ARGS of "7"
                // leave "7".
                Bundle arguments = intentToFragmentArguments(getIntent());
                if (pane.getArguments() != null) {
                    arguments.putAll(pane.getArguments());
                }
                pane.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.root_container, pane, BaseFragment.MAIN_FRAGMENT_TAG)
                        .commit();
            } else if (getClass() == BaseNavigationDrawerFragmentActivity.class) {
                showStartUpFragment();
            }
        }
    }

    /**
     * The screen that a subclass shows in the pane, or null when it fills the pane itself.
     */
    protected Fragment onCreatePane() {
        return null;
    }

    /**
     * Hook for subclasses to use another layout; it must still hold R.id.root_container, or
     * onCreate stops before the drawer is set up.
     */
    protected int getLayoutRes() {
        return R.layout.navigation_drawer_activity;
    }

    @Override
    protected int getLayoutToInflate() {
        return getLayoutRes();
    }

    private void showStartUpFragment() {
        // When no start page is returned the pane is left empty.
        Fragment startUpFragment = Utils.getStartUpFragment(this);
        if (startUpFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, startUpFragment, START_APP_TAG)
                    .commit();
        }
    }

    private void setupNavigationDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.parent_container);
        mNavigationListView = (MicroappsNavigationListView) findViewById(R.id.navigation_microapps_list);
        mProfileHeaderView = (ProfileHeaderView) findViewById(R.id.navigation_profile_header);
        // Without the drawer or the menu list there is no toggle, no up button setup and no header
        // listeners.
        if (mDrawerLayout == null || mNavigationListView == null) {
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toggle is also registered as a drawer listener so its icon follows the drawer as it
        // slides.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mNavigationListView.initializeSideNavigation(this);

        if (mProfileHeaderView != null) {
            mProfileHeaderView.setProfileContainerOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed first so it does not stay open over the new screen.
                    closeNavDrawer();
                    startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(
                            StateManager.getUserId(BaseNavigationDrawerFragmentActivity.this),
                            BaseNavigationDrawerFragmentActivity.this));
                }
            });
            mProfileHeaderView.setNotificationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeNavDrawer();
                    // The notification list is not a drawer entry, so any highlighted entry is
                    // cleared.
                    clearSelection();
                    Fragment fragment = NotificationFragment.getInstance(mProfileHeaderView.getmNumberOfNotifications());
                    // Replaced without a back stack entry, and allowed after the state is saved so
                    // a late tap does not throw.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.root_container, fragment, BaseFragment.MAIN_FRAGMENT_TAG)
                            .commitAllowingStateLoss();
                    setFlockActionBarTitle(R.string.notifications);
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Run after the activity's state is restored so the drawer icon matches whether the
            // drawer is open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked on every resume, so the count is fresh after coming back from another screen.
        if (mProfileHeaderView != null) {
            // The count comes back as a NotificationCountUpdateEvent.
            new NotificationsManager(this).getNotificationCount();
        }
    }

    /**
     * Called by EventBus on the main thread.
     */
    public void onEventMainThread(NotificationCountUpdateEvent event) {
        // An event can arrive on a screen whose layout has no header, so it is then dropped.
        if (mProfileHeaderView != null) {
            mProfileHeaderView.setNotificationAmount(event.getCount());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global_search_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_global_search);
        if (searchItem != null) {
            // The search icon hides while search itself is in the pane.
            searchItem.setVisible(!(getMainFragment() instanceof GlobalSearchFragment));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the tap first so the drawer icon opens the drawer instead of reaching
        // search or the base class.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_global_search) {
            showGlobalSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search across the event's sessions, exhibitors and people, in the pane.
     */
    private void showGlobalSearch() {
        clearSelection();
        // Unlike drawer entries, search goes on the back stack, so back returns to the screen it
        // covered.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, new GlobalSearchFragment(), BaseFragment.MAIN_FRAGMENT_TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
        setFlockActionBarTitle(R.string.menu_menu_search);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only then leaves the screen.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A tap on a menu entry of the drawer.
     */
    @Override
    public void onItemSelected(Map<String, Object> config, View v) {
        closeNavDrawer();
        // Drawer entries always land in the pane under the main tag.
        onItemSelected(config, BaseFragment.MAIN_FRAGMENT_TAG);
    }

    /**
     * Opens a menu entry's config map: its fragment replaces the pane under the given tag, or its
     * activity is started. Either gets "ARGS", "TITLE" and "icon" from the map. An entry that needs a
     * signed-in user asks a guest to sign in instead.
     */
    public void onItemSelected(Map<String, Object> config, String tag) {
        // A null config does nothing.
        if (config == null) {
            return;
        }
        // The flag counts only when stored as the string "true"; signed-in users and entries
        // without it go through.
        if ("true".equals(config.get(MicroappsNavigationListView.LOGIN_REQUIRED)) && StateManager.isGuestMode(this)) {
            new GuestModeLogoutAlertDialog(this).show();
            return;
        }

        // ARGS may be of any type and is passed on as its toString, e.g. an Integer 5 becomes "5".
        Object args = config.get(MicroappsNavigationListView.ARGS);
        String title = (String) config.get(MicroappsNavigationListView.TITLE);
        if (title != null) {
            title = Utils.getLocalizeString(this, title);
        }
        // An Intent is used only to carry the extras, so the fragment path and the activity path
        // get the same three values.
        Intent extras = new Intent();
        extras.putExtra(MicroappsNavigationListView.ARGS, args == null ? null : args.toString());
        extras.putExtra(MicroappsNavigationListView.TITLE, title);
        extras.putExtra(MicroappsNavigationListView.ERROR_ICON, (String) config.get(MicroappsNavigationListView.ERROR_ICON));

        // The map's values must be of these types, or the casts throw.
        Fragment fragment = (Fragment) config.get(MicroappsNavigationListView.FRAGMENT);
        Class<?> activityClass = (Class<?>) config.get(MicroappsNavigationListView.ACTIVITY_CLASS);
        // A fragment wins when both are given; with neither, the tap does nothing.
        if (fragment != null) {
            Bundle arguments = intentToFragmentArguments(extras);
            if (fragment.getArguments() != null) {
                // The entry's own arguments are put over the map's values, so they win on a clash.
                arguments.putAll(fragment.getArguments());
            }
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.root_container, fragment, tag)
                    .commitAllowingStateLoss();
            // Only the fragment path sets the bar title here; a started activity gets the title as
            // an extra.
            if (title != null) {
                setFlockActionBarTitle(title);
            }
        } else if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * Starts the intent's activity. An intent that only names an item's content uri opens that
     * item's details.
     */
    public void openActivityOrFragment(Intent intent) {
        Uri data = intent.getData();
        // An intent with no target class but with a uri opens item details for the uri's last
        // segment, e.g. a uri ending in /abc opens item "abc".
        if (intent.getComponent() == null && data != null) {
            startActivity(ItemDetailsFragmentActivity.createItemDetailsIntent(data.getLastPathSegment(), this));
        } else {
            startActivity(intent);
        }
    }

    /**
     * The screen shown in the pane.
     */
    public Fragment getMainFragment() {
        // Null when the container is empty.
        return getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    public void clearSelection() {
        // The adapter check keeps the call from running before the menu list is filled.
        if (mNavigationListView != null && mNavigationListView.getAdapter() != null) {
            mNavigationListView.clearSelection();
        }
    }

    public void lockNavDrawer() {
        if (mDrawerLayout != null) {
            // Locked closed, the drawer cannot be swiped open until unlockNavDrawer is called.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void unlockNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Shows the up arrow in place of the drawer icon, for sub-screens that go back on it.
     */
    public void disableSideNavIndicator() {
        if (mDrawerToggle != null) {
            // Turning the indicator off makes the toggle show the up arrow instead.
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    public void enableSideNavIndicator() {
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * In list navigation the drop-down takes the title's place.
     */
    @Override
    public void onActionBarModeChange(int actionBarMode) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is hidden only in list navigation mode and shown in every other mode.
            actionBar.setDisplayShowTitleEnabled(actionBarMode != ActionBar.NAVIGATION_MODE_LIST);
        }
    }

    private void closeNavDrawer() {
        if (mDrawerLayout != null) {
            // Safe to call when the drawer is already closed or absent.
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}
