package me.welretor.ui.views.parallexedtabs;

/**
 * Told by the pages of a sticky-tabs screen how far the shown page has scrolled.
 */
public interface StickyScrollListener {

    void onScrollChanged(float offsetY);

    int getCurrentPageIndex();
}
