/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a map that draws nothing but keeps what it is given: its type, camera, UI settings,
 * markers, shapes and tile overlays. Moving the camera tells the camera-change listener at once.
 * The visible region is the camera target alone, since nothing is laid out on screen.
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
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    private static final float MAX_ZOOM_LEVEL = 21f;

    private int mMapType;
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mOnCameraChangeListener;
    /** Kept only: nothing is drawn, so no marker is ever tapped. */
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
