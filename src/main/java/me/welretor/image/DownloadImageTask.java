package me.welretor.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import me.welretor.R;
import me.welretor.action.AsyncTasker;
import me.welretor.network.NetworkUtils;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class DownloadImageTask extends AsyncTasker<File> {
    private final static String TAG = DownloadImageTask.class.getSimpleName();

    /**
     * Folder under external storage, used only in gallery mode.
     */
    private static final String IMAGE_DIR = "Hive";

    /**
     * Used only when mViewInGallery is false; it may receive a null URI if the scan produced none.
     */
    private IImageDownloadedCallback mImageDownloadedCallback;
    private Context mContext;

    /**
     * Set only for content URIs, together with imageUri, so the orientation copy runs only for
     * images already on the device.
     */
    private boolean isLocal;
    private String imageUri;

    /**
     * Defaults to true, so the two-argument constructor saves to the external folder and opens a
     * viewer.
     */
    private boolean mViewInGallery = true;

    public DownloadImageTask(Context context, String progressMessage) {
        super(context, progressMessage);
        mContext = context;
    }

    public DownloadImageTask(Context context, String progressMessage, boolean viewInGallery) {
        super(context, progressMessage);
        mContext = context;
        mViewInGallery = viewInGallery;
    }

    public void setImageDownloadedCallback(IImageDownloadedCallback cb) {
        mImageDownloadedCallback = cb;
    }

    @Override
    public void onAsynTaskComplete(File downloadedBitmap)
    {
        // A null file means no image was stored.
        if (downloadedBitmap != null) {
            Toast.makeText(mContext, mContext.getString(R.string.image_downloaded), Toast.LENGTH_SHORT).show();
            MediaScannerConnection.scanFile(mContext, new String[]{downloadedBitmap.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (isLocal && uri != null) {
                            updateOrientation(uri);
                        }

                        if (mViewInGallery) {
                            // Without a scanned URI there is nothing to open, so gallery mode
                            // stops here.
                            if (uri == null) {
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            mContext.startActivity(intent);
                        } else {
                            if (mImageDownloadedCallback != null) {
                                mImageDownloadedCallback.imageDownloaded(uri);
                            }
                        }
                    }
                }
            );
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.unable_to_download_image), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public File doTask(String... params) {
        File bitmapFile = null;

        // Only the first parameter is used.
        String url = params[0];

        InputStream inputStream = downloadBitmap(url);
        if (inputStream == null) {
            DDLog.e("No inputstream to download url " + url);
        } else {
            String directoryToStore;
            // Gallery mode writes to the external storage root plus /Hive; otherwise the file goes
            // to the cache directory from Utils.getCacheDir.
            if (mViewInGallery) {
                directoryToStore = Environment.getExternalStorageDirectory().toString() + "/" + IMAGE_DIR;
            }
            else {
                directoryToStore = Utils.getCacheDir(mContext).getAbsolutePath();
            }
            bitmapFile = Utils.storeBitmap(inputStream, directoryToStore);
        }

        return bitmapFile;
    }


    private InputStream downloadBitmap(String url)
    {
        InputStream inputStream;

        if (url.startsWith("content://")) {
            // Content URIs point to an image already on the device
            isLocal = true;
            imageUri = url;
            inputStream = downloadBitmapContentUri(url);
        } else {
            inputStream = downloadBitmapHttp(url);
        }

        return inputStream;
    }

    private InputStream downloadBitmapHttp(String url) {
        InputStream result = null;
        NetworkUtils utils = new NetworkUtils();

        try {
            Request request = new Request.Builder().
                    url(url).
                    build();
            Response response = utils.execute(request);
            // On a non-success status the body text is logged and null is returned, so doTask
            // stores nothing.
            if (!response.isSuccessful()) {
                DDLog.e(response.body().string());
            } else {
                // The body stream is returned unread, for doTask to store.
                result = response.body().byteStream();
            }
        } catch (IOException e) {
            DDLog.e(TAG, "Error downloading image from url: " + url, e);
        }

        return result;
    }

    private InputStream downloadBitmapContentUri(String uriString) {
        InputStream inputStream = null;
        // A null or unreadable URI yields null rather than an exception.
        if (uriString != null) {
            Uri imageUri = Uri.parse(uriString);
            try {
                inputStream = mContext.getContentResolver().openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                DDLog.e(TAG, "Error downloading image from content URI: " + uriString, e);
            }
        }
        return inputStream;
    }

    /**
     * Copies the orientation of the source image onto the newly stored image, if the source has one.
     */
    private void updateOrientation(Uri newDownloadedUri) {
        // An orientation of zero skips the update.
        final int orientation = UIUtils.getOrientation(mContext, Uri.parse(imageUri));
        if (orientation != 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);
            mContext.getContentResolver().update(newDownloadedUri, values, null, null);
        }
    }

}
