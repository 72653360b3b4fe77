/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a Marker on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker extends MapContent<MarkerOptions> {

    public Marker(List<Object> mapContents, MarkerOptions options) {
        super(mapContents, options);
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }
}
