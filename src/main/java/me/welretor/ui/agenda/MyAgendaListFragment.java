/*
 * Shows the user's bookmarked agenda in the list inherited from NestedAgendaListFragment, with a
 * calendar-sync button and a recommended-sessions card. onActivityCreated and onSlidingUp call
 * triggerDataSync, which fetches recommendations from the server. SessionRecommendationCallback
 * keeps only the ids that are not already favorites in mAlgorithmIdMap and restarts loader 1,
 * whose AgendaLoader reads those ids. Loader 131 loads the favorite items; on finish,
 * getActualAgendaItems rebuilds the lists that the sync button and view metrics read. The view
 * fields are set in onCreateView, and onLoadFinished and the permission callbacks use them.
 */
package me.welretor.ui.agenda;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.ui.cards.SessionRecommendationCard;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;
import me.welretor.views.ColoredButton;
import me.welretor.views.MyAgendaSlidingUpPanelView;

import org.apache.commons.lang3.repacked.StringUtils;

public class MyAgendaListFragment extends NestedAgendaListFragment implements View.OnClickListener,
        MyAgendaSlidingUpPanelView.FragmentListener, PermissionsManager.PermissionGrantedCallback {

    /**
     * Log tag used when a favorite id fails to parse.
     */
    public static final String TAG = LogUtils.getTag(MyAgendaListFragment.class);
    /**
     * Loader id for recommendations; the favorites loader uses the literal 131, and onCreateLoader
     * and onLoadFinished branch on these ids, so they must stay distinct.
     */
    private static final int RECOMMENDED_SESSIONS_LOADERS = 1;
    /**
     * Passed to PermissionsManager and matched in takeAction, takeCancelAction and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Entries with a non-blank item id, the input to calendar sync; null after an empty load,
     * which makes sync show nothing_to_sync.
     */
    private List<AgendaViewModel> mActualAgendaItems;
    /**
     * Numeric ids of items and meetings, sent as the "Items" metadata of the view metric.
     */
    private List<Integer> mFavoriteAgendaIds;

    private ColoredButton mListTaskButton;

    /**
     * Recommended session id mapped to its algorithm id; the keys drive the recommendation loader,
     * and the map is cleared on each successful response.
     */
    private Map<String, Integer> mAlgorithmIdMap = new HashMap<>();
    private SessionRecommendationCard mSessionRecommendationView;
    private TextView mSuggestedSessionHeader;
    /**
     * Created in onCreate, notified when recommendations arrive, given a null cursor on loader
     * reset and torn down in onStop.
     */
    private AgendaCursorAdapter mRecommendationCursorAdapter;

    /**
     * PermissionsManager calls this with the request code once the calendar permission is
     * available, and it starts the sync only for this fragment's code.
     */
    @Override
    public void takeAction(int requestCode) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            if (mListTaskButton != null && mListTaskButton.isShown()) {
                mListTaskButton.showProgress();
            }

            if (mActualAgendaItems != null && mActualAgendaItems.size() > 0) {
                new MyAgendaCalendarSync().execute(mActualAgendaItems);
            } else {
                Toast.makeText(getActivity(), R.string.nothing_to_sync, Toast.LENGTH_SHORT).show();
            }
            mListTaskButton.hideProgress();

        }
    }

    /**
     * Only undoes the progress shown on the button; no sync is started.
     */
    @Override
    public void takeCancelAction(int requestCode) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            if (mListTaskButton != null && mListTaskButton.isShown()) {
                mListTaskButton.hideProgress();
            }
        }
    }

    /**
     * Each slide-up of the panel fetches recommendations again.
     */
    @Override
    public void onSlidingUp() {
        triggerDataSync();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer layout holds the recommendation header and card; the inherited agenda list is
        // appended into its root LinearLayout further down.
        View root = inflater.inflate(R.layout.my_agenda_view, container, false);

        mSessionRecommendationView = (SessionRecommendationCard) root.findViewById(R.id.session_rec_view);
        mSuggestedSessionHeader = (TextView) root.findViewById(R.id.suggested_session_header);
        // Zero elevation draws the card flat, without a shadow.
        mSessionRecommendationView.setCardElevation(0f);

        // The superclass view must exist before the lookup below, because the task button is found
        // inside it rather than in this fragment's layout.
        View agendaList = super.onCreateView(inflater, container, savedInstanceState);
        mListTaskButton = (ColoredButton) agendaList.findViewById(R.id.task_button);
        mListTaskButton.setVisibility(View.VISIBLE);
        // Labels the button with the sync text and the app's primary colour, and registers this
        // fragment as its click handler.
        mListTaskButton.setData(getActivity().getString(R.string.sync_with_calendar), UIUtils.getPrimaryColor(getActivity()), this);

        LinearLayout rootLayout = (LinearLayout) root.findViewById(R.id.my_agenda_root_layout);
        rootLayout.addView(agendaList);

        // Tags the list adapter so item views are tracked as "bookmarks".
        mAdapter.setViewTrackerConstant("bookmarks");

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recommendation adapter is built once per fragment instance, before any loader
        // callback can use it.
        mRecommendationCursorAdapter = createCursorAdapter();
    }

    @Override
    public void loadData() {
        // Skips the reload when the fragment is detached or its activity is closing; restartLoader
        // discards any earlier favorites result.
        if (this.isAdded() && !getActivity().isFinishing()) {
            getLoaderManager().restartLoader(131, null, this);
        }
    }

    /**
     * Id 131 loads the cached favorite item ids, and id 1 loads the recommended ids; any other id
     * returns null.
     */
    @Override
    public Loader<List<AgendaViewModel>> onCreateLoader(int loaderId, Bundle data) {
        AgendaLoader loader = null;
        if (loaderId == 131) {
            loader = new AgendaLoader(mContext, UserContextCacheImpl.getInstance().getFavoriteItemIds(),
                    loaderId);
        } else if (loaderId == RECOMMENDED_SESSIONS_LOADERS) {
            List<String> itemids = new ArrayList<>();
            // Copies the keys into a new list, so a later clear of the map does not change the
            // loader's input.
            itemids.addAll(mAlgorithmIdMap.keySet());
            loader = new AgendaLoader(mContext, itemids, loaderId);
        }

        return loader;
    }

    /**
     * The false value is passed into both MyAgendaAdapter and AgendaCursorAdapter.
     */
    @Override
    protected boolean showAddToMyAgendaButton() {
        return false;
    }

    @Override
    public void onLoadFinished(Loader<List<AgendaViewModel>> loader, List<AgendaViewModel> data) {

        if (!UIUtils.isFragmentInValidState(this)) {
            return;
        }

        if (loader.getId() == RECOMMENDED_SESSIONS_LOADERS && isAdded()) {
            mSessionRecommendationView.setItemAlgorithmMap(mAlgorithmIdMap);
            mSessionRecommendationView.setup(data, null);

            // The card needs at least three sessions after setup. For example, if two
            // recommendations remain after favorites are removed, the header and card are hidden.
            if (data != null && data.size() > 0 && mSessionRecommendationView.getSessions().size() >= 3){
                mSuggestedSessionHeader.setVisibility(View.VISIBLE);
                mSessionRecommendationView.setVisibility(View.VISIBLE);
                mRecommendationCursorAdapter.notifyDataSetChanged();
            } else {
                mSuggestedSessionHeader.setVisibility(View.GONE);
                mSessionRecommendationView.setVisibility(View.GONE);
            }
        } else {
            if (loader instanceof AgendaLoader) {
                AgendaLoader tempLoader = (AgendaLoader) loader;
                // When the load reports microsessions, the adapter is replaced with a new
                // MyAgendaAdapter built for them. The tracker constant is set again because it
                // belongs to the old instance, and the agenda divider is removed.
                mHasMicroSessions = tempLoader.isHasMicrosessions();
                // Check if we need to change our adapter to support microsessions
                if (mHasMicroSessions) {
                    mAdapter = null;
                    mAdapter = new MyAgendaAdapter(mContext, getItemIsOnMyAgendaDrawable(),
                            mHasMicroSessions, showAddToMyAgendaButton());

                    mAdapter.setViewTrackerConstant("bookmarks");
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.removeItemDecoration(mDividerItemDecorationAgenda);
                }
            }

            // getActualAgendaItems reads mAgendaViewModels, so it runs only after the superclass
            // has handled the data.
            super.onLoadFinished(loader, data);

            if (data != null && data.size() > 0) {
                getActualAgendaItems();
                trackFragmentView();
            } else {
                // Clearing both lists stops calendar sync and view tracking from using items from
                // an earlier load.
                mActualAgendaItems = null;
                mFavoriteAgendaIds = null;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AgendaViewModel>> loader) {
        super.onLoaderReset(loader);
        // Drops the recommendation adapter's cursor when a loader is reset.
        mRecommendationCursorAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First fetch of recommendations, once the activity exists.
        triggerDataSync();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRecommendationCursorAdapter != null && mRecommendationCursorAdapter instanceof AgendaCursorAdapter) {
            mRecommendationCursorAdapter.tearDown();
        }
    }

    @Override
    public void onClick(View v) {
        // Asks for the permission only when there is something to sync; otherwise the user just
        // sees a toast.
        if (mActualAgendaItems != null && mActualAgendaItems.size() > 0) {
            requestCalendarPermission();
        } else {
            Toast.makeText(getActivity(), R.string.nothing_to_sync, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:

                // Only one permission is requested, so only the first grant result is checked; a
                // denial shows a snackbar instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mListTaskButton.showProgress();
                    if (mActualAgendaItems != null && mActualAgendaItems.size() > 0) {
                        new MyAgendaCalendarSync().execute(mActualAgendaItems);
                    } else {
                        Toast.makeText(getActivity(), R.string.nothing_to_sync, Toast.LENGTH_SHORT).show();
                    }
                    mListTaskButton.hideProgress();

                } else {
                    UIUtils.showSnackBar(getResources().getString(R.string.calendar_permssion_denied), getActivity());
                }

                break;
            default:
                // Request codes that are not this fragment's go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void requestCalendarPermission() {
        Map<String,String> permissionMessageMap = new HashMap<>();
        // Maps the permission to the label the manager shows for it.
        permissionMessageMap.put(Manifest.permission.WRITE_CALENDAR,getResources().getString(R.string.calendar));

        // The fragment is passed both as the requester and as the callback, so the outcome returns
        // through takeAction or takeCancelAction with REQUEST_CODE_ASK_PERMISSIONS.
        PermissionsManager.askMultiplePermissions(permissionMessageMap,this,REQUEST_CODE_ASK_PERMISSIONS,this,getActivity(),getActivity().getString(R.string.request_sync_calendar_permission));
    }

    @Override
    protected void trackFragmentView() {
        // Sends the "view" metric only when a list id is set and at least one favorite id parsed.
        if (!StringUtils.isEmpty(mListId) && mFavoriteAgendaIds != null && mFavoriteAgendaIds.size() > 0) {

            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("bookmarks")
                    .addMetadata("Type", "agenda")
                    .addMetadata("Items", mFavoriteAgendaIds)
                    .track();
        }

    }

    /**
     * Rebuilds both lists from mAgendaViewModels. An item with id "42" goes into both lists, and
     * an item with id "abc" stays in the sync list but is logged and left out of the ids. A
     * meeting with id "7" is added only to the ids, so meetings are never calendar-synced.
     */
    private void getActualAgendaItems() {
        mActualAgendaItems = new ArrayList<>();
        mFavoriteAgendaIds = new ArrayList<>();

        for (AgendaViewModel agendaViewModel : mAgendaViewModels) {
            if (agendaViewModel.getItem() != null && StringUtils.isNotBlank(agendaViewModel.getItem().getId())) {
                mActualAgendaItems.add(agendaViewModel);
                try {
                    mFavoriteAgendaIds.add(Integer.parseInt(agendaViewModel.getItem().getId()));
                } catch (NumberFormatException nfe) {
                    DDLog.e(TAG, "Problems parsing " + agendaViewModel.getItem().getId());
                }
            } else if (agendaViewModel.getMeeting() != null && StringUtils.isNotEmpty(agendaViewModel.getMeeting().getMeetingID())) {
                try {
                    mFavoriteAgendaIds.add(Integer.parseInt(agendaViewModel.getMeeting().getMeetingID()));
                } catch (NumberFormatException nfe) {
                    DDLog.e(TAG, "Problems parsing " + agendaViewModel.getMeeting().getMeetingID());
                }
            }
        }
    }

    private void triggerDataSync() {
        // Recommendations are fetched only when the identity service is enabled and the
        // session-recommendation cloud setting is on.
        if (Utils.isIdentityServiceEnabled(getActivity())
                && CloudConfigFileManager.isSettingEnabled(getActivity(),
                CloudConfigSetting.ENABLE_SESSION_RECOMMENDATION, true)) {
            ServerApi.getSessionRecommendations(new SessionRecommendationCallback());
        }
    }

    /**
     * Creates a new AgendaCursorAdapter for this fragment.
     */
    protected AgendaCursorAdapter createCursorAdapter() {
        return new AgendaCursorAdapter(getActivity(), null, 0,
                showAddToMyAgendaButton(),getItemIsOnMyAgendaDrawable());
    }

    /**
     * Delivers server recommendations back into this fragment and restarts the recommendation
     * loader.
     */
    class SessionRecommendationCallback extends NetworkRequestCallBack<List<Recommendation>> {

        @Override
        protected void handleResponse(ApiResponse<List<Recommendation>> response) {

            // Responses that arrive after the fragment is no longer usable are logged and dropped.
            if (!UIUtils.isFragmentInValidState(MyAgendaListFragment.this)) {
                DDLog.e("MyAgendaListFragment is in an invalid state");
                return;
            }

            List<Recommendation> recommendations = response.getValue();

            // Recommendations already on the agenda are excluded. For example, recommendations A,
            // B and C with B favorited leave {A, C} in the map.
            List<String> itemIds = UserContextCacheImpl.getInstance().getFavoriteItemIds();

            //Removing session that is already on my agenda.
            mAlgorithmIdMap.clear();
            for (Recommendation recommendation : recommendations) {
                String id = recommendation.getId();
                if (!itemIds.contains(id)) {
                    mAlgorithmIdMap.put(id, recommendation.getAlgorithmId());
                }
            }

            // The restart makes onCreateLoader read the freshly filled map keys.
            getLoaderManager().restartLoader(RECOMMENDED_SESSIONS_LOADERS, null, MyAgendaListFragment.this);
        }

        @Override
        protected void handleServerError(ResponseException ex) {
            super.handleServerError(ex);
            DDLog.e("MyAgendaListFragment", "Execute recommendation", ex);
        }

        @Override
        protected void handleNoNetwork(ResponseException ex) {
            super.handleNoNetwork(ex);
        }
    }
}
