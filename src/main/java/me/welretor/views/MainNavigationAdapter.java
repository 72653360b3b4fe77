/*
 * Drives the action bar's list navigation. Each data item is a HashMap whose first key is the
 * title shown and whose value for that key is the Fragment to display. getView draws the collapsed
 * spinner title, getDropDownView draws each dropdown row on a pressed-state background in the
 * app's primary colors, and onNavigationItemSelected swaps the chosen fragment into
 * root_container. The Context passed in must be a FragmentActivity, because the fragment
 * transactions go through it.
 */
package me.welretor.views;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class MainNavigationAdapter extends SimpleAdapter implements ActionBar.OnNavigationListener {

    private Context mContext;
	private static final String TAG = LogUtils.getTag(MainNavigationAdapter.class);

    public MainNavigationAdapter(Context context,
                                 List<? extends Map<String, ?>> data,
                                 int resource,
                                 String[] from,
                                 int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.main_navigation_list_item, null);
        }
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dropdown_linearLayout);

        // The normal background comes from UIUtils.getCustomColor, given the stored primary color
        // and the action_bar_background resource; the pressed one is the primary color at medium
        // opacity.
        int blackColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(mContext),
            R.color.action_bar_background,
            mContext);

		int pressedColor = UIUtils.getMediumOpacityPrimaryColor(mContext);
        Drawable stateListDrawable = UIUtils.getStateListDrawable(pressedColor, blackColor);

        linearLayout.setBackgroundDrawable(stateListDrawable);
        @SuppressWarnings("unchecked")
        Map<String, Object> mItem = (HashMap<String, Object>) getItem(position);
        TextView navTitle = (TextView) view.findViewById(android.R.id.text1);
        navTitle.setText(mItem.keySet().toArray()[0].toString());

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters declared on the item's root are not
            // applied.
            view = inflater.inflate(android.R.layout.simple_spinner_item, null);
        }
        TextView navTitle = (TextView) view.findViewById(android.R.id.text1);
        navTitle.setTextColor(mContext.getResources().getColor(R.color.action_bar_title_text_color));
        @SuppressWarnings("unchecked")
        Map<String, Object> mItem = (HashMap<String, Object>) getItem(position);
        navTitle.setText(mItem.keySet().toArray()[0].toString());
        return view;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        @SuppressWarnings("unchecked")
        Map<String, Fragment> mItem = (HashMap<String, Fragment>) getItem(itemPosition);

        // The fragment is looked up under the same first key that getView uses as the title, so
        // the title shown and the fragment opened for a position match.
        Fragment fragment = mItem.get(mItem.keySet().toArray()[0].toString());
        try {
			FragmentTransaction transaction = ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in,
					                          android.R.anim.fade_out,
					                          android.R.anim.fade_in,
					                          android.R.anim.fade_out);
			// commitAllowingStateLoss lets the swap go through even after the activity has saved
			// its state, at the cost of losing that change if the saved state is restored.
			transaction.replace(R.id.root_container, fragment).commitAllowingStateLoss();
		} catch(IllegalStateException exception) {
			DDLog.e(TAG, "Error committing fragment to transaction for navigation key: " + mItem.keySet().toArray()[0].toString(), exception);
		}

        return false;
    }

}
