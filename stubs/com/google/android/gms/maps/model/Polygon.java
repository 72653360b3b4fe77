/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): a Polygon on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends MapContent<PolygonOptions> {

    public Polygon(List<Object> mapContents, PolygonOptions options) {
        super(mapContents, options);
    }
}
