/*
 * Hosts a ViewPager that pages through a list of image URLs from a start index and keeps the
 * action bar title in the form position of total. createInstance stores the list, the start index
 * and an optional tracker in the arguments; onCreate reads them; onCreateView builds the pager
 * adapter over the child fragment manager. onResume registers the adapter as the page listener and
 * restores the page, and onPause unregisters it and saves the current page in mImageIndex, so
 * these two methods must stay paired.
 */
package me.welretor.ui.image.swipeable;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.BaseFragment;

public class SwipeableImageGalleryFragment extends BaseFragment {

  private SwipeableImageGalleryPagerAdapter mAdapter;
  private ViewPager mViewPager;
  private List<String> mImagesToDisplay;
  private int mImageIndex;
  private ImageGalleryTracker imageGalleryTracker;

  /**
   * The list is copied into an ArrayList so it can be stored as Serializable; a null tracker is
   * not stored at all, and onCreate detects that with containsKey.
   */
  public static Fragment createInstance(List<String> imagesToShow, int imageIndex, @Nullable ImageGalleryTracker imageGalleryActionListener) {
    SwipeableImageGalleryFragment swipeableImageGalleryFragment = new SwipeableImageGalleryFragment();
    Bundle args = new Bundle();
    args.putSerializable(SwipeableImageGalleryActivity.ARG_IMAGES, new ArrayList<>(imagesToShow));
    args.putInt(SwipeableImageGalleryActivity.ARG_IMAGE_INDEX, imageIndex);
		if (imageGalleryActionListener != null) {
			args.putSerializable(SwipeableImageGalleryActivity.ARG_IMAGE_GALLERY_TRACKER, imageGalleryActionListener);
		}
    swipeableImageGalleryFragment.setArguments(args);
    return swipeableImageGalleryFragment;
  }


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mImagesToDisplay = (ArrayList<String>) getArguments().getSerializable(SwipeableImageGalleryActivity.ARG_IMAGES);
    if (getArguments().containsKey(SwipeableImageGalleryActivity.ARG_IMAGE_GALLERY_TRACKER)) {
    	imageGalleryTracker = (ImageGalleryTracker) getArguments().getSerializable(SwipeableImageGalleryActivity.ARG_IMAGE_GALLERY_TRACKER);
    }

    // finish() does not end this method, so the start index below is still read.
    if (mImagesToDisplay == null || mImagesToDisplay.isEmpty()) {
      Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
      getActivity().finish();
    }
    // Defaults to 0 when the key is absent; onPause later overwrites it with the page the user was
    // on.
    mImageIndex = getArguments().getInt(SwipeableImageGalleryActivity.ARG_IMAGE_INDEX, 0);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.swipeable_image_gallery, container, false);
    mViewPager = (ViewPager) v.findViewById(R.id.image_gallery_view_pager);
    // The adapter creates page fragments through the child fragment manager, which ties them to
    // this fragment's lifecycle; the true flag and the tracker are passed through unchanged.
    mAdapter = new SwipeableImageGalleryPagerAdapter(getChildFragmentManager(), mImagesToDisplay, true, imageGalleryTracker);
    mViewPager.setAdapter(mAdapter);
	  if (imageGalleryTracker != null && mImageIndex == mViewPager.getCurrentItem()) {
		  // Reports the page the gallery opens at as the first view; another page is reported by
		  // the adapter when onResume selects it.
		  imageGalleryTracker.trackImageViewFromPager(mImageIndex, true);
	  }
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The adapter calls this on page changes, which keeps the title in step while the user swipes.
    mAdapter.setOnImagePageSelectedListener(new SwipeableImageGalleryPagerAdapter.OnImagePageSelectedListener() {
      @Override
      public void onImagePageSelected(int position) {
        setActionBarText(position);
      }
    });
    mViewPager.addOnPageChangeListener(mAdapter);
    // Reapplied on every resume; mImageIndex holds the page that was shown when last paused.
    mViewPager.setCurrentItem(mImageIndex);
    // The title is also set directly, so it is correct even when no page-selected callback follows
    // for the restored page.
    setActionBarText(mImageIndex);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The listeners are removed here and added again in onResume, so the pager never holds the
    // adapter twice as a listener.
    mAdapter.removeImagePageChangeListener();
    mViewPager.removeOnPageChangeListener(mAdapter);
    mImageIndex = mViewPager.getCurrentItem();
  }

  private void setActionBarText(int position) {
    // Positions start at zero: position 2 in a list of 5 fills the n_of_n string with 3 and 5.
    getFlockActionBar().setTitle(getString(R.string.n_of_n, position + 1, mImagesToDisplay.size()));
  }
}
