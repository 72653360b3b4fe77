/*
 * Resolves an incoming url string to one of the event's configured grid entries and hands that
 * entry's micro-app configuration to the hosting navigation-drawer activity. The url is split on
 * "/" and compared with each grid entry's Android url by type and optional id. Any exception on
 * the way, such as one from a null url or a url with too few parts, falls back to the activity
 * feed and finishes the host activity.
 */
package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.views.microappnavigation.MicroappNavigationClickHandler;

/**
 * Passthrough launcher: opens the configured grid item matching the given url,
 * or falls back to the activity feed.
 */
public class TTUrlFragment extends BaseFragment {

    public static TTUrlFragment createFragment(String startAppUrl    ) {

        TTUrlFragment fragment = new TTUrlFragment();

        Bundle bundle = new Bundle();
        bundle.putString("ttUrl", startAppUrl);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read under the same key that createFragment writes.
        String ttUrl = getArguments().getString("ttUrl");

        try {
            // use the first grid item matching the url type (and id, if both have one)
            Grid gridItem = getGridItem(ttUrl);

            Map<String, Object> microAppConfig =
                    MicroappNavigationClickHandler.getMicroAppConfig(gridItem, getActivity());
            // navigate to object
            if ( getActivity() instanceof BaseNavigationDrawerFragmentActivity ) {
                ((BaseNavigationDrawerFragmentActivity)getActivity()).onItemSelected(
                        microAppConfig, "StartApp");
            }
        } catch ( Exception e ) {
            // Only the message is logged, and the fallback below runs for every exception type.
            DDLog.e(getClass().getSimpleName(), "Error while starting configured url " + e.getMessage());
            launchDefaultStartActivity();
        }

    }

    private Grid getGridItem(String ttUrl) {
        Admin eventConfig = CloudConfigFileManager.getEventConfig(getActivity());
        List<Grid> gridItems = eventConfig.getConfiguration().getGrid();

        Grid gridItem = null;

        String[] ttTokens = ttUrl.split("/");

        String ttType = ttTokens[2];
        String ttId = null;
        if ( ttTokens.length > 3 ) ttId = ttTokens[3];

        for ( Grid g : gridItems ) {
            String[] gridUrlTokens = g.getUrl().getAndroid().split("/");

            String gridItemType = gridUrlTokens[2];
            String gridItemId = null;
            if ( gridUrlTokens.length > 3 ) gridItemId = gridUrlTokens[3];

            if ( ttType.toLowerCase(Locale.US).equals(gridItemType.toLowerCase(Locale.US))
                    // if both ends have an ID then they have to match
                    &&  ( ttId == null || gridItemId == null || ttId.equals(gridItemId) ) ) {
                gridItem = g;
                // The matched entry's Android url is replaced with the requested one, so the
                // returned item carries the request's id rather than the configured one.
                gridItem.getUrl().setAndroid(ttUrl);

                break;
            }
        }
        // Null when no entry matches.
        return gridItem;
    }

    void launchDefaultStartActivity() {
        final Intent intent = ActivityFeedFragmentActivity.createIntent(getActivity());

        startActivity(intent);
        // The host activity is finished after the feed is started, so only the feed remains from
        // this launch.
        getActivity().finish();
    }
}
