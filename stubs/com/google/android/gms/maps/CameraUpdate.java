/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a camera move, to a position or to the centre of bounds at the current zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        mPosition = position;
        mBounds = bounds;
    }

    CameraPosition apply(CameraPosition current) {
        return mPosition != null ? mPosition : CameraPosition.fromLatLngZoom(mBounds.getCenter(), current.zoom);
    }
}
