/*
 * Screen that shows a connections tab fragment for one user. The static factories put the user id
 * under "ARGS" and, optionally, a page index under "index", and onCreatePane reads both back to
 * build the fragment it hands to the base drawer activity.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.R;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ConnectionsTabFragment;

public class ConnectionsFragmentActivity extends BaseNavigationDrawerFragmentActivity {
	
	public static Intent createConnectionsActivityIntent(String userId, Context context) {
		Intent i = new Intent(context, ConnectionsFragmentActivity.class);
		i.putExtra("ARGS", userId);
		return i;
	}
	
	public static Intent createConnectionsActivityIntent(String userId, Context context, int pageId) {
		Intent i = new Intent(context, ConnectionsFragmentActivity.class);
		i.putExtra("ARGS", userId);
		i.putExtra("index", pageId);
		return i;
	}
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setFlockActionBarTitle(R.string.connections);		
	}

	

	@Override
	protected Fragment onCreatePane() {
		String userId = getIntent().getStringExtra("ARGS");
		// Intents from the two-argument factory carry no "index" extra, so the tab page falls back
		// to 0.
		int pageIndex=getIntent().getIntExtra("index",0);
		return ConnectionsTabFragment.createInstance(userId,pageIndex);
	}

	

}
