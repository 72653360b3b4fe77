package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The surveys of one item, e.g. a session.
 */
public class SurveyListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, String itemId) {
        Intent intent = new Intent(context, SurveyListFragmentActivity.class);
        intent.putExtra(SurveyListFragment.ITEM_ID, itemId);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return SurveyListFragment.createFragment(getIntent().getStringExtra(SurveyListFragment.ITEM_ID));
    }
}
