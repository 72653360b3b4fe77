/*
 * Sets up the layout, toolbar color, a finish-on-broadcast receiver and EventBus registration, and
 * reports foreground and background changes to the metrics session. onCreate either logs out at
 * once, for a navigation-drawer activity without a signed-in user, or does all of that setup. The
 * menu stored in onCreateOptionsMenu is later used to swap the refresh item's view. The back key
 * is offered to the root fragment before default handling. Static helpers convert between an
 * Intent and a fragment argument Bundle.
 */
package me.welretor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.events.PurgeAllDataEvent;
import me.welretor.image.Utils;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.BaseListFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.NoNetworkConnectionFragment;
import me.welretor.ui.TTUrlFragmentActivity;
import me.welretor.ui.util.UIUtils;

public class BaseFragmentActivity extends AppCompatActivity {
    public static final String SUICIDE_ACTION = "me.welretor.suicide";
	protected Menu mOptionsMenu;
    private MetricSessionHandler mMetricSessionHandler;
    /**
     * Lets onDestroy skip unregistering when the logout path in onCreate never registered the
     * receiver.
     */
    private boolean mSuicideReceiverRegistered = false;
    /**
     * Finishes the activity on SUICIDE_ACTION, except for ActivityFeedFragmentActivity and
     * TTUrlFragmentActivity, which stay open; it receives only once onCreate has registered it.
     */
    protected BroadcastReceiver mSuicideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SUICIDE_ACTION)) {
                if (!(BaseFragmentActivity.this instanceof ActivityFeedFragmentActivity) && !(BaseFragmentActivity.this instanceof TTUrlFragmentActivity)) {
                    finish();
                }
            }
        }
    };

    /**
     * Converts the input Intent into a Bundle of Fragment-style arguments
     *
     * @param intent The intent containing this Activities details
     * @return A bundle holding the intent's data URI and extras
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        // A null intent gives an empty Bundle. The data URI goes under "_uri" and all extras are
        // copied beside it, so an intent with data U and extra id=5 gives {_uri: U, id: 5}.
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }

    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        // Every argument becomes an extra, then "_uri" is removed so the URI lives only as the
        // intent's data: {_uri: U, id: 5} gives data U with extra id=5, reversing
        // intentToFragmentArguments.
        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }

    /**
     * Set the action bar's title.
     */
    public void setFlockActionBarTitle(int titleFromResource) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleFromResource);
        }
    }

    public void setFlockActionBarTitle(final String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setFlockActionBarSubTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setSubtitle(title);
        }
    }

    public void showFlockActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.show();
        }
    }

    public void setFlockActionBarDrawable(Drawable d) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(d);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, or when the menu has no refresh
     * item. Syncing swaps the item's view for an indeterminate progress layout, and false clears
     * that view again.
     */
    public void updateRefreshStatus(boolean mSyncing) {
        if (mOptionsMenu != null) {
            final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (mSyncing) {
                  refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each posted PurgeAllDataEvent while the activity
     * is registered, logging the user out.
     */
    public void onEventMainThread(PurgeAllDataEvent unused) {
        Utils.logout(this);
    }

    /**
     * Does nothing when the layout has no no_network_connection_fragment. Otherwise the frame is
     * shown and its text is set to message, which the no-argument overload passes as null.
     */
    public void showNetworkErrorFrame(@Nullable String message) {
      NoNetworkConnectionFragment networkConnectionFragment =
        (NoNetworkConnectionFragment) getSupportFragmentManager().findFragmentById(R.id.no_network_connection_fragment);
      if (networkConnectionFragment != null) {
        networkConnectionFragment.showNoNetworkErrorFrame();
        networkConnectionFragment.setErrorMessageText(message);
      }
    }

    public void showNetworkErrorFrame() {
        showNetworkErrorFrame(null);
    }

    public void hideNetworkErrorFrame() {
      NoNetworkConnectionFragment networkConnectionFragment =
          (NoNetworkConnectionFragment) getSupportFragmentManager().findFragmentById(R.id.no_network_connection_fragment);
      if (networkConnectionFragment != null) {
        networkConnectionFragment.hideNoNetworkErrorFrame();
      }
    }

    @Override
    protected  void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Fetched before the login check, so onResume, onStop and onKeyDown can use it even on the
        // logout path.
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        // A drawer activity with no login or no stored user logs out and skips all setup below: no
        // layout, toolbar, receiver or EventBus registration.
        if (this instanceof BaseNavigationDrawerFragmentActivity
            && (!StateManager.isLoggedIn(this)
            || StateManager.getUser(this) == null)) {
          Utils.logout(this);
        } else {
            IntentFilter filter = new IntentFilter(SUICIDE_ACTION);
            registerReceiver(mSuicideReceiver, filter);
            mSuicideReceiverRegistered = true;
          setContentView(getLayoutToInflate());
          Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
          setSupportActionBar(toolbar);// Setting toolbar as the ActionBar with setSupportActionBar() call
          String primaryTextColor = StateManager.getPrimaryColor(this);
          getSupportActionBar().setBackgroundDrawable(new ColorDrawable(UIUtils.getCustomColor(primaryTextColor, R.color.action_bar_background, this)));
          // The check avoids registering the same subscriber twice, which EventBus rejects.
          if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
          }
        }
    }

	/**
	 * Subclasses override this to supply their own layout, which onCreate inflates through
	 * setContentView.
	 */
	protected int getLayoutToInflate() {
		return R.layout.base_fragment_container;
	}

  @Override
  public void setContentView(int layoutResID) {
    // Inflating with no parent drops the root's layout params, so the View overload below re-adds
    // MATCH_PARENT in both directions before handing the view to the framework.
    setContentView(getLayoutInflater().inflate(layoutResID, null));
  }
  @Override
  public void setContentView(View view) {
    setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
    protected void onResume() {
        super.onResume();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSuicideReceiver != null && mSuicideReceiverRegistered) {
            unregisterReceiver(mSuicideReceiver);
            mSuicideReceiverRegistered = false;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The metrics session is told of backgrounding only when isApplicationBroughtToBackground
        // returns true; a plain stop is not reported.
        if (Utils.isApplicationBroughtToBackground()){
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for updateRefreshStatus, which can only change the refresh item after this runs.
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isFragmentHandlingBackPress = false;
        // Only the fragment in root_container is asked, and only if it is a BaseFragment or
        // BaseListFragment. Any other type, or an exception from its handler, leaves the press
        // unhandled by the fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        try {
            if (fragment != null && keyCode == KeyEvent.KEYCODE_BACK) {
                if(fragment instanceof BaseFragment){
                     isFragmentHandlingBackPress = ((BaseFragment) fragment).onBackButtonPressed(keyCode);
                } else if(fragment instanceof BaseListFragment){
                    isFragmentHandlingBackPress = ((BaseListFragment) fragment).onBackButtonPressed(keyCode);
                }
            }
        } catch (Exception e) {

        }

        // A handled back press is consumed before the background check. So the metrics event fires
        // only when the fragment declines and the app is going to the background, and default key
        // handling runs after it.
        if(isFragmentHandlingBackPress){
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK && Utils.isApplicationBroughtToBackground()){
            mMetricSessionHandler.onAppInBackGround();
        }

        return super.onKeyDown(keyCode, event);

    }
}
