/*
 * Hosts an AgendaViewFragment as the pane of a navigation-drawer activity. The intent's extras are
 * handed over unchanged as the fragment's arguments.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

public class AgendaFragmentActivity extends BaseNavigationDrawerFragmentActivity  {

	public static Intent createIntent(Context context, String listId, String headerId, String title) {
		Intent intent = new Intent(context, AgendaFragmentActivity.class);
		intent.putExtra("ARGS", listId);
		intent.putExtra("TITLE", title);
		intent.putExtra("parent_id", headerId);
		
		return intent;
	}

	@Override
	protected Fragment onCreatePane() {
		// Every extra set by createIntent (list id, title and parent id) reaches
		// AgendaViewFragment through these arguments.
		Fragment fragment = new AgendaViewFragment();
		Bundle args = getIntent().getExtras();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	

}
