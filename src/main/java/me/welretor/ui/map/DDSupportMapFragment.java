package me.welretor.ui.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of the map screens: once its view exists it hands its map to the listener, so
 * the screen can draw on it.
 */
public class DDSupportMapFragment extends SupportMapFragment {

    public interface OnMapCreatedListener {
        void onMapCreated(GoogleMap googleMap);
    }

    private OnMapCreatedListener mMapCreatedListener;

    public void setMapCreatedListner(OnMapCreatedListener listener) {
        mMapCreatedListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GoogleMap googleMap = getMap();
        if (mMapCreatedListener != null && googleMap != null) {
            mMapCreatedListener.onMapCreated(googleMap);
        }
    }
}
