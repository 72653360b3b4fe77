/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a Polyline on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline extends MapContent<PolylineOptions> {

    public Polyline(List<Object> mapContents, PolylineOptions options) {
        super(mapContents, options);
    }

    public List<LatLng> getPoints() {
        return mOptions.getPoints();
    }
}
