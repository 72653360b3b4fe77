/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): the part of the map on screen, which here is the camera target alone.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final LatLng mTarget;

    Projection(LatLng target) {
        mTarget = target;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(mTarget, mTarget));
    }
}
