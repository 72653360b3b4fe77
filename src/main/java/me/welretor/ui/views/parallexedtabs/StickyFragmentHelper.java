package me.welretor.ui.views.parallexedtabs;

/**
 * A page of a sticky-tabs screen: it scrolls in an ObservableScrollView, reports its scrolling to
 * the screen and follows the scroll of the other pages.
 */
public interface StickyFragmentHelper {

    void setFragmentScrollListener(StickyScrollListener scrollListener);

    ObservableScrollView getScrollView();

    void trackStickyTabFragment(String id);

    /**
     * Scrolls this page to the given offset without reporting it back.
     */
    default void syncScroll(float scrollY) {
        ObservableScrollView scrollView = getScrollView();
        if (scrollView != null) {
            scrollView.syncScroll((int) scrollY);
        }
    }
}
