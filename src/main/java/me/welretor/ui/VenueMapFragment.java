/*
 * Shows a venue map page in a web view and turns taps on map items into in-app navigation. The
 * page's click handler calls mMapJsiImpl with an item id, which becomes an item content Uri that
 * the hosting navigation-drawer activity opens with ACTION_VIEW.
 */
package me.welretor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import me.welretor.WelreTorApplication;
import me.welretor.db.tables.ItemTable;

import org.apache.commons.lang3.repacked.StringUtils;

public class VenueMapFragment extends BaseCustomWebFragment {

    private static final String MAP_TEMPLATE= "/map.aspx";



    /**
     * Contract for calls from the page script; click receives the numeric id of the tapped map
     * item.
     */
    interface MapJsi{
        void click(int itemId);
    }

    private MapJsi mMapJsiImpl = new MapJsi() {
        @JavascriptInterface
        public void click(int itemId) {

            Uri itemUri = ItemTable.buildItemUri(String.valueOf(itemId));
            // The int id was turned into a string to build the item Uri. The cast below needs the
            // host to be a BaseNavigationDrawerFragmentActivity, or it throws ClassCastException.
            Intent intent = new Intent(Intent.ACTION_VIEW, itemUri);
            ((BaseNavigationDrawerFragmentActivity) getActivity()).openActivityOrFragment(intent);


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public String getUrlToLoad() {
        // Adds ?itemid= only when the ARGS extra is non-blank, so ARGS "42" gives a URL ending in
        // /map.aspx?itemid=42. Null, empty or whitespace-only ARGS leaves the plain map URL.
        String url = WelreTorApplication.getInstance().getWebviewUrl()+ MAP_TEMPLATE;
        Intent mIntent = BaseNavigationDrawerFragmentActivity.fragmentArgumentsToIntent(getArguments());
        if(!StringUtils.isBlank(mIntent.getStringExtra("ARGS"))){
            url+="?itemid="+mIntent.getStringExtra("ARGS");
        }

        return url;
    }

    @Override
    protected String getJavaScriptFunctionToLoad() {
        // The script registers a click handler that forwards each item id to AndroidMapHandler,
        // the same name that getJavaScriptInterfaceName returns.
        return "javascript:setClickHandler(function(itemId) { AndroidMapHandler.click(itemId); });";
    }

    @Override
    @JavascriptInterface
    protected Object getJavascriptInterFace() {
        return mMapJsiImpl;
    }

    @Override
    @JavascriptInterface
    protected String getJavaScriptInterfaceName() {
        return "AndroidMapHandler";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




	@Override
	public String getViewTrackerConstant() {
		return "map";
	}
}
