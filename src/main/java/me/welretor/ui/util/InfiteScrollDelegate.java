package me.welretor.ui.util;

import android.widget.AbsListView;

/**
 * Paging for lists that load more rows as they scroll: once fewer than visibleThreshold rows are
 * left below the visible ones, onLoadMore asks for the next page. A page counts as loaded when
 * the list's row count grows.
 */
public abstract class InfiteScrollDelegate {

    private final int mVisibleThreshold;
    private int mCurrentPage = 0;
    private int mPreviousTotal = 0;
    private boolean mLoading = true;

    public InfiteScrollDelegate(int visibleThreshold) {
        mVisibleThreshold = visibleThreshold;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < mPreviousTotal) {
            // The list was cleared or replaced: start over from the first page.
            mCurrentPage = totalItemCount > 0 ? 1 : 0;
            mPreviousTotal = totalItemCount;
            mLoading = totalItemCount == 0;
        }
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
        }
        if (!mLoading && totalItemCount > 0
                && (totalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            mLoading = true;
            onLoadMore(mCurrentPage + 1, totalItemCount);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemCount);
}
