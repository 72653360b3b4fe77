/*
 * Shows one image from a URL in a PhotoView, either zoomable in gallery mode or at a fixed scale
 * with a click listener the caller supplies. newInstance puts the URL and the mode into the
 * arguments. onCreate reads them back, and onCreateView applies the mode and then starts the
 * Picasso load. The click listener has to be set through the setter before onCreateView, because
 * setupView reads it only once.
 */
package me.welretor.ui.image.swipeable;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.repacked.StringUtils;

import uk.co.senab.photoview.PhotoView;

public class SwipeableImageFragment extends BaseFragment {

  private static final String ARG_IMAGE_URL = "image_url";
  private static final String ARG_IS_GALLERY_MODE = "arg_gallery_mode";

  @InjectView(R.id.imageview_details)
  PhotoView mImageView;

  private String mImageUrl;
  private boolean mIsInGalleryMode;
  private View.OnClickListener mImageOnclickListener;

  /**
   * Takes effect only if called before the view is created, and only outside gallery mode; a null
   * listener leaves the image with no click handler.
   */
  public void setImageOnclickListener(View.OnClickListener imageOnclickListener) {
    this.mImageOnclickListener = imageOnclickListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_image_details, container, false);
    ButterKnife.inject(this, v);

    // Must run after ButterKnife injection, because setupView uses mImageView.
    setupView();

    // A blank or null URL skips the load and leaves the PhotoView empty; loadIntentArgs has
    // already shown the error toast for that case.
    if (StringUtils.isNotBlank(mImageUrl)) {
      // fit() scales the image to the view's measured size, so Picasso waits until the view has
      // been laid out before loading.
      Picasso.with(getActivity())
             .load(mImageUrl)
             .fit()
             .centerInside()
             .into(mImageView);
    }
    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reading the arguments here sets mImageUrl and mIsInGalleryMode before onCreateView needs
    // them.
    loadIntentArgs();
  }

  protected static SwipeableImageFragment newInstance(@NonNull String imageUrl, boolean isGalleryMode) {
    SwipeableImageFragment fragment = new SwipeableImageFragment();
    Bundle bundle = new Bundle();
    bundle.putString(ARG_IMAGE_URL, imageUrl);
    bundle.putBoolean(ARG_IS_GALLERY_MODE, isGalleryMode);
    fragment.setArguments(bundle);

    return fragment;
  }

  private void setupView() {
    // Outside gallery mode the image has a fixed scale and the external click listener; in gallery
    // mode it has pinch zoom and no listener is attached.
    if (mIsInGalleryMode == false) {

      mImageView.setOnClickListener(mImageOnclickListener);
      mImageView.setZoomable(false);

    } else {
      mImageView.setZoomable(true);
    }
  }

  private void loadIntentArgs() {

    mImageUrl = getArguments().getString(ARG_IMAGE_URL);
    mIsInGalleryMode = getArguments().getBoolean(ARG_IS_GALLERY_MODE);

    // This only warns: the fragment stays open with an empty image.
    if (StringUtils.isBlank(mImageUrl)) {

      Toast.makeText(getActivity(), R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
    }
  }

}
