/*
 * Shows the sessions linked to a speaker as an agenda card inside a scroll view that reports to
 * the parent's sticky-tab listener. The speaker model travels in the arguments as a Serializable
 * and is read back in onCreate. It then drives a list view metric and supplies the session ids for
 * the agenda card built in onCreateView.
 */
package me.welretor.ui.speaker.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.ui.cards.AgendaCardFragment;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 *  Handles displaying the sessions for a speaker
 */
public class SpeakerSessionsFragment extends SpeakerBaseFragment {
    private StickyScrollListener mScrollListener;
    private ObservableScrollView mObservableScrollView;

    public static SpeakerSessionsFragment newInstance(SpeakerViewModel speakerViewModel) {
        SpeakerSessionsFragment speakerSessionsFragment = new SpeakerSessionsFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable so the model is kept in the arguments bundle, which outlives a
        // recreated fragment instance.
        args.putSerializable("speakerViewModelId", speakerViewModel);
        speakerSessionsFragment.setArguments(args);
        return speakerSessionsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mSpeakerViewModel = (SpeakerViewModel) getArguments().getSerializable("speakerViewModelId");
            // The view metric is sent only when the model and its linked-session list both exist,
            // and this runs before super.onCreate.
            if(mSpeakerViewModel!=null && mSpeakerViewModel.getLinkedSession()!=null){
                trackView();
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.speaker_sessions, container, false);
        mObservableScrollView = (ObservableScrollView) view.findViewById(R.id.speaker_sessions_scrollview);
        // The listener must be set through setFragmentScrollListener before the view is created,
        // or the scroll view receives null.
        mObservableScrollView.setScrollListener(mScrollListener);

        // The card is added only when the container holds none, so a child fragment restored by
        // the child manager isn't added a second time.
        if (getChildFragmentManager().findFragmentById(R.id.speaker_session_agenda_card) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.speaker_session_agenda_card, AgendaCardFragment.createInstance((ArrayList<String>) mSpeakerViewModel.getLinkedSession())).commit();
        }

        return view;
    }

    @Override
    public void setFragmentScrollListener(StickyScrollListener listener) {
        this.mScrollListener = listener;
    }


    @Override
    public ObservableScrollView getScrollView() {
        return mObservableScrollView;
    }

    @Override
    public void trackStickyTabFragment(String tabName) {
    }

    private void trackView(){
        List<Integer> items = new ArrayList<Integer>();
        List<String> itemsString = mSpeakerViewModel.getLinkedSession();
        // Each linked id is converted with Utils.stringToInt and kept whatever the result, so the
        // list has one entry per linked session.
        for(String itemId: itemsString){
            items.add(Utils.stringToInt(itemId));
        }
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("list");
        // Nothing is sent when the linked-session list is empty.
        if(items.size()>0) {
            metricBuilder.addMetadata("Items", items);
            metricBuilder.track();
        }
    }

}
