/*
 * Shows the details screen for one exhibitor, whose id arrives in the "ARGS" argument that
 * createInstance sets. onAttach keeps the context, onCreate reads the id, and onActivityCreated
 * restarts the loader. When the loader delivers, onLoadFinished stores the view model, fills the
 * header and cards, and records one view metric. When favorites are enabled, a bookmark menu item
 * shows the favorite state from the user context cache. Selecting it queues a BookMarkerJob and
 * then redraws the icon on the UI thread.
 */
package me.welretor.ui.exhibitor.details;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.path.android.jobqueue.AsyncAddCallback;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.cards.RatingCardView;
import me.welretor.ui.exhibitor.boothstaff.BoothStaffCard;
import me.welretor.ui.exhibitor.collateral.CollateralCard;
import me.welretor.ui.exhibitor.product.ProductListCard;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

public class ExhibitorDetailsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ExhibitorDetailsViewModel> {

    @Inject
    ApiJobManager mApiJobManager;
    @InjectView(R.id.exhibitor_details_coordinator_layout)
    CoordinatorLayout mCoordinatorLayout;
    @InjectView(R.id.exhibitor_header_layout)
    ExhibitorDetailsHeaderView mExhibitorDetailsHeaderView;
    @InjectView(R.id.exhibitor_profile_about_card)
    ExhibitorProfileAboutCard mExhibitorProfileAboutCard;
    @InjectView(R.id.exhibitor_profile_contact_card)
    ExhibitorContactCard mContactCard;
    @InjectView(R.id.exhibitor_profile_collateral_card)
    CollateralCard mCollateralCard;
    @InjectView(R.id.exhibitor_profile_booth_staff)
    BoothStaffCard mBoothStaffCardCard;
    @InjectView(R.id.exhibitor_profile_product_card)
    ProductListCard mProductCard;
    @InjectView(R.id.exhibitor_profile_rating_card)
    RatingCardView mRatingCard;
    /**
     * Guards trackView so that one fragment instance records at most one view metric, even when
     * the loader delivers again after a content change.
     */
    private boolean mHasBeenTracked = false;
    private ExhibitorDetailsViewModel mData;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate, the config checks and
     * onCreateLoader can all use it.
     */
    private Context mContext;
    private Handler mHandler = new Handler();
    /**
     * Stays null unless the favorites setting inflated the menu, and updateBookmarkIconState
     * checks for that.
     */
    private MenuItem mBookmarkMenuItem;
    private String mItemId;

    /**
     * The "ARGS" key must match the one onCreate reads. A blank id makes onCreate show an error
     * and finish the activity.
     */
    public static Fragment createInstance(String exhibitorId) {
        Fragment fragment = new ExhibitorDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ARGS", exhibitorId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoadFinished(Loader<ExhibitorDetailsViewModel> arg0, final ExhibitorDetailsViewModel data) {
        // Drops the result when UIUtils reports that the fragment is not in a valid state, so the
        // views are not touched.
        if (!UIUtils.isFragmentInValidState(ExhibitorDetailsFragment.this)) {
            return;
        }
        mData = data;
        updateViews();
        // Runs after mData is assigned, because trackView reads mData.listId and skips itself
        // while mData is null.
        trackView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without this setting no bookmark item exists, so every later icon update does nothing.
        if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.FAVORITES_ENABLED)) {
            inflater.inflate(R.menu.bookmark_menu, menu);
            mBookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
            updateBookmarkIconState();
        }
    }

    @Override
    public void onLoaderReset(Loader<ExhibitorDetailsViewModel> arg0) {
        // no op
    }

    @Override
    public Loader<ExhibitorDetailsViewModel> onCreateLoader(int arg0, Bundle arg1) {
        // The loader is keyed on mItemId, which onCreate sets before onActivityCreated restarts
        // the loader.
        return new ExhibitorDetailsLoader(mContext, mItemId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            // The home/up button finishes the hosting activity instead of navigating.
            getActivity().finish();
        } else if (item.getItemId() == R.id.menu_bookmark) {
            // The job is added in the background, and onAdded may run off the main thread, so the
            // icon update is posted with runOnUiThread. The icon is then drawn from whatever
            // favorite state the cache holds at that moment.
            mApiJobManager.addJobInBackground(new BookMarkerJob(mItemId), new AsyncAddCallback() {
                @Override
                public void onAdded(long id) {
                    // Skips the update once the fragment is detached, when getActivity() would no
                    // longer be usable.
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
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills mApiJobManager, which the bookmark handler needs.
        WelreTorApplication.getInstance().inject(this);
        mItemId = getArguments().getString("ARGS");


        // finish() does not return early, so execution continues and setHasOptionsMenu still runs
        // for a blank id.
        if (StringUtils.isBlank(mItemId)) {
            Toast.makeText(mContext, getString(R.string.error_bad_screen_configuration_), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.exhibitor_detail_layout, container, false);
        // Binds the @InjectView fields from rootView, so it must come before mCoordinatorLayout
        // and the cards are used.
        ButterKnife.inject(this, rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The status bar color is derived from the primary color with a factor of .9.
        mCoordinatorLayout.setStatusBarBackgroundColor(UIUtils.getDarkerPrimaryColorWithHSB(mContext, .9f));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader discards any existing loader with this id, so each activity creation
        // starts a fresh load instead of reusing a cached one.
        getLoaderManager().restartLoader(ExhibitorDetailsLoader.LOADER_ID, null, this);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

    }

    @Override
    public String getViewTrackerConstant() {
        // The same "item" constant is passed to the booth staff, collateral and product cards.
        return "item";
    }

    @Override
    protected void trackFragmentView() {
        // no-op: the view is tracked in trackView once the data has loaded
    }

    private void updateBookmarkIconState() {
        if (mBookmarkMenuItem != null && mItemId != null) {
            // Reads the favorite state from the shared user context cache, which trackView also
            // reads.
            if (UserContextCacheImpl.getInstance().isFavorite(mItemId)) {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmarked);
            } else {
                mBookmarkMenuItem.setIcon(R.drawable.actionbar_bookmark);
            }
        }
    }

    private void updateViews() {
        // Every card reads mData, and load() returns a view model on each of its paths.
        mExhibitorDetailsHeaderView.setData(mData);
        mExhibitorProfileAboutCard.setData(mData);
        mContactCard.setData(mData);
        mBoothStaffCardCard.setup(mData.boothStaff, mItemId, getViewTrackerConstant());
        mCollateralCard.setup(mData.collateral, mItemId, mData.exhibitorUID, getViewTrackerConstant());
        // collateral and products are filled only for exhibitors with a UID.
        mProductCard.setup(mData.products, mItemId, mData.exhibitorUID, getViewTrackerConstant());

        if (isRatingsEnabled()) {
            // The rating card gets the item id and name, a null third argument, and fixed tracking
            // strings.
            mRatingCard.setItemData(mData.itemId, mData.name, null, "item", "exhibitorRateCard");
        } else {
            mRatingCard.setVisibility(View.GONE);
        }


    }

    private boolean isRatingsEnabled() {
        // Passes true as a third argument, which the favorites check does not pass.
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true);
    }

    private void trackView() {
        // All three conditions must hold: an id, loaded data, and no earlier metric.
        if (StringUtils.isNotBlank(mItemId) && mData != null && !mHasBeenTracked) {
            mHasBeenTracked = true;
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("item")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("ListId", mData.listId)
                    .addMetadata("IsFollowing", UserContextCacheImpl.getInstance().isFavorite(mItemId))
                    .track();
        }
    }
}
