/*
 * Uploads one or more images to the server in the background. Static helpers build an intent
 * holding an item id, a URI list and flags, and onHandleIntent processes that intent on the
 * service's worker thread. Each image is decoded, downsampled, orientation-corrected and
 * JPEG-encoded twice: once to confirm every image encodes and to sum the sizes, then again for the
 * upload. A foreground notification is shown between the two passes, and after each send the
 * matching media-store row is deleted. Results reach listeners through a local broadcast for each
 * server response and, after the loop, a toast and an EventBus event posted on the main thread.
 */
package me.welretor.api.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.events.PhotoUploadedEvent;
import me.welretor.image.ImageResizerUtil;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class ImageUploadService extends IntentService {

    /**
     * Name handed to IntentService, which uses it for its worker thread.
     */
    public static final String SERVICE_NAME = "ImageUploaderService";
    /**
     * The flag keys below are read with hasExtra, so only their presence counts, not the boolean
     * value stored.
     */
    public static final String ITEM_ID_KEY = "itemId";
    public static final String IMAGE_URIS_KEY = "imageUris";
    public static final String IS_CHECKIN_KEY = "isCheckinPhoto";
    public static final String IS_PROFILE_PHOTO_KEY = "isProfilePhoto";
    public static final String IS_CONTACT_PHOTO_KEY = "isContactPhoto";

    /**
     * Id passed to startForeground; stopForeground(true) removes this notification again.
     */
    public static final int NOTIFICATION_ID = 2603;

    /**
     * Action of the local broadcast sent for each server response, carrying the returned Image
     * under PHOTO_UPLOAD_RESULT_KEY.
     */
    public static final String PHOTO_UPLOADED_ACTION = "me.welretor.photo_uploaded";
    public static final String PHOTO_UPLOAD_RESULT_KEY = "photoUploadResult";

    private static final String TAG = ImageUploadService.class.getSimpleName();

    private final IBinder mBinder = new ImageUploadBinder();

    /**
     * getContentText and getTickerText read this list's size, so it must be filled before
     * updateNotification runs.
     */
    private ArrayList<Uri> mImageUris = new ArrayList<>();
    /**
     * Sum of encoded lengths, added to during the first pass over the URIs.
     */
    private int mImagesSize = 0;
    private int mBytesUploaded = 0;
    /**
     * Zero-based index of the photo being sent; getContentText shows it plus one, so index 0 of 3
     * photos gives the arguments (1, 3).
     */
    private int mCurrentlyUploadingPhoto = 0;
    private boolean mIsCheckinPhoto = false;
    private boolean mIsProfilePhoto = false;
    private boolean mIsContactPhoto = false;

    /**
     * Holds a check-in id or a user id, depending on which helper built the intent.
     */
    private String mCheckinId;

    /**
     * Wraps the single URI in a list so it follows the same multi-photo path.
     */
    public static void uploadCheckinPhoto(Context context, String checkinId, Uri imageUri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(imageUri);
        uploadCheckinPhotos(context, checkinId, uris);
    }

    public static void uploadCheckinPhotos(Context context, String checkinId, ArrayList<Uri> imageUris) {

        Intent intent = createIntent(context, checkinId, imageUris);
        intent.putExtra(IS_CHECKIN_KEY, true);
        context.startService(intent);
    }

    /**
     * Only the profile flag is set; the userId is stored under ITEM_ID_KEY, but uploadPhoto's
     * profile branch does not pass it on.
     */
    public static void uploadProfilePhotos(Context context, String userId, Uri imageUri) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(imageUri);
        Intent intent = createIntent(context, userId, uris);
        intent.putExtra(IS_PROFILE_PHOTO_KEY, true);
        context.startService(intent);
    }

    /**
     * Sets both flags: the contact flag switches decoding to loadContactPhotoThumbnail, and the
     * profile flag selects the profile upload.
     */
    public static void uploadContactProfilePhoto(Context context, String userId, Uri imageUri){
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(imageUri);
        Intent intent = createIntent(context, userId, uris);
        intent.putExtra(IS_PROFILE_PHOTO_KEY, true);
        intent.putExtra(IS_CONTACT_PHOTO_KEY, true);
        context.startService(intent);
    }

    /**
     * The list is stored as a Serializable extra, which is why onHandleIntent reads it back with
     * getSerializableExtra and an unchecked cast.
     */
    private static Intent createIntent(Context context, String checkinId, ArrayList<Uri> imageUris) {
        Intent intent = new Intent(context, ImageUploadService.class);
        intent.putExtra(ITEM_ID_KEY, checkinId);
        intent.putExtra(IMAGE_URIS_KEY, imageUris);

        return intent;
    }

    /**
     * No-argument constructor so the system can create the service from the manifest.
     */
    public ImageUploadService() {
        super(SERVICE_NAME);
    }

    public ImageUploadService(String name) {
        super(name);
    }

    /**
     * A bound client gets this instance through the binder; onHandleIntent still runs only for
     * intents passed to startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {

        mCheckinId = intent.getStringExtra(ITEM_ID_KEY);
        mCurrentlyUploadingPhoto = 0;
        // Null when the extra is missing; the list then stays empty, both loops are skipped, and
        // the success toast and event are still posted.
        ArrayList<Uri> imageUris = (ArrayList<Uri>) intent.getSerializableExtra(IMAGE_URIS_KEY);
        mImageUris.clear();
        if (imageUris != null) {
            // The list is replaced at the start of each intent, so it holds only this intent's
            // URIs.
            mImageUris.addAll(imageUris);
        }
        mIsCheckinPhoto = (intent.hasExtra(IS_CHECKIN_KEY));
        mIsProfilePhoto = (intent.hasExtra(IS_PROFILE_PHOTO_KEY));
        mIsContactPhoto = (intent.hasExtra(IS_CONTACT_PHOTO_KEY));

        // Calculating total file size to upload - making sure we can encode all photos
        for (Uri uri : mImageUris) {
            byte[] resizedPhoto = getImageBytes(uri);
            if (resizedPhoto == null || resizedPhoto.length == 0) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }
            mImagesSize += resizedPhoto.length;
        }

        // Called after the first pass, so the text uses the final URI count; the progress bar is
        // indeterminate and is not updated per photo.
        updateNotification();

        // Re-encoding photos and uploading them to the server
        for (Uri uri : mImageUris) {
            byte[] resizedPhoto = getImageBytes(uri);
            if (resizedPhoto == null || resizedPhoto.length == 0) {
                showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
                return;
            }

            // False means starting the request threw; uploadPhoto has already shown the error and
            // left the foreground, so this method only returns.
            if (!uploadPhoto(getBaseContext(), mCheckinId, resizedPhoto)) {
                return;
            }

            // Deleting the image from the media store.
            try {
                // Removes media-store rows whose DATA column equals uri.getPath(); any failure is
                // logged and the batch continues.
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{uri.getPath()});
            } catch (Exception e) {
                DDLog.e(TAG, e.getLocalizedMessage(), e);
            }

            mCurrentlyUploadingPhoto++;
        }
        stopForeground(true);
        // The toast and the EventBus post go to the main looper because onHandleIntent runs on the
        // worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getSuccessfulToastText(), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new PhotoUploadedEvent());
            }
        });

        mImageUris.clear();
    }

    /**
     * Does not stop the service or the current loop; each caller returns right after calling it.
     */
    private void showErrorMessageAndQuit(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
        stopForeground(true);
    }

    /**
     * Returns an empty array, not null, on any failure; callers treat empty and null the same.
     */
    private byte[] getImageBytes(Uri imageUri) {
        byte[] resizedImageBytes;
        try {
            // Target bounds for decodeSampledBitmapFromFile; the contact-photo branch does not use
            // them.
            int width = getBaseContext().getResources().getInteger(R.integer.upload_image_width);
            int height = getBaseContext().getResources().getInteger(R.integer.upload_image_height);
            
            // Falls back to the URI's own path when no file path is resolved; the filename is also
            // used for orientation correction.
            Uri path = Utils.getRealPathFromURI(getApplicationContext(), imageUri);
            String filename;
            if(path == null)
            	filename =  imageUri.getPath();
            else
            	filename = path.toString();
            
            // Using library to downsample images
            Bitmap myBitmap;
            
            if (mIsContactPhoto) {
            	myBitmap = loadContactPhotoThumbnail(imageUri.toString());
            }
            else{
	            myBitmap = ImageResizerUtil.decodeSampledBitmapFromFile(filename, width, height);
            }
            
            // Also runs on contact thumbnails, using the filename derived from the contact URI.
            myBitmap = UIUtils.correctImageOrientation(filename, myBitmap, true);

            // Covers a null from either decode branch and from orientation correction.
            if (myBitmap == null) {
                return new byte[0];
            }

            // The capacity is only a starting size: a 1000-pixel-tall bitmap gives round(1000 *
            // 1000 * 0.9) = 900000 bytes, and the stream grows past that if needed.
            ByteArrayOutputStream streamBitmap = new ByteArrayOutputStream((int) Math.round(myBitmap.getHeight() * myBitmap.getHeight() * 0.9));
            // Quality 100 keeps the highest JPEG quality, so the size is limited only by the
            // downsampling.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamBitmap);
            resizedImageBytes = streamBitmap.toByteArray();
            DDLog.i(TAG, "Encoded image size: " + resizedImageBytes.length);
        } catch (java.lang.Exception e) {
            DDLog.e(TAG, e.getLocalizedMessage(), e);
            resizedImageBytes = new byte[0];
        } catch (java.lang.OutOfMemoryError e) {
            DDLog.e(TAG, e.getLocalizedMessage(), e);
            resizedImageBytes = new byte[0];
        }

        return resizedImageBytes;
    }
    
    /**
     * Returns null if the descriptor cannot be opened or decoding fails; getImageBytes turns that
     * null into an empty array.
     */
    private Bitmap loadContactPhotoThumbnail(String photoData) {

		AssetFileDescriptor afd = null;
		Bitmap thumbnail = null;
		try {
			Uri thumbUri;
			// On Honeycomb and later the string is parsed as a full URI; before that it is
			// appended to the legacy Contacts content URI, followed by "photo".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				thumbUri = Uri.parse(photoData);
			} else {
				thumbUri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI, photoData), "photo");
			}

			afd = getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			FileDescriptor fileDescriptor = afd.getFileDescriptor();
			if (fileDescriptor != null) {
				// Decodes at full size; no sampling options are passed.
				thumbnail = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
			}
		} catch (FileNotFoundException e) {
			DDLog.e(TAG, e.getMessage(), e);
		} finally {
			// The descriptor is closed whether decoding succeeded or not.
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					DDLog.e(TAG, e.getMessage(), e);
				}
			}
		}

		return thumbnail;
	}

    /**
     * The check-in flag wins over the profile flag. Contact photos also carry the profile flag, so
     * they take the profile branch, where entityId is not used. With neither flag set, nothing is
     * uploaded. Returns false, after showing the error, when the upload could not be sent.
     */
    protected boolean uploadPhoto(Context context, String entityId, final byte[] imageBytes) {

        try {
            if (mIsCheckinPhoto) {

                // Only starts the request; the broadcast is sent from the callback once the server
                // responds.
                ServerApi.uploadImage(entityId, imageBytes, new NetworkRequestCallBack<Image>() {

                    @Override
                    protected void handleResponse(ApiResponse<Image> response) {

                        Intent intent = new Intent();
                        intent.setAction(PHOTO_UPLOADED_ACTION);
                        intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, response.getValue());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
            }
            else if (mIsProfilePhoto) {
                ServerApi.uploadProfileImage(imageBytes, new NetworkRequestCallBack<Image>() {
                    @Override
                    protected void handleResponse(ApiResponse<Image> response) {
                        Intent intent = new Intent();
                        intent.setAction(PHOTO_UPLOADED_ACTION);
                        intent.putExtra(PHOTO_UPLOAD_RESULT_KEY, response.getValue());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
            }
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
            showErrorMessageAndQuit(getString(R.string.error_uploading_photo_));
            return false;
        }
        return true;
    }

    private void updateNotification() {
        // Showing notification
        Intent notificationIntent = ActivityFeedFragmentActivity.createIntent(getBaseContext());
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for this
        // intent and creates a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(getBaseContext());

        b.setContentTitle(getString(R.string.image_upload)).setColor(UIUtils.getPrimaryColor(getApplicationContext()))
         .setLargeIcon(UIUtils.getAppIconAsBitmap(getApplicationContext()))
         .setContentText(getContentText()).setSmallIcon(R.drawable.notifications_icon)
         .setProgress(0, 0, true)
         .setTicker(getTickerText()).setContentIntent(contentIntent);
        
        Notification notification = b.build();
        // Keeps the service in the foreground until stopForeground(true) runs, on success or on
        // error.
        startForeground(NOTIFICATION_ID, notification);
    }

    private String getContentText() {
        // One photo gets the plain text; any other count gets the "x of y" string with the
        // one-based index.
        if (mImageUris.size() == 1) {
            return getString(R.string.uploading_photo_);
        }
        return getString(R.string.uploading_photo_blank_of_blank, (mCurrentlyUploadingPhoto+1), mImageUris.size());
    }

    private String getTickerText() {
        if (mImageUris.size() == 1) {
            return getString(R.string.uploading_photo_);
        }
        return getString(R.string.uploading_photos_);
    }

    private String getSuccessfulToastText() {
        return getString(R.string.photo_uploaded);
    }

    public class ImageUploadBinder extends Binder {

        /**
         * Package-private accessor that gives a bound client the running service instance.
         */
        ImageUploadService getsService() {
            return ImageUploadService.this;
        }
    }
}
