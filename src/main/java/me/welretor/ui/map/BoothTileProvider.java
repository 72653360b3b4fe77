/*
 * Supplies map tiles by downloading PNG images over HTTP, with OkHttp keeping up to 50 MB of
 * responses in a tiles folder under the app cache directory. getTile asks getTileUrl for an
 * address, which folds the map's zoom and x/y into the tile set's own numbering through
 * createPosition, rejects positions outside the grid for that zoom and appends the resolution
 * suffix. A failed response for an address ending in "_512.png" is retried with the suffix
 * removed; other failed responses, read errors and out-of-range positions give NO_TILE. The URL
 * template, event id and level id are fixed at construction.
 */
package me.welretor.ui.map;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BoothTileProvider implements TileProvider {

    public static final String TILE = "Tile";

    private static final String TAG = LogUtils.getTag(BoothTileProvider.class);
    /**
     * The field initialiser runs before the constructor, which replaces this template with the
     * event id and level id filled in.
     */
    private String baseTitleUrl = WelreTorApplication.getInstance().getMapTilesUrl();
    private int mWidth;
    private int mHeight;
    /**
     * Number of zoom levels in the tile set; normalised zooms above it get no URL.
     */
    private final int mMaxZoomLevel;
    private int mStartZoom;
    private ResolutionTileManager resolutionTileManager;
    /**
     * Half of 2^startZoom; x and y are reduced modulo this value, so start zoom 17 gives 65536 and
     * x = 65540 becomes 4.
     */
    private double mCenterXY;

    protected OkHttpClient client;

    public final static int CACHE_SIZE = 52428800; // 50 mb
    public static final int BYTE_ARRAY_SIZE = 4096; // 4k

    public BoothTileProvider(int startZoom, String mapLevelId, ResolutionTileManager resolutionTileManager) {
        mWidth = resolutionTileManager.getTileSize();
        mHeight = resolutionTileManager.getTileSize();
        mMaxZoomLevel = resolutionTileManager.getNumberOfZoomLevels();
        mStartZoom = startZoom;
        this.resolutionTileManager = resolutionTileManager;
        mCenterXY = Math.pow(2.0d, mStartZoom) / 2;
        // String.format fills the template with the event config id and then the map level id.
        baseTitleUrl = String.format(baseTitleUrl, EventConfigManager.getInstance(WelreTorApplication.getInstance()).getEventConfig().getId(), mapLevelId);

        // Use caching mechanism to store the tiles to the disk
        Cache cache = new Cache(new File(WelreTorApplication.getInstance().getCacheDir(), "tiles"), CACHE_SIZE);
        // Each provider builds its own client and cache over the shared tiles folder, so a
        // repeated request can be answered from disk.
        client = new OkHttpClient.Builder()
                .cache(cache)
                .build();
    }

    /**
     * Returns null when the normalised zoom exceeds the level count, when x or y lies past the
     * last index for that zoom, or when the built string is not a valid URL.
     */
    public URL getTileUrl(int x, int y, int zoom) {
        URL tileUrl = null;
        PositionInfo position = createPosition(x, y, zoom);
        if (position.normalizedZoom <= mMaxZoomLevel) {
            // For example, normalised zoom 3 allows indices 0 to 7.
            int max = getMaxPos(position.normalizedZoom);
            if (position.normalizedX <= max && position.normalizedY <= max) {
                String tileURl = createTileURL(position.normalizedZoom, position.normalizedX, position.normalizedY, resolutionTileManager.getImageUrlSuffix());
                try {
                    tileUrl = new URL(tileURl);
                } catch (MalformedURLException e) {
                    DDLog.e(TILE, e.getLocalizedMessage(), e);
                }
            }
        }

        return tileUrl;
    }

    private PositionInfo createPosition(int x, int y, int zoom) {
        PositionInfo position = new PositionInfo();
        position.normalizedZoom = getNormalizedZoom(zoom);
        position.normalizedX = getNormalizedPos(x);
        position.normalizedY = getNormalizedPos(y);
        return position;
    }

    /**
     * Last valid tile index at a zoom, 2^zoom - 1; the two explicit cases give the same 0 and 1 as
     * the formula.
     */
    protected int getMaxPos(int zoom) {
        int max = 0;
        switch (zoom) {
            case 0:
                max = 0;
                break;
            case 1:
                max = 1;
                break;
            default:
                max = (int) Math.pow(2, zoom) - 1;
        }
        return max;
    }

    private int getNormalizedPos(int pos) {
        // Floating-point modulo, then truncated to int.
        return (int) (pos % mCenterXY);
    }

    private int getNormalizedZoom(int zoom) {
        // Map zoom modulo the start zoom: with start zoom 17, zoom 19 becomes 2 and zoom 17
        // becomes 0. The start zoom must be non-zero, or integer modulo throws
        // ArithmeticException.
        return zoom % mStartZoom;
    }

    @NonNull
    private String createTileURL(int normalizedZoom, int normalizedX, int normalizedY, String imageUrlSuffix) {
        // Example: base + "_2_3_1" + suffix + ".png"; an empty suffix gives the fallback form.
        return this.baseTitleUrl + "_" + normalizedZoom + "_" + normalizedX + "_" + normalizedY + imageUrlSuffix + ".png";
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = null;
        URL tileUrl = getTileUrl(x, y, zoom);

        if (tileUrl != null) {
            // Repeat with the fallback url until a tile has been decided on
            while (tile == null) {
                // Per-attempt resources, closed in the finally block before the next pass.
                InputStream inputStream = null;
                ResponseBody body = null;
                try {

                    Request request = new Request.Builder()
                            .url(tileUrl)
                            .build();

                    Response response = client.newCall(request).execute();
                    body = response.body();

                    if (response.isSuccessful()) {
                        inputStream = body.byteStream();
                        // Width and height are both the tile size, and the byte array holds the
                        // whole encoded image.
                        tile = new Tile(mWidth, mHeight, readInputStream(inputStream));
                    } else {

                        DDLog.e(TILE, "Response failed for " + tileUrl);

                        // Try again
                        if (tileUrl.toString().endsWith("_512.png")) {
                            // Only an address ending in "_512.png" gets a second try; the position
                            // is recomputed and checked again before the suffix-free URL is built.
                            PositionInfo position = createPosition(x, y, zoom);
                            if (position.normalizedZoom > mMaxZoomLevel) {
                                DDLog.e(TILE, "getTile zoom " + position.normalizedZoom + " greater than max=" + mMaxZoomLevel + " returning null");
                                tile = NO_TILE;
                            } else {
                                DDLog.d(TILE, "getTile normalizedX= " + position.normalizedX + " normalizedY= " + position.normalizedY + " normalizedZoom=" + position.normalizedZoom);
                                int max = getMaxPos(position.normalizedZoom);
                                if (position.normalizedX > max || position.normalizedY > max) {
                                    DDLog.e(TILE, "getTile x/y out of range of max=" + max + " returning null");
                                    tile = NO_TILE;
                                } else {
                                    tileUrl = new URL(createTileURL(position.normalizedZoom, position.normalizedX, position.normalizedY, ""));
                                    DDLog.e(TILE, "Trying new tile " + tileUrl);
                                    // Left null so the loop requests the new address.
                                    tile = null;
                                }

                            }
                        } else {
                            DDLog.e(TILE, "Could not find " + tileUrl);
                            tile = NO_TILE;
                        }

                    }

                } catch (IOException e) {
                    DDLog.e(TILE, "Could not read image from " + tileUrl);
                    // A network or read error gives up at once, with no fallback attempt.
                    tile = NO_TILE;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            DDLog.e(TILE, "Problems closing " + tileUrl);
                        }
                    }
                    if (body != null) {
                        body.close();
                    }
                }
            }

            return tile;

        }
        // No URL exists for this position, so the map is told there is no tile here.
        return NO_TILE;
    }

    /**
     * Copies the whole stream into memory through writeToOutputStream in 4 KB chunks.
     */
    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Read the data into a byte array, it's too large to read at once.
        byte[] byteArray = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            writeToOutputStream(inputStream, baos);
            byteArray = baos.toByteArray(); // Read tile data
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
        return byteArray;
    }

    private static long writeToOutputStream(InputStream inputStream, OutputStream outstream)
            throws IOException {
        byte[] buffer = new byte[BYTE_ARRAY_SIZE];
        long count = 0;
        int n;
        // read returns -1 at end of stream; each chunk of n bytes is written and added to the
        // count.
        while ((n = inputStream.read(buffer)) != -1) {
            outstream.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    static class PositionInfo {
        int normalizedX;
        int normalizedY;
        int normalizedZoom;
    }

}
