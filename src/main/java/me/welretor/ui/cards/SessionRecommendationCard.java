package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.image.Utils;
import me.welretor.model.Item;
import me.welretor.ui.agenda.AgendaCursorAdapter;
import me.welretor.ui.agenda.AgendaViewModel;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

/**
 * Shows up to five upcoming agenda sessions as recommendation cards and reports impressions for
 * them. setup tags each session with an algorithm id from the map given to setItemAlgorithmMap, so
 * that map must be set first. It also stamps a fresh header id, keeps only sessions that have not
 * started, renders them through setData and logs one header-level impression. While attached, the
 * card listens to its own visible-items callback and logs a per-item impression whenever the set
 * of on-screen rows changes.
 */
public class SessionRecommendationCard extends AgendaCardView implements ListCardView.VisibleHorizontalItemsListener {

    public static final int MIN_RECOMMENDATION = 3;
    /**
     * Upper bound on how many non-past sessions setup keeps.
     */
    public static final int MAX_RECOMMENDATION = 5;
    private List<Item> mSessions;
    private List<String> mSessionIds;
    private String mUUID;
    /**
     * Maps a session id to its recommendation algorithm id. It is empty unless setItemAlgorithmMap
     * replaces it.
     */
    Map<String, Integer> mItemAlgorithmMap = new HashMap<>();
    /**
     * Holds the last reported set of on-screen row indices, so that redraws with an unchanged set
     * log nothing.
     */
    private Set<Integer> previouslyTrackedItems = new HashSet<>();

    public SessionRecommendationCard(Context context) {
        this(context, null);
    }

    public SessionRecommendationCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SessionRecommendationCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSessions = new ArrayList<>();
        mSessionIds = new ArrayList<>();
    }

    public void setItemAlgorithmMap(Map<String, Integer> itemAlgorithmMap) {
        this.mItemAlgorithmMap = itemAlgorithmMap;
    }

    public List<Item> getSessions(){
        return mSessions;
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Callbacks arrive only if the parent created its pre-draw listener, which happens in
        // horizontal mode.
        addVisibleHorizontalItemsListener(this);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        removeVisibleHorizontalItemsListener();
    }

    @Override
    public View createRowView(Item item, int pos) {
        // Horizontal rows take their width and height from the view's own layout params, so this
        // fixed size becomes the card size.
        View view = AgendaCursorAdapter.newView(mContext, null);
        AgendaCursorAdapter.bindView(mContext, view, item, true);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                (int)mContext.getResources().getDimension(R.dimen.agenda_list_simple_card_width),
                (int)mContext.getResources().getDimension(R.dimen.agenda_list_simple_card_height)));
        return view;
    }

    public void setup(@NonNull List<AgendaViewModel> agendaViewModels, String viewTrackerConstant){

        // A new id per setup ties this header impression to the later per-item impressions.
        mUUID = Utils.generateUUID();

        //Clear any previous items that may have been held in locally held copies.
        mSessions = new ArrayList<>();
        mSessionIds = new ArrayList<>();

        //loop through the agendaViewModels, and select just those items which are not in the past
        int count = 0;
        for (AgendaViewModel agendaViewModel : agendaViewModels){
            Item item = agendaViewModel.getItem();

            //tag the item with its recommendation algorithm and the header it belongs to
            if(!mItemAlgorithmMap.isEmpty() && mItemAlgorithmMap.containsKey(item.getId())) {
                item.setAlgorithmId(mItemAlgorithmMap.get(item.getId()));
                item.setHeaderId(mUUID);
            }

            // Only sessions that are kept count toward the cap. For example, two past sessions
            // followed by six upcoming ones keep the first five upcoming sessions.
            if(!DateUtils.isInPast(item.getStartDate())){
                mSessions.add(item);
                mSessionIds.add(item.getId());
                count++;
            }
            if (count >= MAX_RECOMMENDATION) break;
        }

        // mSessions becomes the rendered list, so the row indices in onHorizontalScroll map
        // directly onto it.
        setData(mSessions, viewTrackerConstant);

        trackAllItemsCardImpression(mSessions);
    }

    @Override
    public void onHorizontalScroll(Set<Integer> visibleItems) {
        // On any change, every visible row is logged, not only new ones. Going from {0,1} to
        // {0,1,2} logs items 0, 1 and 2.
        if(!visibleItems.equals(previouslyTrackedItems)){
            for(int index : visibleItems){
                Item item = mSessions.get(index);
                trackIndividualItemCardImpression(item);
            }
        }
        previouslyTrackedItems = visibleItems;
    }

    private void trackAllItemsCardImpression(List<Item> sessions){
        List<TrackerHelper.TrackedSessionRecommendation> trackedSessionRecommendations = new ArrayList<>();
        for(Item item : sessions){
            try {
                // Ids must parse as integers. Ids that don't are logged and left out, and if none
                // parse, no header metric is sent.
                trackedSessionRecommendations.add(new TrackerHelper.TrackedSessionRecommendation(Integer.parseInt(item.getId()), item.getAlgorithmId() ));
            }catch(NumberFormatException nfe){
                DDLog.e("Problems parsing " + item.getId());
            }
        }

        //track our item impressions via track event.
        if(trackedSessionRecommendations.size() > 0) {
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("sessionRecommendationHeader")
                    .addMetadata("HeaderId", mUUID)
                    .addMetadata("RecommendationObjects", trackedSessionRecommendations)
                    .track();
        }
    }

    /**
     * Tracking impression metric for an individual item.  This method is triggered
     * by onHorizontalScroll.
     */
    private void trackIndividualItemCardImpression(Item item){
        // This metric shares its HeaderId with the header impression from the latest setup.
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("sessionRecommendationCard")
                .addMetadata("HeaderId", mUUID)
                .addMetadata("ItemId", item.getId() )
                .addMetadata("AlgorithmId", item.getAlgorithmId() )
                .track();
    }
}
