package me.welretor.ui.speaker.details;

import me.welretor.ui.BaseFragment;
import me.welretor.ui.views.parallexedtabs.ObservableScrollView;
import me.welretor.ui.views.parallexedtabs.StickyScrollListener;

/**
 * A page of the speaker screen. Its scroll view reports to the screen's sticky tab strip, and the
 * screen keeps the pages not shown at the strip's scroll position.
 */
public abstract class SpeakerBaseFragment extends BaseFragment {

    protected SpeakerViewModel mSpeakerViewModel;

    public abstract void setFragmentScrollListener(StickyScrollListener listener);

    public abstract ObservableScrollView getScrollView();

    public abstract void trackStickyTabFragment(String tabName);

    public void syncScroll(float scrollY) {
        if (getScrollView() != null) {
            getScrollView().scrollTo(0, (int) scrollY);
        }
    }
}
