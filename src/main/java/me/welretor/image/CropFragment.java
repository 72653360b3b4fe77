/*
 * Shows an image from a URI in a square, fixed-ratio crop view, then saves the crop to the media
 * store and returns its URI to the host activity as a result. onCreate reads the URI from the
 * arguments under IMAGE_URI_KEY, which createFragment supplies. onPrepareOptionsMenu starts the
 * load, so the done item already exists when the load can finish. The Picasso target fills the
 * view and sets mImageLoaded, which gates the done item. A failed load cancels and finishes the
 * activity.
 */
package me.welretor.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.edmodo.cropper.CropImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;

import me.welretor.R;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class CropFragment extends BaseFragment {

    public static final String IMAGE_URI_KEY = "imageuri";
    public static final String CROPPED_URI_KEY = "croppedimageuri";

    @InjectView(R.id.crop_image_view)
    CropImageView mCropImageView;

    private Uri mImageUri;

    private MenuItem mDoneMenuItem;
    private Context mContext;
    /**
     * True once a bitmap is in the crop view; it enables the done item and stops
     * onPrepareOptionsMenu from loading again.
     */
    private boolean mImageLoaded;

    public static Fragment createFragment(Uri imageUri) {
        Bundle args = new Bundle();
        args.putParcelable(IMAGE_URI_KEY, imageUri);
        CropFragment result = new CropFragment();
        result.setArguments(args);
        return result;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.crop_menu, menu);
}

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The done item stays disabled until the image is shown, so the user cannot finish on an
        // empty view.
        mDoneMenuItem = menu.findItem(R.id.crop_done_menu_item);
        mDoneMenuItem.setEnabled(mImageLoaded);
        if (mImageLoaded) {
            return;
        }


        //Display the image to be cropped.
        Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();
        // Fits the image inside the display and keeps its shape: a 4000x3000 photo on a 1080x1920
        // screen is scaled by the larger ratio, 4000/1080, to 1080x810. This repeats on each menu
        // prepare until a load succeeds.
        Picasso.with(mContext).load(mImageUri).resize(width, height).centerInside().into(target);
    }

    /**
     * Held in a field so the listener stays referenced for as long as Picasso is loading into it.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom arg1) {
            // Falls back to the bitmap as loaded when the orientation correction returns null.
            Bitmap corrected = UIUtils.correctImageOrientation(mImageUri.toString(), bitmap, false);
            if (corrected != null) {
                mCropImageView.setImageBitmap(corrected);
            } else {
                mCropImageView.setImageBitmap(bitmap);
            }
            mCropImageView.setAspectRatio(1, 1);
            mCropImageView.setFixedAspectRatio(true);
            mCropImageView.setVisibility(View.VISIBLE);
            mImageLoaded = true;
            // The menu may already have been prepared, so the item is enabled here as well as on
            // the next prepare.
            if (mDoneMenuItem != null) {
                mDoneMenuItem.setEnabled(true);
            }
        }

        @Override public void onBitmapFailed(Drawable errorDrawable) {
            // The callback can arrive after the fragment has left its activity, when there may be
            // no activity to finish.
            if (isAdded()) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean val = false;
        // Done returns RESULT_OK with the saved URI, which may be null; other items go to the
        // superclass.
        if (item.getItemId() == R.id.crop_done_menu_item) {
            Intent intent = new Intent();
            intent.putExtra(CROPPED_URI_KEY, getUriFromCrop());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            val = true;
        } else {
            val = super.onOptionsItemSelected(item);
        }

        return val;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext=activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageUri = getArguments().getParcelable(IMAGE_URI_KEY);
        setHasOptionsMenu(true);
    }

    @Override
    public String getViewTrackerConstant() {
        return "crop";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.cropper, container, false);
        // Reset with each new view, so the next menu prepare loads the image into a recreated
        // view.
        mImageLoaded = false;
        ButterKnife.inject(this, view);

        return view;
    }

    @Override
    protected void trackFragmentView() {
        // don't track this
    }

    /**
     * Inserts the cropped bitmap into the media store titled crop and returns what
     * Utils.getRealPathFromURI gives for the new entry; returns null when the view is gone, the
     * insert gives an empty string, or an exception is thrown.
     */
    private Uri getUriFromCrop() {
        Uri cropUri = null;
        if (mCropImageView != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap inImage = mCropImageView.getCroppedImage();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            try {
                String cropUriString = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), inImage, "crop", null);
                if (StringUtils.isNotEmpty(cropUriString)) {
                    cropUri = Utils.getRealPathFromURI(mContext, Uri.parse(cropUriString));
                }
            } catch (Exception e) {
                DDLog.e(LogUtils.getTag(getClass()), "Error creating image file", e);
            }
        }
        return cropUri;
    }
}
