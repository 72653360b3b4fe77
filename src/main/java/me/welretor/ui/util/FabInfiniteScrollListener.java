package me.welretor.ui.util;

import android.widget.AbsListView;

import com.melnykov.fab.FloatingActionButton;

/**
 * InfinteScrollListener that suports the FabOnScrollListener
 */
public abstract class FabInfiniteScrollListener extends FloatingActionButton.FabOnScrollListener
    implements AbsListView.OnScrollListener {

  /**
   * The delegate holds the paging state; this class only forwards scroll events so it can also
   * extend the FAB listener.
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
    // The super call keeps the floating action button hiding and showing on scroll; the delegate
    // call then decides whether to load the next page.
    super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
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
