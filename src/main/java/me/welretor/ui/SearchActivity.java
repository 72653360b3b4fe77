/*
 * Handles a search intent by choosing a user-list fragment and showing it with a search URI built
 * from the query. onCreatePane reads the query and the app_data bundle. For user searches it picks
 * the channel attendee list when the caller named that class, and the general users list
 * otherwise. It commits that fragment into root_container itself and always returns null.
 * onNewIntent stores the new intent and runs onCreatePane again, so a new search replaces the
 * results on screen.
 */
package me.welretor.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.db.tables.UserTable;
import me.welretor.ui.channels.ChannelsAttendeeListFragment;
import me.welretor.ui.itemlists.CUsersListFragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class SearchActivity extends BaseNavigationDrawerFragmentActivity {

	// bundled search params that will be passed along to target view with this
	// data
	public static final String BUNDLE_KEY_URI = "URI";

	Fragment fragment;
	Intent intent;
	Fragment mFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
	}

	@Override
	protected Fragment onCreatePane() {
		String mQuery = getIntent().getStringExtra(SearchManager.QUERY);
		Bundle b = getIntent().getBundleExtra("app_data");

		// Without an app_data bundle there is nothing to search, so finish.
		if (b != null) {

			// The URI in app_data decides the kind of search. Only user searches show a fragment;
			// other URIs leave the pane empty.
			Uri appUri = Uri.parse(b.getString(BUNDLE_KEY_URI));

            String callingFragmentType = null;
            if (b.containsKey("callingFragment")){
                callingFragmentType = b.getString("callingFragment");
            }

			if (UserTable.isUserSearch(appUri)) {
                // The caller passes the simple class name of its fragment under "callingFragment",
                // so the comparison is against that name.
                if (StringUtils.isNotBlank(callingFragmentType) && callingFragmentType.equals(ChannelsAttendeeListFragment.class.getSimpleName())){
                    mFragment = new ChannelsAttendeeListFragment();
                } else {
                    mFragment = new CUsersListFragment();
                }

                // The query becomes a search URI, which is wrapped in a view intent and converted
                // into fragment arguments. For example, the query ann gives the searched_for text
                // followed by 'ann' as the title.
                Bundle fragmentArgs = intentToFragmentArguments(new Intent(Intent.ACTION_VIEW, UserTable.buildSearchUri(mQuery)));
                fragmentArgs.putString("TITLE", WelreTorApplication.getInstance().getString(R.string.searched_for) + " '" + mQuery + "'");
                mFragment.setArguments(fragmentArgs);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.root_container, mFragment, "Search").commit();
            }
		} else {
			finish();
		}

		return null;
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because onCreatePane reads getIntent(); without it the previous
        // query would be searched again.
        setIntent(intent);
        onCreatePane();
    }
}
