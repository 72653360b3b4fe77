/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a TileOverlay on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay extends MapContent<TileOverlayOptions> {

    public TileOverlay(List<Object> mapContents, TileOverlayOptions options) {
        super(mapContents, options);
    }

    private boolean mVisible = true;

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * The provider of the overlay's tiles, which the renderer asks for each tile it shows.
     */
    public TileProvider getTileProvider() {
        return mOptions.getTileProvider();
    }

    /**
     * Nothing is drawn, so no tiles are cached.
     */
    public void clearTileCache() {
    }
}
