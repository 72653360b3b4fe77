/*
 * Shows a floor map built only from custom tile overlays on a Google map, and keeps the camera
 * inside the area those tiles cover. onCreateView must run before onMapCreated, because the tile
 * manager it creates is read there to derive the projection scale, the map bounds and the start
 * camera. Once the map arrives, every camera change goes through baseOnCameraChange, which raises
 * a low zoom and pans back into bounds. createMapTiles keeps one overlay per level id in
 * mTiledOverlayHashMap and shows only the requested one.
 */
package me.welretor.ui.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.MapLevel;
import me.welretor.ui.BaseFragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class BaseMapFragment extends BaseFragment implements DDSupportMapFragment.OnMapCreatedListener {

    /**
     * Any camera zoom below this is raised back to it in baseOnCameraChange.
     */
    protected static final float MAPS_MINIMUM_ZOOM_LEVEL = 17.5f;
    protected static final int FOCUS_ZOOM_CORRECTION = 3;
    /**
     * Booth coordinates run on a 0 to 1000 scale; MapPositionProvider divides by this to reach
     * tile pixels, and onMapCreated uses it in the origin offset.
     */
    protected static final int SCALE_FACTOR = 1000;

    protected Context mContext;
    protected GoogleMap mGoogleMap;
    protected MapPositionProvider mMapPositionProvider;
    /**
     * Set in onMapCreated from the projected corners of the tile square and null until then, so
     * baseOnCameraChange relies on onMapCreated having run first.
     */
    protected LatLngBounds mMapLatLngBounds;
    protected LatLng mMapNEBound;
    protected LatLng mMapSWBound;

    /**
     * Keyed by map level id; overlays are only hidden or shown again, never removed.
     */
    protected Map<String, TileOverlay> mTiledOverlayHashMap = new HashMap<>();
    private ResolutionTileManager mResolutionTileManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the tile manager, the StateManager lookups and the toast.
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here rather than in onMapCreated, which reads it at once; a map callback
        // arriving before view creation would find it null.
        mResolutionTileManager = new ResolutionTileManager(mContext);
        return inflater.inflate(getLayoutIdToInflate(), container, false);
    }

    @Override
    public void onMapCreated(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // No base map is drawn, so only the tile overlays added later are visible.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // Scale is 2 raised to the zoom gap; for example a max zoom of 21 with 4 tile levels gives
        // 2^17 = 131072, and the same gap is the start zoom for the camera and the tile provider.
        double mapScale = Math.pow(2, (mGoogleMap.getMaxZoomLevel() - mResolutionTileManager.getNumberOfZoomLevels()));
        // Origin offset in scaled pixel space: tile size divided by 2000 times the scale, passed
        // to MapPositionProvider as originXY.
        double mapBase = mResolutionTileManager.getTileSize() / (SCALE_FACTOR * 2.0 * mapScale);
        mMapPositionProvider = new MapPositionProvider(mapScale, mapBase, mResolutionTileManager);
        // Pixel y grows southward, so (tileSize, 0) projects to the north-east corner and (0,
        // tileSize) to the south-west corner of the tile square.
        mMapNEBound = mMapPositionProvider.fromXYToLatLang(mResolutionTileManager.getTileSize(), 0);
        mMapSWBound = mMapPositionProvider.fromXYToLatLang(0, mResolutionTileManager.getTileSize());
        mMapLatLngBounds = new LatLngBounds(mMapSWBound, mMapNEBound);
        // Must follow the provider setup, because the start position is projected through
        // mMapPositionProvider.
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(getStartCameraPosition()));
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                BaseMapFragment.this.baseOnCameraChange(cameraPosition);
            }
        });
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // With no level id, from no stored levels or a blank id, nothing can be drawn, so the user
        // is told and the hosting activity is closed.
        if (mGoogleMap != null && StringUtils.isNotBlank(getMapTilesLevelId())) {
            createMapTiles(getMapTilesLevelId());
        } else {
            Toast.makeText(mContext, R.string.no_map_levels, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

    }

    /**
     * Default layout; a subclass returns its own layout by overriding this.
     */
    protected int getLayoutIdToInflate() {
        return R.layout.google_play_services_error_page;
    }

    protected String getMapTilesLevelId() {
        List<MapLevel> levels = StateManager.getMapLevels(mContext);
        // Uses the first stored level; a null or empty list gives null, which onMapCreated treats
        // as having no map.
        return levels == null || levels.isEmpty() ? null : levels.get(0).getId();
    }

    /**
     * Reads the live camera from mGoogleMap instead of the passed position, and issues a move only
     * when the zoom or a coordinate had to change, so once the camera fits the callback does
     * nothing further.
     */
    protected void baseOnCameraChange(CameraPosition cameraPosition) {
        CameraPosition.Builder builderRecenterCamera = new CameraPosition.Builder();
        // Zoom is always set, to the current value or to the minimum below, while the target is
        // set only when a move is issued.
        builderRecenterCamera.zoom(mGoogleMap.getCameraPosition().zoom);

        double recenterLat = mGoogleMap.getCameraPosition().target.latitude;
        double recenterLong = mGoogleMap.getCameraPosition().target.longitude;

        boolean changeCameraZoom = false;
        boolean changeCameraLat = false;
        boolean changeCameraLong = false;

        if (mGoogleMap.getCameraPosition().zoom < MAPS_MINIMUM_ZOOM_LEVEL) {
            changeCameraZoom = true;
            builderRecenterCamera.zoom(MAPS_MINIMUM_ZOOM_LEVEL);
        }

        // Latitude and longitude spans of the whole tiled area, compared later with the visible
        // spans.
        double _maxLat = Math.abs(mMapLatLngBounds.northeast.latitude - mMapLatLngBounds.southwest.latitude);
        double _maxLong = Math.abs(mMapLatLngBounds.northeast.longitude - mMapLatLngBounds.southwest.longitude);

        // Find out where the viewport is and what size it has
        LatLngBounds _curScreen = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;

        double _hfov = Math.abs(_curScreen.northeast.latitude - _curScreen.southwest.latitude);
        double _vfov = Math.abs(_curScreen.northeast.longitude - _curScreen.southwest.longitude);

        // Check for north/south bounds
        if (_curScreen.northeast.latitude < mMapLatLngBounds.southwest.latitude + _hfov / 2) {
            changeCameraLat = true;
            // Example: map latitudes 0 to 10 and a visible span of 4; if the visible north edge is
            // below 2, the centre becomes 2, so the view's south edge sits on the map's south
            // edge.
            recenterLat = mMapLatLngBounds.southwest.latitude + _hfov / 2;
        } else if (_curScreen.southwest.latitude > mMapLatLngBounds.northeast.latitude - _hfov / 2) {
            changeCameraLat = true;
            recenterLat = mMapLatLngBounds.northeast.latitude - _hfov / 2;
        }

        // Check for exceeding size
        if (changeCameraLat && _hfov > _maxLat) {
            // A view spanning more latitude than the whole map cannot rest against one edge, so
            // the map centre is used instead.
            recenterLat = mMapLatLngBounds.getCenter().latitude;
        }

        // Check for east/west bounds
        if (_curScreen.northeast.longitude < mMapLatLngBounds.southwest.longitude + _vfov / 2) {
            changeCameraLong = true;
            recenterLong = mMapLatLngBounds.southwest.longitude + _vfov / 2;
        } else if (_curScreen.southwest.longitude > mMapLatLngBounds.northeast.longitude - _vfov / 2) {
            changeCameraLong = true;
            recenterLong = mMapLatLngBounds.northeast.longitude - _vfov / 2;
        }

        // Check for exceeding size
        if (changeCameraLong && _vfov > _maxLong) {
            // Same rule as for latitude: a view wider than the map is centred on it.
            recenterLong = mMapLatLngBounds.getCenter().longitude;
        }

        if (changeCameraZoom || changeCameraLat || changeCameraLong) {

            builderRecenterCamera.target(new LatLng(recenterLat, recenterLong));

            // Goes through the overridable animateCamera rather than calling mGoogleMap directly.
            animateCamera(CameraUpdateFactory.newCameraPosition(builderRecenterCamera.build()));
        }
    }

    protected CameraPosition getStartCameraPosition() {
        // Centre pixel of the tile square, shown at the start zoom, the same zoom gap used for
        // mapScale and the tile provider.
        return CameraPosition.fromLatLngZoom(mMapPositionProvider.fromXYToLatLang(mResolutionTileManager.getTileSize() / 2, mResolutionTileManager.getTileSize() / 2), (float) (mGoogleMap.getMaxZoomLevel() - mResolutionTileManager.getNumberOfZoomLevels()));
    }

    /**
     * Hides every overlay whose key differs from the id, ignoring case, then shows the stored
     * overlay for the id or creates it on first use.
     */
    protected void createMapTiles(String mapLevelId) {
        if (mGoogleMap != null && StringUtils.isNotBlank(mapLevelId)) {
            for (String mapKey : mTiledOverlayHashMap.keySet()) {
                if (!mapKey.equalsIgnoreCase(mapLevelId)) {
                    TileOverlay tileOverlay = mTiledOverlayHashMap.get(mapKey);
                    tileOverlay.setVisible(false);
                }
            }

            if (mTiledOverlayHashMap.get(mapLevelId) == null) {
                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                // The provider's start zoom is the integer part of the zoom gap; it folds tile
                // requests relative to this value.
                BoothTileProvider boothTileProvider = new BoothTileProvider((int) ((mGoogleMap.getMaxZoomLevel() - mResolutionTileManager.getNumberOfZoomLevels())), mapLevelId, mResolutionTileManager);
                tileOverlayOptions.tileProvider(boothTileProvider);
                TileOverlay tileOverlay = mGoogleMap.addTileOverlay(tileOverlayOptions);
                // Clear cache if HasMapLevelsUpdated is true
                if (StateManager.getHasMapLevelsUpdated(getActivity())) {
                    tileOverlay.clearTileCache(); // forces reload
                    // The flag is reset right after this overlay clears its cache, so overlays
                    // created later for other levels keep their cached tiles.
                    StateManager.keepHasMapLevelsUpdated(getActivity(), false);
                }
                mTiledOverlayHashMap.put(mapLevelId, tileOverlay);
            } else {
                mTiledOverlayHashMap.get(mapLevelId).setVisible(true);
            }
        }
    }

    /**
     * Single route for corrective camera moves; subclasses may override it.
     */
    protected void animateCamera(com.google.android.gms.maps.CameraUpdate newCameraPosition) {
        mGoogleMap.animateCamera(newCameraPosition);
    }

}
