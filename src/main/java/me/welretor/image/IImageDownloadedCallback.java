package me.welretor.image;

import android.net.Uri;

/**
 * Told where a downloaded image was stored.
 */
public interface IImageDownloadedCallback {
    void imageDownloaded(Uri uri);
}
