/*
 * Pager adapter that makes a SwipeableImageFragment for each URL, passing the gallery flag
 * through. Outside gallery mode each fragment gets a click listener that opens
 * SwipeableImageGalleryActivity with the full list, the tapped position and the tracker. As a page
 * listener, onPageSelected notifies the optional listener first and then the tracker. The scroll
 * callbacks are empty.
 */
package me.welretor.ui.image.swipeable;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * One SwipeableImageFragment a URL. In gallery mode the images zoom; outside it a tap opens the
 * full screen gallery at the tapped image. Selected pages are reported to the listener and the
 * tracker.
 */
public class SwipeableImageGalleryPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public interface OnImagePageSelectedListener {
        void onImagePageSelected(int position);
    }

    private List<String> mImageUrls;
    private boolean mIsGalleryMode;
    private ImageGalleryTracker mImageGalleryTracker;
    private OnImagePageSelectedListener mOnImagePageSelectedListener;

    public SwipeableImageGalleryPagerAdapter(FragmentManager fm, List<String> imageUrls, boolean isGalleryMode, ImageGalleryTracker imageGalleryTracker) {
        super(fm);
        mImageUrls = imageUrls;
        mIsGalleryMode = isGalleryMode;
        mImageGalleryTracker = imageGalleryTracker;
    }

    public void setOnImagePageSelectedListener(OnImagePageSelectedListener listener) {
        mOnImagePageSelectedListener = listener;
    }

    /**
     * Clears only the page-selected listener; the tracker still receives page selections.
     */
    public void removeImagePageChangeListener() {
        mOnImagePageSelectedListener = null;
    }

    @Override
    public Fragment getItem(final int position) {
        SwipeableImageFragment fragment = SwipeableImageFragment.newInstance(mImageUrls.get(position), mIsGalleryMode);
        // In gallery mode no click listener is set, so a tap stays within the fragment.
        if (!mIsGalleryMode) {
            fragment.setImageOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the final parameter captured by this listener, so the gallery
                    // opens at the page that was built, not the one currently selected.
                    v.getContext().startActivity(SwipeableImageGalleryActivity.createIntent(v.getContext(), mImageUrls, position, mImageGalleryTracker));
                }
            });
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages instead of failing.
        return mImageUrls != null ? mImageUrls.size() : 0;
    }

    @Override
    public void onPageSelected(int position) {
        // Both callbacks are optional; either may be null and is then skipped.
        if (mOnImagePageSelectedListener != null) {
            mOnImagePageSelectedListener.onImagePageSelected(position);
        }
        if (mImageGalleryTracker != null) {
            mImageGalleryTracker.trackImageViewFromPager(position, mIsGalleryMode);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
