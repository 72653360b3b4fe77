package me.welretor.ui.map;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Chooses the floor plan tiles for the screen: dense screens get the 512 pixel tiles (their URLs
 * end in "_512"), others the 256 pixel ones. The plan has a fixed number of zoom levels.
 */
public class ResolutionTileManager {

    private static final int TILE_SIZE = 256;
    private static final int HIGH_RESOLUTION_TILE_SIZE = 512;
    private static final int NUMBER_OF_ZOOM_LEVELS = 4;
    private static final String HIGH_RESOLUTION_SUFFIX = "_512";

    private final boolean mIsHighResolution;

    public ResolutionTileManager(Context context) {
        mIsHighResolution = context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    public int getTileSize() {
        return mIsHighResolution ? HIGH_RESOLUTION_TILE_SIZE : TILE_SIZE;
    }

    public int getNumberOfZoomLevels() {
        return NUMBER_OF_ZOOM_LEVELS;
    }

    public String getImageUrlSuffix() {
        return mIsHighResolution ? HIGH_RESOLUTION_SUFFIX : "";
    }
}
