/*
 * Stand-in for the Google Maps renderer (play-services-maps needs Google Play services and AndroidX, not had here): something the map holds (a marker, shape or tile overlay), made from its options, until
 * remove() takes it off the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

abstract class MapContent<O> {

    private final List<Object> mMapContents;
    final O mOptions;

    MapContent(List<Object> mapContents, O options) {
        mMapContents = mapContents;
        mOptions = options;
    }

    public void remove() {
        mMapContents.remove(this);
    }
}
