/*
 * Shows an error screen for a route the app can't open. The route passed to createFragment is
 * shown as the detail line; without one, that line is hidden.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.welretor.R;

/**
 * Shown for a menu entry or link that the app can't open; "ARGS" may hold what was asked for.
 */
public class MicroAppErrorFragment extends BaseFragment {

    /**
     * The route goes in the arguments so that it survives the fragment being recreated. Null is
     * allowed.
     */
    public static MicroAppErrorFragment createFragment(String route) {
        MicroAppErrorFragment fragment = new MicroAppErrorFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, route);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.micro_app_error, container, false);
        TextView detail = (TextView) view.findViewById(R.id.micro_app_error_detail);
        // The arguments are missing when the fragment was built without createFragment, and the
        // detail line is then hidden too.
        String route = getArguments() != null ? getArguments().getString(ARGS) : null;
        if (route != null) {
            detail.setText(route);
        } else {
            detail.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getViewTrackerConstant() {
        return "error";
    }
}
