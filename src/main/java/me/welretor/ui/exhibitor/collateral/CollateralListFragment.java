/*
 * Lists the collateral of one exhibitor item through a SquidB loader and adapter, and logs one
 * view metric that describes every item loaded. onAttach keeps the context, onCreate reads both
 * ids from the arguments and builds the DAO for the item id, and onActivityCreated creates the
 * adapter and starts loader 0, whose onCreateLoader depends on that DAO. Each load swaps the new
 * cursor into the adapter. Rows are CollateralItemRow views filled with the item id, the exhibitor
 * UID and the "list" tracker constant.
 */
package me.welretor.ui.exhibitor.collateral;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;
import com.yahoo.squidb.utility.SquidCursorAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.dao.CollateralDao;
import me.welretor.db.spec.Collateral;
import me.welretor.ui.BaseListFragment;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class CollateralListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<SquidCursor<Collateral>> {
    public static final String ARG_ITEM_ID = "itemId";
    public static final String ARG_EXHIBITOR_UID = "exhibitorUID";


    private SquidCursorAdapter mAdapter;
    private CollateralDao mCollateralDao;

    private Context mContext;

    private String mItemId;
    private String mExhibitorUID;

    /**
     * Makes sure the view metric is sent at most once, even when the loader delivers fresh cursors
     * after content changes.
     */
    private boolean hasViewBeenTracked = false;

    public static CollateralListFragment newInstance(String itemId, String exhibitorUID) {
        CollateralListFragment fragment = new CollateralListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        args.putString(ARG_EXHIBITOR_UID, exhibitorUID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<SquidCursor<Collateral>> onCreateLoader(int id, Bundle args) {
        SquidSupportCursorLoader<Collateral> loader = mCollateralDao.getLoaderByItemId(mItemId, mContext);
        // A change notified on Collateral.CONTENT_URI makes the loader reload and call
        // onLoadFinished again; hasViewBeenTracked stops that from logging a second view.
        loader.setNotificationUri(Collateral.CONTENT_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<Collateral>> loader, SquidCursor<Collateral> data) {
        // swapCursor replaces the adapter's cursor without closing the previous one.
        mAdapter.swapCursor(data);
        trackViewWithCollateralMetadata(data);
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<Collateral>> loader) {
        // Drops the adapter's reference so the list no longer reads a cursor the loader is
        // releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because onLoadFinished swaps cursors into it;
        // the ids it gets were read earlier in onCreate.
        mAdapter = new CollateralAdapter(mContext, mItemId, mExhibitorUID);
        setListAdapter(mAdapter);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.collateral);
        loadIntentArgs();
        // The DAO is built with mItemId, so loadIntentArgs has to run first.
        mCollateralDao = new CollateralDao(mItemId);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    private void loadIntentArgs() {
        // Both keys are required, but only the exhibitor UID is checked for blankness; an item id
        // that is present but empty is still accepted.
        if (getArguments() != null && getArguments().containsKey(ARG_EXHIBITOR_UID) && getArguments().containsKey(ARG_ITEM_ID)) {
            mItemId = getArguments().getString(ARG_ITEM_ID);
            mExhibitorUID = getArguments().getString(ARG_EXHIBITOR_UID);
            if (StringUtils.isBlank(mExhibitorUID)) {
                Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    private void trackViewWithCollateralMetadata(SquidCursor<Collateral> cursor) {
        if (hasViewBeenTracked || cursor == null)
            return;

        hasViewBeenTracked = true;
        List<TrackerHelper.TrackedCollateral> collateralToTrack = new ArrayList<>();

        try {
            // One Collateral instance is reused for every row; the getter values are taken into
            // each TrackedCollateral before the next row overwrites the properties.
            Collateral collateral = new Collateral();
            while (cursor.moveToNext()) {
                collateral.readPropertiesFromCursor(cursor);
                collateralToTrack.add(new TrackerHelper.TrackedCollateral(collateral.getName(), collateral.getFile(), collateral.getPreviewImageUrl(), collateral.getCollateralID()));
            }
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            return;
        }

        MetricBuilder metricBuilder = MetricBuilder.create();
        metricBuilder.setMetricType("view")
                .setIdentifier("list");
        // With no collateral rows, no metric is sent.
        if (collateralToTrack.size() > 0) {
            metricBuilder.addMetadata("Collateral", collateralToTrack);
            metricBuilder.track();
        }
    }

    private static class CollateralAdapter extends SquidCursorAdapter<Collateral> {
        private Context context;
        private String itemId;
        private String exhibitorUID;

        public CollateralAdapter(Context context, String itemId, String exhibitorUID) {
            // super receives a Collateral model instance that it uses to read rows.
            super(new Collateral());
            this.context = context;
            this.itemId = itemId;
            this.exhibitorUID = exhibitorUID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new CollateralItemRow is created only when there is no view to recycle; a recycled
            // view is cast to that type and filled again.
            if (convertView == null) {
                convertView = new CollateralItemRow(context);
            }
            // setData runs for every getView call, so a recycled row always shows the collateral
            // at its current position.
            Collateral collateral = getItem(position);
            ((CollateralItemRow) convertView).setData(collateral, itemId, exhibitorUID, "list");
            return convertView;
        }
    }
}
