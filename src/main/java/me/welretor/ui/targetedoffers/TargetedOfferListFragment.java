/*
 * Shows the targeted offer list. The view is inflated and bound, and then a loader with a fixed id
 * is restarted once the activity exists. Its result either fills the RecyclerView adapter or
 * switches to an empty message. The progress bar stays visible from view creation until the first
 * result arrives. A scroll listener sends one impression metric per offer id, remembered in a
 * per-fragment set, and every pause sends a list view metric.
 */
package me.welretor.ui.targetedoffers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.BaseFragment;

public class TargetedOfferListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<TargetedOfferViewModel>> {

    /**
     * Id under which the loader is held by the activity's loader manager; restartLoader with this
     * id replaces any loader already held under it.
     */
    private static final int TARGETED_OFFER_LIST_LOADER_ID = 0;

    @InjectView(R.id.targetedOfferList)
    RecyclerView mTargetedOfferRecyclerView;

    @InjectView(R.id.empty_view)
    TextView mEmptyView;

    @InjectView(R.id.base_list_progress)
    ProgressBar mLoadingView;

    /**
     * Set in onAttach, which runs before onActivityCreated, so it is available when onCreateLoader
     * builds the loader.
     */
    private Context mContext;

    private TargetedOfferListAdapter mTargetedOfferListAdapter;

    /**
     * Offer ids this fragment instance has already reported as impressions; a new instance starts
     * empty and reports them again.
     */
    private Set<String> previouslyTrackedItems = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setFlockActionBarTitle(R.string.targeted_offers);
        // Binds the injected fields, so it must come before any use of them below; the adapter is
        // attached here, before any loader result can call setData on it.
        ButterKnife.inject(this, view);
        mLoadingView.setVisibility(View.VISIBLE);
        setHasOptionsMenu(true);
        mTargetedOfferListAdapter = new TargetedOfferListAdapter();
        mTargetedOfferRecyclerView.setAdapter(mTargetedOfferListAdapter);
        setupTrackingCardImpression();
        mTargetedOfferRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupTrackingCardImpression() {
        // Each callback walks the whole adapter list, not only the visible rows, so the first
        // callback after data is set reports every offer not yet in the set; ids A, B, A give two
        // metrics. RecyclerView also calls onScrolled with zero deltas after a layout changes the
        // visible range.
        mTargetedOfferRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mTargetedOfferListAdapter != null) {
                    List<TargetedOfferViewModel> targetedOfferViewModelList = mTargetedOfferListAdapter.getTargetedOfferViewModelList();
                    if (targetedOfferViewModelList != null && !targetedOfferViewModelList.isEmpty()) {
                        for (TargetedOfferViewModel targetedOfferViewModel : targetedOfferViewModelList) {
                            String offerID = targetedOfferViewModel.offerID;
                            if (!previouslyTrackedItems.contains(offerID)) {
                                previouslyTrackedItems.add(offerID);
                                trackTargetedOfferCardImpression(offerID);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader creates a fresh TargetedOfferLoader each time the activity is created, so
        // that loader's once-only offer list request runs again.
        getActivity().getSupportLoaderManager().restartLoader(TARGETED_OFFER_LIST_LOADER_ID, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.targeted_offer_list, container, false);
        return view;
    }

    @Override
    public Loader<List<TargetedOfferViewModel>> onCreateLoader(int id, Bundle args) {
        return new TargetedOfferLoader(mContext);
    }

    @Override
    public void onLoadFinished(Loader<List<TargetedOfferViewModel>> loader, List<TargetedOfferViewModel> data) {
        mLoadingView.setVisibility(View.GONE);
        // Null and empty results are handled alike: the list is hidden and the no-offers text is
        // shown.
        if (data != null && data.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mTargetedOfferRecyclerView.setVisibility(View.VISIBLE);
            mTargetedOfferListAdapter.setData(getActivity(), data);
        } else {
            mTargetedOfferRecyclerView.setVisibility(View.GONE);
            mEmptyView.setText(R.string.no_offers);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<TargetedOfferViewModel>> loader) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so leaving and returning produces one view metric per visit.
        trackMetricOnOfferListView();
    }

    private void trackMetricOnOfferListView() {
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("targetedOffersList")
                .track();
    }

    private void trackTargetedOfferCardImpression(String offerID) {
        // Each call records one impression carrying the list name and the offer id as metadata.
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("targetedOffer")
                .addMetadata("View", "targetedOffersList")
                .addMetadata("OfferId", offerID)
                .track();
    }
}
