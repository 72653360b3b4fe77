/*
 * Shows the photo feed page in a web view, opens the comments screen for a tapped photo's check-in
 * and offers a take-photo menu action. The page's click handler calls mPhotoJsiImpl with a
 * check-in id and an image URL, and the id is normalized before CheckinCommentsFragmentActivity
 * starts. View tracking records a "view" metric tagged with the loaded URL.
 */
package me.welretor.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;

import org.apache.commons.lang3.repacked.StringUtils;

public class WebPhotoFragment extends BaseCustomWebFragment {
    private static final String PHOTO_TEMPLATE= "/photofeed.aspx";


    protected boolean isIdentityService;





    interface PhotoJsi{
        /**
         * imageUrl is received, but only checkInId changes what happens.
         */
        void click(String checkInId, String imageUrl);
    }

    private PhotoJsi mPhotoJsiImpl = new PhotoJsi() {
        @JavascriptInterface
        public void click(String checkInId,String imageUrl) {

            // Blank ids are ignored. Ids that already start with chk-, in any letter case, pass
            // through unchanged; Locale.US keeps the lowercasing free of locale-specific rules.
            // Others, such as "123", are converted with createActivityIdFromCheckinId.
            if(StringUtils.isNotBlank(checkInId)) {
                if(!checkInId.toLowerCase(Locale.US).startsWith("chk-")){
                    checkInId = ActivityFeedItem.createActivityIdFromCheckinId(checkInId);
                }
                // Only the check-in id is supplied; the other arguments are null or false.
                Intent intent= CheckinCommentsFragmentActivity.createIntent(getActivity(), null, checkInId, null,false);
                startActivity(intent);

            }

        }
    };


    @Override
    public String getUrlToLoad() {
        return WelreTorApplication.getInstance().getWebviewUrl()+PHOTO_TEMPLATE;
    }

    @Override
    protected String getJavaScriptFunctionToLoad() {
        // The script forwards both arguments to AndroidPhotoHandler, the name that
        // getJavaScriptInterfaceName returns.
        return "javascript:setClickHandler(function(checkInId,imageUrl) { AndroidPhotoHandler.click(checkInId, imageUrl); });";
    }

    @Override
    protected Object getJavascriptInterFace() {
        return mPhotoJsiImpl;
    }

    @Override
    protected String getJavaScriptInterfaceName() {
        return "AndroidPhotoHandler";
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_feed_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take photo
        if (item.getItemId() == R.id.menu_take_photo) {
            // Returning true marks the take-photo item as handled; every other id goes to the
            // superclass.
            Intent intent= new Intent(getActivity(), UpdateFragmentActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String getViewTrackerConstant() {
        return "photofeed";
    }

    @Override
    protected void trackFragmentView() {
        // Adds the page URL as Url metadata to the view metric. Nothing is tracked when the
        // tracker constant is null, but here it is always "photofeed".
        if (getViewTrackerConstant() != null){
            MetricBuilder.create()
                    .setMetricType("view")
                    .addMetadata("Url", getUrlToLoad()).setIdentifier(getViewTrackerConstant()).track();
        }
    }
}
