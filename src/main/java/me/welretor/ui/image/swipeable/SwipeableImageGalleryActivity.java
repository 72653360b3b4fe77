package me.welretor.ui.image.swipeable;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;

/**
 * Activity displaying Gallery of images to the user.
 */
public class SwipeableImageGalleryActivity extends BaseFragmentActivity {

  protected static final String ARG_IMAGES = "args_images";
  protected static final String ARG_IMAGE_GALLERY_TRACKER = "args_image_gallery_tracker";
  protected static final String ARG_IMAGE_INDEX = "args_image_index";

	/**
	 * Stays null when the caller passed no tracker, so every use must check it first.
	 */
	private ImageGalleryTracker imageGalleryTracker = null;

  /**
   * Creates the intent to open the Activity.
   *
   * @param context                    any context
   * @param imageUrl                   List of Image URLs that will be displayed in the Gallery
   * @param startIndex                 Index to start on in the gallery, position of the image that should be opened first
   * @param imageGalleryActionListener Tracker for the gallery actions, may be null
   * @return the intent starting this Activity
   */
  public static Intent createIntent(Context context, List<String> imageUrl, int startIndex, @Nullable ImageGalleryTracker imageGalleryActionListener) {
    Intent intent = new Intent(context, SwipeableImageGalleryActivity.class);
    // Copied into an ArrayList because the extra must be Serializable and the given List may not
    // be.
    intent.putExtra(ARG_IMAGES, new ArrayList(imageUrl));
    intent.putExtra(ARG_IMAGE_INDEX, startIndex);

		// The extra is left out entirely for a null tracker; onCreate tests hasExtra rather than
		// reading a null.
		if (imageGalleryActionListener != null) {
			intent.putExtra(ARG_IMAGE_GALLERY_TRACKER, imageGalleryActionListener);
		}
    return intent;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up in the action bar closes the gallery with the fade animation instead of the default up
    // navigation.
    if (item.getItemId() == android.R.id.home) {
	    if (imageGalleryTracker != null) {
		    imageGalleryTracker.trackCloseAction();
	    }
			closeActivityWithAnimation();
			return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<String> imageUrl = (List<String>) getIntent().getSerializableExtra(ARG_IMAGES);
    // Defaults to the first image when no index was given.
    int index = getIntent().getIntExtra(ARG_IMAGE_INDEX, 0);

    // Without a URL list nothing can be shown, so the activity closes at once; return keeps the
    // fragment from being added.
    if (imageUrl == null) {
      Toast.makeText(this, R.string.error_bad_screen_configuration_, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

		if (getIntent().hasExtra(ARG_IMAGE_GALLERY_TRACKER)) {
			imageGalleryTracker = (ImageGalleryTracker) getIntent().getSerializableExtra(ARG_IMAGE_GALLERY_TRACKER);
		}
    if (savedInstanceState == null) {
      Fragment fragment = SwipeableImageGalleryFragment.createInstance(imageUrl, index, imageGalleryTracker);
      // Added only on first creation; a recreated activity keeps its restored fragment.
      getSupportFragmentManager().beginTransaction().add(R.id.root_container, fragment).commit();
    }

    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.overlay_background_color));
  }

  @Override
  protected int getLayoutToInflate() {
    return R.layout.swipeable_image_fragment_container;
  }

  private void closeActivityWithAnimation() {
    finish();
    // Must follow finish so the fade replaces the default close transition.
    overridePendingTransition(R.anim.fade_in, R.anim.gallery_fade_out);
  }
}
