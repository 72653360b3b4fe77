/*
 * Combines two sources that load independently. A CursorLoader reads every badge from BadgesTable
 * in display order, and a server call fetches the badges this user has earned. Each result sets
 * its own field and calls showBadges. showBadges waits until both fields are set and the fragment
 * is valid, then marks each badge as earned or not, filters if only earned badges are wanted, and
 * rebuilds the grid adapter. A server failure counts as no earned badges, so the grid still
 * appears.
 */
package me.welretor.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.db.tables.BadgesTable;
import me.welretor.model.Badge;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.BadgesAdapter;

/**
 * The event's badges, with the ones the person has earned in color and the others greyed out; a
 * tap opens the badge.
 */
public class BadgesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The argument key for the earned-only flag; the user id goes under ARGS.
     */
    private static final String ACQUIRED_ONLY = "acquiredOnly";
    /**
     * The loader id for the stored badges query.
     */
    private static final int BADGES_LOADER = 400;

    private String mUserId;
    private boolean mAcquiredOnly;
    /**
     * These stay null until their source has answered; showBadges treats null as "not yet".
     */
    private List<Badge> mAllBadges;
    private Set<String> mAcquiredBadgeIds;
    /**
     * This one list object is shared by the adapters and the click handler. It is cleared and
     * refilled rather than replaced.
     */
    private final List<Badge> mShownBadges = new ArrayList<>();

    private GridView mGridView;
    private ProgressBar mLoadingView;
    private TextView mEmptyView;

    public static BadgesFragment createFragment(String userId, boolean acquiredOnly) {
        BadgesFragment fragment = new BadgesFragment();
        Bundle args = new Bundle();
        args.putString(ARGS, userId);
        args.putBoolean(ACQUIRED_ONLY, acquiredOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built with createFragment; otherwise getArguments returns null
        // here.
        mUserId = getArguments().getString(ARGS);
        mAcquiredOnly = getArguments().getBoolean(ACQUIRED_ONLY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.badges_fragment, container, false);
        setFlockActionBarTitle(R.string.badges);
        mGridView = (GridView) root.findViewById(R.id.badges_grid);
        mLoadingView = (ProgressBar) root.findViewById(R.id.badges_progress);
        mEmptyView = (TextView) root.findViewById(R.id.badges_empty_text);
        // The first adapter shows an empty list while both sources load.
        mGridView.setAdapter(new BadgesAdapter(getActivity(), mShownBadges));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mShownBadges, the same list the adapter shows, so filtered-out
                // badges never shift it.
                startActivity(BadgeDetailsFragment.createIntent(getActivity(), mShownBadges.get(position)));
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any earlier loader with this id and queries again each time the
        // activity is created.
        getLoaderManager().restartLoader(BADGES_LOADER, null, this);
        // The request runs alongside the loader, and either one may finish first.
        ServerApi.getStickers(mUserId, new NetworkRequestCallBack<List<Badge>>() {
            @Override
            protected void handleResponse(ApiResponse<List<Badge>> response) {
                // Only the ids are kept; for example, earned badges a and c give {a, c}.
                Set<String> acquiredIds = new HashSet<>();
                // A null value leaves the set empty, the same as having earned nothing.
                if (response.getValue() != null) {
                    for (Badge badge : response.getValue()) {
                        acquiredIds.add(badge.getId());
                    }
                }
                mAcquiredBadgeIds = acquiredIds;
                showBadges();
            }

            @Override
            protected void handleServerError(ResponseException ex) {
                super.handleServerError(ex);
                showWithoutEarnedBadges();
            }

            @Override
            protected void handleNoNetwork(ResponseException ex) {
                super.handleNoNetwork(ex);
                showWithoutEarnedBadges();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), BadgesTable.CONTENT_URI, UtilCursor.IBadgesQuery.PROJECTION, null, null, "badges_display_order");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Badge> badges = new ArrayList<>();
        // An empty cursor gives an empty list. mAllBadges is still set, so showBadges can go on
        // and show the empty text.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                badges.add(new Badge(cursor));
            } while (cursor.moveToNext());
        }
        mAllBadges = badges;
        showBadges();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Without an answer from the server, every badge is shown as not earned yet.
     */
    private void showWithoutEarnedBadges() {
        mAcquiredBadgeIds = new HashSet<>();
        showBadges();
    }

    /**
     * Waits for both the stored badges and the person's earned ones.
     */
    private void showBadges() {
        // Results that arrive while the fragment is not valid are dropped, as are results that
        // arrive before both sources are in.
        if (!UIUtils.isFragmentInValidState(this) || mAllBadges == null || mAcquiredBadgeIds == null) {
            return;
        }
        mShownBadges.clear();
        for (Badge badge : mAllBadges) {
            // isAcquired is rewritten on every run. For example, with badges a and b and earned
            // {a}, both are shown with only a earned; with acquiredOnly, only a is shown.
            badge.isAcquired = mAcquiredBadgeIds.contains(badge.getId());
            if (badge.isAcquired || !mAcquiredOnly) {
                mShownBadges.add(badge);
            }
        }
        // A new adapter, since BadgesAdapter gives every position a view type of its own.
        mGridView.setAdapter(new BadgesAdapter(getActivity(), mShownBadges));
        // The spinner is hidden only after both sources have answered.
        mLoadingView.setVisibility(View.GONE);
        // The empty text shows only when nothing passes the filter, such as in earned-only mode
        // with no earned badges.
        mEmptyView.setVisibility(mShownBadges.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
