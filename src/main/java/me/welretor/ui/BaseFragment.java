/*
 * Gives the app's fragments shared helpers for three jobs: swapping the fragment in the root
 * container, driving the host activity's support action bar, and recording a view metric on every
 * resume. onResume reads an optional title from the arguments and pushes it to the host through
 * setFlockActionBarTitle. It then calls trackFragmentView, which asks the overridable
 * getViewTrackerConstant for an identifier. The action bar wrappers all go through
 * getFlockActionBar, and they log instead of failing when there is no action bar. Back presses
 * reach onBackButtonPressed from the caller, and on a top-level drawer screen it swaps in the
 * start fragment.
 */
package me.welretor.ui;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.SpinnerAdapter;

import me.welretor.ActivityLifeCycleHandler;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.util.DDLog;

/**
 * A BaseFragment that is part of an Activity that extends {@link BaseFragmentActivity}.
 */
public class BaseFragment extends Fragment {

	/**
	 * Tag given to whatever fragment nextFragment places in the root container, and also the name
	 * of its back stack entry.
	 */
	public static final String MAIN_FRAGMENT_TAG = "main";
	/**
	 * Argument key read in onResume; a non-null string stored under it becomes the action bar
	 * title.
	 */
	public static final String TITLE_KEY = "TITLE";
	public static final String ACTIVITY_ID = "activity_id";
	public static final String ARGS = "ARGS";
	public static final String ARGS_2 = "ARGS2";

	/**
	 * Identifier used to track views of this fragment.
	 * 
	 * @return Null if no view tracking for this fragment.
	 */
	public String getViewTrackerConstant() {
		// Returning null makes trackFragmentView skip the view metric; subclasses override this to
		// be tracked.
		return null;
	}

	/**
	 * Replaces the current fragment with the next one.
	 * 
	 * @param fragment
	 *            New fragment to be displayed.
	 * @param addToBack
	 *            If true the transaction is added to the backstack.
	 */
	public void nextFragment(Fragment fragment, boolean addToBack) {
		// Needs an attached activity, because getActivity is used here without a null check.
		FragmentManager fragManager = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();
		transaction.replace(R.id.root_container, fragment, MAIN_FRAGMENT_TAG);
		if (addToBack) {
			// Without this entry, Back cannot restore the replaced fragment, since replace removes
			// it from the container.
			transaction.addToBackStack(MAIN_FRAGMENT_TAG);
		}
		// commit only schedules the transaction, so the new fragment is not yet in place when this
		// method returns.
		transaction.commit();
	}

	/**
	 * Handles a back button press.
	 * 
	 * @return true if fragment handles it else false
	 */
	public boolean onBackButtonPressed(int keyCode) {
		boolean isHandled = false;
		// All four conditions must hold: the host is a drawer activity, this fragment's manager
		// has no back stack entries, exactly one activity is running, and no fragment tagged
		// "StartApp" exists yet. For example, a press made after the start fragment is shown finds
		// that tag and returns false, which leaves Back to the caller. keyCode is not consulted.
		if (getActivity() != null && getActivity() instanceof BaseNavigationDrawerFragmentActivity
				&& getFragmentManager().getBackStackEntryCount() == 0
				// only this activity is running
				&& ActivityLifeCycleHandler.getNumberOfRunningActivities() == 1
				// StartUFragment is not shown yet.
				&& getFragmentManager().findFragmentByTag("StartApp") == null) {

			// Top-level fragment. StartuApp should be displayed when back is pressed.
			addStartUFragmentToBackStack();
			isHandled = true;
		}
		return isHandled;
	}

	/**
	 * Call this method from your child fragment class which is inside an activity which implements
	 * {@link me.welretor.ui.ActionBarModeChangeListner}
	 */
	public void informActionBarModeChange(int actionBarMode) {
		// The listener is told of the change only when an action bar exists; without one the mode
		// change is dropped.
		ActionBar actionBar = getFlockActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(actionBarMode);
			if (getActivity() != null && (getActivity() instanceof ActionBarModeChangeListner)) {
				((ActionBarModeChangeListner) getActivity()).onActionBarModeChange(actionBarMode);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		String title = null;
		if (getArguments() != null) {
			title = getArguments().getString(TITLE_KEY);
		}
		if (title != null) {
			// Goes through the host BaseFragmentActivity rather than the ActionBar directly, so a
			// host of another type gets no title from the arguments.
			setFlockActionBarTitle(title);
		}
		// Runs on every resume, so each return to this fragment records another view.
		trackFragmentView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void trackFragmentView() {
		String viewConstant = getViewTrackerConstant();
		if (viewConstant != null) {
			MetricBuilder.create().setMetricType("view").setIdentifier(viewConstant).track();
		}
	}

	/**
	 * Returns the activity's support ActionBar, or null if there is none.
	 */
	protected ActionBar getFlockActionBar() {
		// Casts the host to AppCompatActivity without a type check, so any attached host must be
		// one.
		if (getActivity() != null && (((AppCompatActivity) getActivity()).getSupportActionBar() != null)) {
			return ((AppCompatActivity) getActivity()).getSupportActionBar();
		} else {
			return null;
		}

	}

	/**
	 * Like the wrappers below, this applies the call only when an action bar exists; otherwise it
	 * logs an error and does nothing.
	 */
	public void setActionBarListNavigationCallbacks(SpinnerAdapter adapter, ActionBar.OnNavigationListener callback) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setListNavigationCallbacks(adapter, callback);
		} else {
			DDLog.e("setListNavigationCallbacks: ActionBar is null");
		}
	}

	public void setActionBarDisplayShowTitleEnabled(boolean showTitle) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setDisplayShowTitleEnabled(showTitle);
		} else {
			DDLog.e("setDisplayShowTitleEnabled: ActionBar is null");
		}
	}

	public void setActionBarTitle(CharSequence title) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setTitle(title);
		} else {
			DDLog.e("setTitle: ActionBar is null");
		}
	}

	public void setActionBarTitle(@StringRes int resId) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setTitle(resId);
		} else {
			DDLog.e("setTitle: ActionBar is null");
		}
	}

	/**
	 * Returns null when there is no action bar, as getActionBarThemedContext does;
	 * isActionBarShowing returns false in that case.
	 */
	public CharSequence getFlockActionBarTitle() {
		CharSequence title = null;
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			title = ab.getTitle();
		} else {
			DDLog.e("getTitle: ActionBar is null");
		}
		return title;
	}

	public void setActionBarSubtitle(CharSequence subTitle) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setSubtitle(subTitle);
		} else {
			DDLog.e("setSubtitle: ActionBar is null");
		}
	}

	public void setActionBarSubtitle(int resId) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setSubtitle(resId);
		} else {
			DDLog.e("setSubtitle: ActionBar is null");
		}
	}

	public boolean isActionBarShowing() {
		ActionBar ab = getFlockActionBar();

		boolean isShowing = false;
		if (ab != null) {
			isShowing = ab.isShowing();
		} else {
			DDLog.e("isShowing: ActionBar is null");
		}
		return isShowing;
	}

	public void showActionBar() {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.show();
		} else {
			DDLog.e("show: ActionBar is null");
		}
	}

	public void hideActionBar() {

		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.hide();
		} else {
			DDLog.e("hide: ActionBar is null");
		}
	}

	public void setActionBarNavigationMode(int mode) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setNavigationMode(mode);
		} else {
			DDLog.e("setNavigationMode: ActionBar is null");
		}
	}

	public void setActionBarHomeButtonEnabled(boolean isEnabled) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(isEnabled);
		} else {
			DDLog.e("setHomeButtonEnabled: ActionBar is null");
		}
	}

	public void setActionBarSelectedNavigationItem(int position) {
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			ab.setSelectedNavigationItem(position);
		} else {
			DDLog.e("setSelectedNavigationItem: ActionBar is null");
		}
	}

	public Context getActionBarThemedContext() {
		Context context = null;
		ActionBar ab = getFlockActionBar();
		if (ab != null) {
			context = ab.getThemedContext();
		} else {
			DDLog.e("getThemedContext: ActionBar is null");
		}
		return context;
	}

	/**
	 * Sets the flock actionbar title.
	 * 
	 * @param title
	 *            the title to show
	 */
	protected void setFlockActionBarTitle(String title) {

		// Does nothing when detached or when the host is not a BaseFragmentActivity.
		if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).setFlockActionBarTitle(title);
		}

	}

	/**
	 * Sets the flock actionbar title.
	 * 
	 * @param titleFromResource
	 *            string resource of the title
	 */
	protected void setFlockActionBarTitle(int titleFromResource) {

		// The last call casts without a check, so the host must be a BaseFragmentActivity; a
		// drawer activity receives the title through both calls.
		if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
			((BaseNavigationDrawerFragmentActivity) getActivity()).setFlockActionBarTitle(titleFromResource);
		}
		((BaseFragmentActivity) getActivity()).setFlockActionBarTitle(titleFromResource);
	}

	/**
	 * sets the subtitle in actionbar
	 * 
	 * @param title
	 *            the subtitle to show
	 */
	protected void setFlockActionBarSubTitle(String title) {
		if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).setFlockActionBarSubTitle(title);
		}
	}

	/** show flock actionbar if hidden. **/
	public void showFlockActionBar() {
		if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).showFlockActionBar();
		}
	}

	private void addStartUFragmentToBackStack() {

		Fragment startUFragment = Utils.getStartUpFragment(getActivity());
		// Not added to the back stack, so Back cannot bring back the fragment being replaced; the
		// "StartApp" tag is what onBackButtonPressed looks for on later presses.
		getFragmentManager().beginTransaction()
				// Replace whatever is in the root container with the start fragment, fading between them
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
						android.R.anim.fade_out).replace(R.id.root_container, startUFragment, "StartApp")
				.commit();
		// Clears the drawer's selection once the start fragment takes over the screen.
		if (getActivity() instanceof BaseNavigationDrawerFragmentActivity) {
			((BaseNavigationDrawerFragmentActivity) getActivity()).clearSelection();
		}
	}

}
