/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a map that draws nothing but keeps what it is given: its type, camera, UI settings,
 * markers, shapes and tile overlays. Moving the camera tells the camera-change listener at once.
 * The visible region is the camera target alone, since nothing is laid out on screen.
 * In place of a device's screen and touch, it tells what it shows, takes a tap on a marker and
 * gives the tile it shows at a place.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    private static final float MAX_ZOOM_LEVEL = 21f;

    private int mMapType;
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mOnCameraChangeListener;
    /** Told of a tap on a marker (see tap). */
    private OnMarkerClickListener mOnMarkerClickListener;
    private final UiSettings mUiSettings = new UiSettings();
    /** Markers, polygons, polylines and tile overlays on the map; remove() takes one off. */
    private final List<Object> mContents = new ArrayList<>();

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition.target);
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(mContents, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(mContents, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(mContents, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(mContents, options));
    }

    /**
     * What the map shows of this kind (markers, polygons, polylines, tile overlays), in the order
     * it was added: what a user sees on a device, since nothing is drawn here.
     */
    public <T> List<T> getShown(Class<T> type) {
        List<T> shown = new ArrayList<>();
        for (Object content : mContents) {
            if (type.isInstance(content)) {
                shown.add(type.cast(content));
            }
        }
        return shown;
    }

    /**
     * A user's tap on a marker, handed to the marker-click listener as the renderer would.
     */
    public void tap(Marker marker) {
        if (mOnMarkerClickListener != null && mContents.contains(marker)) {
            mOnMarkerClickListener.onMarkerClick(marker);
        }
    }

    /**
     * The tile shown at x, y and zoom: the renderer asks the visible tile overlays for it, the
     * latest first; NO_TILE when none has one.
     */
    public Tile getTile(int x, int y, int zoom) {
        List<TileOverlay> overlays = getShown(TileOverlay.class);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Tile tile = overlays.get(i).isVisible() ? overlays.get(i).getTileProvider().getTile(x, y, zoom) : TileProvider.NO_TILE;
            if (tile != TileProvider.NO_TILE) {
                return tile;
            }
        }
        return TileProvider.NO_TILE;
    }

    private <T> T add(T content) {
        mContents.add(content);
        return content;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
