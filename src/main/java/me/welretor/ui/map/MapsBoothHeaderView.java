/*
 * Shows a white header for one booth on the map, with its name, level, location and a bookmark
 * toggle, and keeps the map beneath it from getting touches. The constructor injects the job
 * manager, inflates the layout, tints both bookmark icons once and shows the button only while the
 * favorites setting is on. setData must run before the button does anything: it stores the item
 * id, fills the texts and wires the click. A click queues a bookmark job, refreshes the icon from
 * the user cache and logs a metric.
 */
package me.welretor.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

public class MapsBoothHeaderView extends RelativeLayout {
    @Inject
    ApiJobManager mApiJobManager;

    private TextView mName, mLevel, mLocation;
    private ImageButton mBookmarkButton;
    private String mItemId;
    private Context mContext;
    /**
     * Built once in the constructor and swapped by updateBookmarkIcon: the "add" icon shows while
     * the item is not a favorite and the "remove" icon shows while it is.
     */
    private Drawable mAddToBookmarksDrawable, mRemoveFromBookmarksDrawable;

    public MapsBoothHeaderView(Context context) {
        this(context, null);
    }

    public MapsBoothHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        WelreTorApplication.getInstance().getObjectGraph().inject(this);
        LayoutInflater.from(getContext()).inflate(R.layout.maps_booth_header, this, true);
        mName = (TextView) findViewById(R.id.maps_booth_header_name);
        mLevel = (TextView) findViewById(R.id.maps_booth_header_level);
        mLocation = (TextView) findViewById(R.id.maps_booth_header_location);
        mBookmarkButton = (ImageButton) findViewById(R.id.maps_booth_header_bookmark_button);
        // The setting is read only here, so the button's visibility stays fixed for the life of
        // the view even if the setting changes later.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.FAVORITES_ENABLED)) {
            mBookmarkButton.setVisibility(VISIBLE);
        } else {
            mBookmarkButton.setVisibility(GONE);
        }
        setBackgroundColor(getResources().getColor(R.color.white));
        setClickable(true); //stops touches to maps if you touch header

        // Both bookmark drawables get the app's primary color, so the toggle matches the theme
        // whichever state it shows.
        int primaryColor = UIUtils.getPrimaryColor(context);
        mAddToBookmarksDrawable = UIUtils.colorImageDrawables(R.drawable.map_bookmark_off, context, primaryColor);
        mRemoveFromBookmarksDrawable = UIUtils.colorImageDrawables(R.drawable.map_bookmark_on, context, primaryColor);
    }

    public void setData(String exhibitorName, String boothLevel, String boothLocation, String itemId) {
        mItemId = itemId;
        mName.setText(exhibitorName);
        mLevel.setText(boothLevel);
        mLocation.setText(getResources().getString(R.string.booth_x, boothLocation));
        updateBookmarkIcon();

        mBookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is checked again at click time, so a click does nothing if favorites
                // are turned off after the view is built.
                if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.FAVORITES_ENABLED)) {
                    mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId));
                    updateBookmarkIcon();
                    trackBookmarkAction();
                }
            }
        });
    }

    /**
     * Does nothing until setData has stored an item id; the icon follows whatever the favorites
     * cache holds for that id at the moment of the call.
     */
    public void updateBookmarkIcon() {
        if (mItemId != null && mBookmarkButton != null) {
            if (UserContextCacheImpl.getInstance().isFavorite(mItemId)) {
                mBookmarkButton.setImageDrawable(mRemoveFromBookmarksDrawable);
            } else {
                mBookmarkButton.setImageDrawable(mAddToBookmarksDrawable);
            }
        }
    }

    private void trackBookmarkAction() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("bookmarkButton")
                .addMetadata("View", "map")
                .addMetadata("ItemId", mItemId)
                .addMetadata("Type", "item")
                .addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(mItemId) ? "off" : "on")
                .track();
    }
}
