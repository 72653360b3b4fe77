package me.welretor.ui.util;

import android.widget.AbsListView;

/**
 * InfinteScrollListener that suports the FabOnScrollListener
 */
public abstract class FabInfiniteScrollListener implements AbsListView.OnScrollListener {

  /**
   * The delegate holds the paging state; this class only forwards scroll events so it can be
   * handed to the FAB, which passes its scrolls on.
   */
  private final InfiteScrollDelegate mInfiterScrollDelegate;

  public FabInfiniteScrollListener(int visibleThreshold) {
    mInfiterScrollDelegate = new InfiteScrollDelegate(visibleThreshold) {

      @Override
      public void onLoadMore(int page, int totalItemCount) {
        FabInfiniteScrollListener.this.onLoadMore(page, totalItemCount);
      }
    };
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
                       int visibleItemCount, int totalItemCount) {
    // The floating action button hides and shows on scroll itself and passes each scroll on; the
    // delegate decides whether to load the next page.
    this.mInfiterScrollDelegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Only the delegate sees state changes, because the FAB listener reacts to onScroll alone.
    this.mInfiterScrollDelegate.onScrollStateChanged(view, scrollState);
  }

  /**
   * Make userful events flow through.
   */
  public abstract void onLoadMore(int page,
                                  int totalItemCount);
}
