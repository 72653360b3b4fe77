/*
 * Hosts a speaker's detail page: a header with name, title and photo above a tabbed pager, plus a
 * bookmark toggle in the menu. Once the activity is created, the fragment restarts a loader that
 * builds a SpeakerViewModel for the item id taken from the arguments. A usable model fills the
 * header and the pager, while a null model or certain status values trigger a server fetch
 * instead. Scrolling in the visible tab moves the sticky tab strip and copies its offset to the
 * other tabs. View setup, menu and loader all use the context saved in onAttach.
 */
package me.welretor.ui.speaker.details;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.path.android.jobqueue.AsyncAddCallback;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.PagerSlidingTabStrip;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;
import me.welretor.ui.views.parallexedtabs.StickyTabsIndicator;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Top level holder fragment for the speaker
 */
public class SpeakerDetailsFragment extends BaseFragment implements StickyScrollListener,
        LoaderManager.LoaderCallbacks<SpeakerViewModel> {

    /**
     * onCreateLoader ignores the id it is given and always builds the speaker loader for this one
     * registration.
     */
    private static final int SPEAKER_LOADER = 101;

    /**
     * The image width is derived from the measured image height by this factor, e.g. a height of
     * 300 gives a width of 270.
     */
    private static final double SPEAKER_IMAGE_WIDTH_HEIGHT_RATIO = 0.9;

    @Inject
    ApiJobManager mApiJobManager;

    private ImageView mSpeakerImageView;
    private TextView mSpeakerName;
    private TextView mSpeakerTitle;
    private StickyTabsIndicator mStickyTabsIndicator;
    private PagerSlidingTabStrip mSpeakerTabIndicator;
    private ViewPager mSpeakerViewPager;
    private SpeakerDetailsPagerAdapter mSpeakerPagerAdapter;
    private SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;

    private String mItemId;

    private MenuItem mBookmarkMenuItem;

    /**
     * Stays 0 until the image view's first layout pass; initSpeakerHeader treats 0 as unmeasured.
     */
    private int mSpeakerImageHeight = 0;

    private Context mContext;

    /**
     * Stores the speaker item id under "ARGS", which onCreate reads back, and the session id under
     * "activity_id".
     */
    public static Fragment createInstance(String speakerItemId, String sessionId) {
        SpeakerDetailsFragment speakerDetailsFragment = new SpeakerDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", speakerItemId);
        args.putString("activity_id", sessionId);
        speakerDetailsFragment.setArguments(args);
        return speakerDetailsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, so the fragment is expected to be built through
        // createInstance.
        mItemId = getArguments().getString("ARGS");
        // Injection fills mApiJobManager, which the bookmark action needs.
        WelreTorApplication.getInstance().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.speaker_fragment_view, container, false);

        mSpeakerViewPager = (ViewPager) view.findViewById(R.id.speaker_view_pager);
        mSpeakerTabIndicator = (PagerSlidingTabStrip) view.findViewById(R.id.speaker_pager_indicator);
        mSpeakerTabIndicator.setThemeColor(UIUtils.getPrimaryColor(mContext));
        mSpeakerTabIndicator.setTextColor(UIUtils.getPrimaryColor(mContext));
        mSpeakerTabIndicator.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mSpeakerTabIndicator.setTextSize(UIUtils.convertDPtoPX(16, mContext));
        mStickyTabsIndicator = (StickyTabsIndicator) view.findViewById(R.id.dockable_indicator);
        mSpeakerName = (TextView) view.findViewById(R.id.speaker_name_textView);
        mSpeakerTitle = (TextView) view.findViewById(R.id.speaker_title_textView);
        mSpeakerImageView = (ImageView) view.findViewById(R.id.speaker_imageView);
        // A one-shot layout listener records the image's height once it is laid out and then
        // unregisters itself, so later layouts don't overwrite the value.
        mSpeakerImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSpeakerImageHeight = mSpeakerImageView.getHeight();
                mSpeakerImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // This fragment supplies the receiver that triggerDataSync passes to the server call, so
        // it must be set before a load can finish. Its callbacks do nothing here.
        mSyncStatusUpdaterFragment = SyncStatusUpdaterFragment.getInstance(SpeakerDetailsFragment.class.getSimpleName(), getFragmentManager());
        mSyncStatusUpdaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
            }

            @Override
            public void onRunning() {

            }

            @Override
            public void onError(Bundle resultData) {

            }
        });

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The bookmark entry exists only when the favorites setting is enabled. Otherwise
        // mBookmarkMenuItem stays null and updateBookmarkIconState does nothing.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.FAVORITES_ENABLED)) {
            inflater.inflate(R.menu.bookmark_menu, menu);
            mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
            updateBookmarkIconState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bookmark) {

            // The bookmark job is queued in the background. Once it is added, the icon is
            // refreshed on the UI thread, but only while the fragment is still attached, because
            // getActivity is needed to post that refresh.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override
                public void onAdded(long jobId) {
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBookmarkIconState();
                            }
                        });
                    }

                }
            });
            // The metric is sent right after queuing, without waiting for the job to run.
            trackBookmarkAction();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any earlier result, so the model is rebuilt each time the
        // activity is created rather than reused.
        getLoaderManager().restartLoader(SPEAKER_LOADER, null, SpeakerDetailsFragment.this);
    }

    @Override
    public String getViewTrackerConstant() {
        return "item";
    }

    @Override
    protected void trackFragmentView() {
        MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("view")
                .setIdentifier(getViewTrackerConstant()).addMetadata("ItemId",mItemId);
        metricBuilder.track();
    }

    @Override
    public void onScrollChanged(float previousScrollY) {
        // The sticky tab strip follows the scroll first, because its resulting offset is the value
        // copied to the other pages.
        mStickyTabsIndicator.moveToYCoordinate(previousScrollY);

        boolean needToSync = mSpeakerPagerAdapter != null && mSpeakerViewPager != null;
        if (needToSync) {
            int size = mSpeakerPagerAdapter.getCount();
            // Every registered page other than the visible one is synced, e.g. with three pages
            // and page 1 showing, pages 0 and 2 receive the offset. Pages not yet created or not
            // attached are skipped.
            for (int i = 0; i < size; i++) {
                if (i != mSpeakerViewPager.getCurrentItem()) {
                    SpeakerBaseFragment fragment = mSpeakerPagerAdapter.getRegisteredFragment(i);
                    if (fragment != null && fragment.isAdded()) {
                        fragment.syncScroll(mStickyTabsIndicator.getCurrentIndicatorScroll());
                    }
                }
            }
        }
    }

    @Override
    public int getCurrentPageIndex() {
        return 0;
    }

    @Override
    public Loader<SpeakerViewModel> onCreateLoader(int id, Bundle args) {
        return new SpeakerViewModelLoader(mContext, mItemId);
    }

    @Override
    public void onLoadFinished(Loader<SpeakerViewModel> loader, SpeakerViewModel speakerViewModel) {
        if (isAdded()) {
            // A null model, or status 3 or 2, starts a server fetch for the item instead of
            // drawing the page.
            if (speakerViewModel == null || speakerViewModel.getStatus() == 3 || speakerViewModel.getStatus() == 2) {
                triggerDataSync();

            } else {
                initSpeakerHeader(speakerViewModel);
                // The pager adapter is rebuilt from each delivered model, and the tab strip is
                // bound only after the pager has its adapter.
                mSpeakerPagerAdapter = new SpeakerDetailsPagerAdapter(getChildFragmentManager(), SpeakerDetailsFragment.this, speakerViewModel);
                mSpeakerViewPager.setAdapter(mSpeakerPagerAdapter);
                mSpeakerTabIndicator.setViewPager(mSpeakerViewPager);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<SpeakerViewModel> loader) {

    }

    private void updateBookmarkIconState() {
        if (mBookmarkMenuItem != null && mItemId != null) {
            // The icon follows the favorite state in the user context cache, not the bookmark
            // job's result.
            if (UserContextCacheImpl.getInstance().isFavorite(mItemId)) {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmarked);
            } else {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmark);
            }
        }
    }

    /**
     * Metrics tracking when a speaker is bookmarked or
     * un-bookmarked while on the details page
     */
    private void trackBookmarkAction() {
        // ToggledTo is read from the cached favorite state at tracking time: a speaker cached as
        // favorite is reported as toggled "off", otherwise "on".
        MetricBuilder.create().setMetricType("action")
                .setIdentifier("bookmarkButton")
                .addMetadata("View", "item")
                .addMetadata("ItemId", mItemId)
                .addMetadata("Type", "item")
                .addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(mItemId) ? "off" : "on")
                .track();
    }

    private void initSpeakerHeader(SpeakerViewModel speakerViewModel) {
        if (speakerViewModel != null) {

            String displayName = speakerViewModel.createSpeakerDisplayName();
            mSpeakerName.setText(displayName);
            setFlockActionBarTitle(displayName);
            mSpeakerTitle.setText(speakerViewModel.createSpeakerTitleText());

            String imageUrl = speakerViewModel.getImageUrl();
            // A null or blank image URL hides the image view instead of loading anything.
            if (StringUtils.isBlank(imageUrl)) {
                mSpeakerImageView.setVisibility(View.GONE);
            } else {
                imageUrl = Utils.formatFullScaleImageSizeUrl(imageUrl, mContext);

                // Computed before the height check; while the height is still 0 the width is also
                // 0 and goes unused.
                int width = (int) (mSpeakerImageHeight * SPEAKER_IMAGE_WIDTH_HEIGHT_RATIO);

                try {
                    // A measured height gives an explicit resize, e.g. 300 tall becomes 270 by
                    // 300. Before the first layout the request falls back to fit, which sizes the
                    // image to the view.
                    if (mSpeakerImageHeight > 0) {
                        Picasso.with(mContext).load(imageUrl).resize(width, mSpeakerImageHeight).centerInside().into(mSpeakerImageView);
                    } else {
                        Picasso.with(mContext).load(imageUrl).fit().centerInside().into(mSpeakerImageView);
                    }
                } catch (IllegalArgumentException e) {
                    // Picasso rejects an unusable image request
                    DDLog.e("Speaker image request rejected", e);
                }
            }
        }
    }

    private void triggerDataSync() {
        // Requests the item from the server using the sync fragment's receiver, so it depends on
        // onCreateView having set mSyncStatusUpdaterFragment.
        ServerApi.getItemById(mItemId, mSyncStatusUpdaterFragment.getReceiver());
    }
}
