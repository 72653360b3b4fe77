/*
 * Hosts the meetings screens in a single container, where the meeting list is committed under the
 * "main" tag and other meeting fragments take its place. The activity keeps one list instance so
 * child fragments can come back to it through onFragmentReturn. Up and back presses are routed by
 * the class of the fragment currently shown. When there is nothing to go back to, it finishes and
 * opens the activity feed. Analytics metrics are recorded for entering the section and for viewing
 * the list.
 */
package me.welretor.ui.meetings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.requestmeeting.RequestErrorFragment;

public class MeetingActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * Reused by onFragmentReturn, so it must be set by onCreate before any child fragment calls
     * back.
     */
    private MeetingListFragment meetingListFragment;

    /**
     * Child fragments call this to leave a meeting screen. It swaps the container back to the kept
     * list instance without popping the back stack, then restores the title and the side-nav
     * indicator that MeetingCancelFragment turns off in onResume.
     */
    public void onFragmentReturn() {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.root_container, meetingListFragment, "main")
                .commit();
        setFlockActionBarTitle(R.string.meetings_title);
        enableSideNavIndicator();
    }

    /**
     * Unlike onFragmentReturn, this builds a fresh list instance and records the list-view metric.
     */
    public void onMeetingListSyncErrorReturn() {
        replaceWithMeetingListFragment();
    }

    public void trackViewMetrics(String viewName) {
        MetricBuilder.create("view", viewName)
                .track();

    }
    /**
     * Lifecycle Methods
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change.
        trackMetricOnMicroAppTapAction();
        // On a restore the FragmentManager re-adds saved fragments itself, so adding here would
        // duplicate the list. Only the reference is recovered; a new instance is made if "main"
        // now holds another fragment.
        if (savedInstanceState == null) {
            addMeetingListFragment();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentByTag("main");
            meetingListFragment = f instanceof MeetingListFragment
                    ? (MeetingListFragment) f : MeetingListFragment.createInstance();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Looks up by container id, while onKeyDown looks up by the "main" tag.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.root_container);

        if (f == null) {
            result = super.onOptionsItemSelected(item);
        } else {
            String fragmentClassName = f.getClass().getSimpleName();

            // Matching is by simple class name, so subclasses of these fragments fall to the
            // default branch.
            if (fragmentClassName.equals(RequestErrorFragment.class.getSimpleName())) {
                RequestErrorFragment errorFragment = (RequestErrorFragment) f;
                if (errorFragment.getErrorType() == 3) {
                    result = super.onOptionsItemSelected(item);
                } else {
                    result = f.onOptionsItemSelected(item);
                }
            } else if (fragmentClassName.equals(MeetingDeclineFragment.class.getSimpleName())
                    || fragmentClassName.equals(MeetingDetailsFragment.class.getSimpleName())
                    || fragmentClassName.equals(MeetingCancelFragment.class.getSimpleName())) {
                // The fragment's own return value is ignored and the item always counts as
                // handled.
                f.onOptionsItemSelected(item);
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }


    /**
     * Every back key press is consumed (always returns true) and routed by which fragment holds the
     * "main" tag.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        FragmentManager fm = getSupportFragmentManager();

        Fragment f = fm.findFragmentByTag("main");
        if (f == null) {
            finishAndStartActivityFeedActivity();
            return true;
        }

        String fragmentClassName = f.getClass().getSimpleName();

        if (fragmentClassName.equals(MeetingDeclineFragment.class.getSimpleName())) {
            MeetingDeclineFragment fragment = (MeetingDeclineFragment) f;
            fragment.onBackPressed();
        } else if (fragmentClassName.equals(MeetingCancelFragment.class.getSimpleName())) {
            MeetingCancelFragment fragment = (MeetingCancelFragment) f;
            fragment.onBackPressed();
        } else if (fragmentClassName.equals(MeetingDetailsFragment.class.getSimpleName())) {
            // Back from details goes straight to the list and does not pop the back stack.
            onFragmentReturn();
        } else if (fragmentClassName.equals(RequestErrorFragment.class.getSimpleName())) {
            RequestErrorFragment fragment = (RequestErrorFragment) f;
            // Error type 3 leaves to the feed and type 4 returns to the list. Any other type pops
            // one entry, and the press is swallowed when the stack is empty.
            if (fragment.getErrorType() != 3) {
                if (fragment.getErrorType() == 4) {
                    onFragmentReturn();
                } else {
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    }
                }
            } else {
                finishAndStartActivityFeedActivity();
            }
        } else {
            finishAndStartActivityFeedActivity();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables the indicator that child fragments disable while they are resumed.
        enableSideNavIndicator();
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the start goes through the application context
     * rather than this activity. The no-animation flag and overridePendingTransition(0, 0)
     * together suppress both transitions.
     */
    private void finishAndStartActivityFeedActivity() {
        Intent i = ActivityFeedFragmentActivity.createIntent(getApplicationContext());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getApplicationContext().startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Used only when the container is empty (first creation); replaceWithMeetingListFragment
     * covers an occupied container.
     */
    protected void addMeetingListFragment() {
        trackMetricForMeetingListView();
        meetingListFragment = MeetingListFragment.createInstance();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(R.id.root_container, meetingListFragment, "main")
                .commit();
    }

    protected void replaceWithMeetingListFragment() {
        trackMetricForMeetingListView();
        meetingListFragment = MeetingListFragment.createInstance();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.root_container, meetingListFragment, "main")
                .commit();
    }

    private void trackMetricForMeetingListView() {
        MetricBuilder.create("view", "meetingViewAll")
                .track();
    }

    private void trackMetricOnMicroAppTapAction() {
        MetricBuilder.create("action", "meetingAppSection")
                .track();
    }
}
