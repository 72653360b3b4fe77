package me.welretor.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.CropActivity;
import me.welretor.image.CropFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Lets the user take a photo or pick one from the gallery, has it cropped to a square in
 * CropActivity, and hands the cropped image to the CroppedPhotoHandler. The host forwards its
 * onActivityResult and onRequestPermissionsResult (codes 123 and 124) here.
 */
public class PhotoPicker {

    public interface CroppedPhotoHandler {
        void handleCroppedPhoto(Uri imageUri);
    }

    private static final int CAMERA_PERMISSION_REQUEST = 123;
    private static final int GALLERY_PERMISSION_REQUEST = 124;
    private static final int TAKE_PHOTO_REQUEST = 1231;
    private static final int PICK_PHOTO_REQUEST = 1232;
    private static final int CROP_PHOTO_REQUEST = 1233;

    private final Activity mActivity;
    private final Fragment mFragment;
    private final CroppedPhotoHandler mHandler;

    public PhotoPicker(Activity activity, CroppedPhotoHandler handler) {
        mActivity = activity;
        mFragment = null;
        mHandler = handler;
    }

    public PhotoPicker(Fragment fragment, CroppedPhotoHandler handler) {
        mActivity = null;
        mFragment = fragment;
        mHandler = handler;
    }

    /**
     * Offers camera or gallery; cancelling the dialog tracks an action metric named
     * cancelIdentifier with the given builder's metadata.
     */
    public void showSelectPhotoDialog(final String cancelIdentifier, final MetricBuilder cancelMetricBuilder) {
        String[] choices = { getActivity().getString(R.string.menu_menu_take_photo), getActivity().getString(R.string.choose_from_gallery) };
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_profile_photo)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else {
                            pickPhoto();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (StringUtils.isNotBlank(cancelIdentifier) && cancelMetricBuilder != null) {
                            cancelMetricBuilder.setMetricType("action").setIdentifier(cancelIdentifier).track();
                        }
                    }
                })
                .show();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST:
                // Without an output file the camera returns its picture as a bitmap extra; it is
                // stored in the media store so the crop screen can load it by URI.
                Bitmap photo = (Bitmap) data.getParcelableExtra("data");
                if (photo != null) {
                    String stored = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), photo, "photo", null);
                    if (StringUtils.isNotEmpty(stored)) {
                        startCrop(Uri.parse(stored));
                    }
                }
                break;
            case PICK_PHOTO_REQUEST:
                if (data.getData() != null) {
                    startCrop(data.getData());
                }
                break;
            case CROP_PHOTO_REQUEST:
                Uri cropped = data.getParcelableExtra(CropFragment.CROPPED_URI_KEY);
                if (cropped != null) {
                    mHandler.handleCroppedPhoto(cropped);
                }
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            takePhoto();
        } else if (requestCode == GALLERY_PERMISSION_REQUEST) {
            pickPhoto();
        }
    }

    private void takePhoto() {
        if (hasPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST)
                && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                    || hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, CAMERA_PERMISSION_REQUEST))) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
        }
    }

    private void pickPhoto() {
        if (hasPermission(Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE, GALLERY_PERMISSION_REQUEST)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_PHOTO_REQUEST);
        }
    }

    private void startCrop(Uri imageUri) {
        startActivityForResult(CropActivity.createIntent(getActivity(), imageUri), CROP_PHOTO_REQUEST);
    }

    /**
     * Asks for the permission when it is missing; the answer comes back through
     * onRequestPermissionsResult.
     */
    private boolean hasPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (mFragment != null) {
            mFragment.requestPermissions(new String[] { permission }, requestCode);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[] { permission }, requestCode);
        }
        return false;
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private Activity getActivity() {
        return mFragment != null ? mFragment.getActivity() : mActivity;
    }
}
