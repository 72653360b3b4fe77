package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.model.Item;

/**
 * The ratings and reviews of one item, with the person's own rating card on top.
 */
public class RatingListFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, Item item) {
        Intent intent = new Intent(context, RatingListFragmentActivity.class);
        intent.putExtra(RatingListFragment.ITEM, item);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return RatingListFragment.createFragment((Item) getIntent().getSerializableExtra(RatingListFragment.ITEM));
    }
}
