package me.welretor.views.microappnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipException;

import me.welretor.image.Utils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * AssetLoader
 * <p/>
 * Manages asset images for mobile app devices that can handle a full bitmap.
 */
public class ZipAssetLoader {

  private static final String TAG = LogUtils.getTag(ZipAssetLoader.class);

  /**
   * 2 MB budget, with entries weighed in bytes by sizeOf below, so e.g. a 100x100 ARGB_8888 bitmap
   * (40,000 bytes) uses about 2% of it.
   */
  private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 2; // 2 MB

  private Context mContext;
  private LruCache<String, Bitmap> mDecodedZipImageCache;
  private final Map<ImageView, ZipImageWorkerTask> mImageTasks = new WeakHashMap<>();

  public ZipAssetLoader(FragmentActivity activity) {

    ZipImageCacheProviderFragment zipCacheProviderFragment = ZipImageCacheProviderFragment.findOrCreateCacheProviderFragment(activity.getSupportFragmentManager());

    // The cache lives in a retained fragment so decoded bitmaps survive activity recreation; a new
    // cache is only built when none was stored.
    mDecodedZipImageCache = (LruCache<String, Bitmap>) zipCacheProviderFragment.getObject();

    if (mDecodedZipImageCache == null) {
      mDecodedZipImageCache = new LruCache<String, Bitmap>(IMAGE_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // The cache size will be measured in bytes rather than number of items.
          return Utils.getBitmapSize(value);
        }
      };

      zipCacheProviderFragment.setObject(mDecodedZipImageCache);
    }
    mContext = activity;
  }

  public Bitmap getCachedImage(String fileName) {
    Bitmap bitmap = null;

    if (mDecodedZipImageCache != null && !StringUtils.isEmpty(fileName)) {
      bitmap = mDecodedZipImageCache.get(fileName);
    }

    return bitmap;
  }

  /**
   * Sets the {@code imageView}'s bitmap to a drawable from a zip file if found in the cache or we found it by looking directly for it.
   *
   * @param imageView      the {@link ImageView} on which to place the bitmap
   * @param fileName       the filename inside the zip
   * @param imageType      the type of image path to use for referencing
   */
  public void loadImage(ImageView imageView, String fileName, CloudConfigFileManager.ImageType imageType) {
    Bitmap bitmap = null;

    if (mDecodedZipImageCache != null && !StringUtils.isEmpty(fileName)) {
      bitmap = mDecodedZipImageCache.get(fileName);
    }

    mImageTasks.remove(imageView);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else if (!StringUtils.isEmpty(fileName)) {
      // Each call starts a new task, so repeated binds of the same uncached icon can decode it
      // more than once before the first result reaches the cache.
      ZipImageWorkerTask task = new ZipImageWorkerTask(imageView, imageType);
      mImageTasks.put(imageView, task);
      task.execute(fileName);
    }
  }

  /**
   * This AsyncTask is responsible for loading cloudConfig images from the zip file.
   * By specifiying a {@code imageView}, that image will be set with its bitmap.
   */
  private class ZipImageWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private final CloudConfigFileManager.ImageType mType;

    public ZipImageWorkerTask(ImageView imageView,  CloudConfigFileManager.ImageType imageType) {
      // Use a WeakReference to ensure the ImageView can be garbage collected
      imageViewReference = new WeakReference<>(imageView);
      mType = imageType;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
      final String imageName = params[0];
      final ImageView imageView = imageViewReference.get();

      // Once the view has been collected the decode is skipped, and nothing is cached for that
      // file.
      if (imageView == null) {
        return null;
      }

      Bitmap bitmap = null;

      try {

        bitmap = getBitmapFromFleCache(imageName);

        if (bitmap != null) {
          // Cached from the background thread; the support LruCache synchronizes its own access.
          mDecodedZipImageCache.put(imageName, bitmap);
        }

      } catch (ZipException e) {
        DDLog.e(TAG, e.getLocalizedMessage(), e);
      } catch (NullPointerException npe) {
        DDLog.e(TAG, npe.getLocalizedMessage(), npe);
      } catch (IOException e) {
        DDLog.e(TAG, e.getLocalizedMessage(), e);
      }

      return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
      ImageView imageView = imageViewReference.get();
      // A null result, whether from a failed read or a collected view, leaves the current image in
      // place.
      if (imageView != null && bitmap != null && mImageTasks.get(imageView) == this) {
        mImageTasks.remove(imageView);
        imageView.setImageBitmap(bitmap);
      }
    }

    private Bitmap getBitmapFromFleCache(String fileName) throws NullPointerException, IOException {
      if (mContext != null) {
        return CloudConfigFileManager.readImageFromAssetsZip(fileName, mContext, mType);
      } else {
        return null;
      }
    }
  }
}
