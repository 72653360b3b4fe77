/*
 * Draws a walking route between two booths on one map level and frames it with the camera.
 * createInstance puts the booths, the full booth list and the level id into arguments, and
 * onCreate reads them back. onCreateView binds the labels and adds a child map fragment. Once it
 * reports the map through onMapCreated, the start and end markers are placed and doWayfinding
 * runs. doWayfinding clears earlier overlays, adds both booth polygons and starts WayfindingTask,
 * which finds the path off the UI thread and then draws it and moves the camera. Swapping the
 * booths repeats the same steps.
 */
package me.welretor.ui.map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public class WayfindingMapFragment extends BaseMapFragment {

	/**
	 * Fraction of the combined booth span added on each side of the camera bounds, so a span of 8
	 * grows by 2 at each edge to 12 in all.
	 */
	private static final double CAMERA_PADDING_PERCENT = .25;
	public static final String ALL_BOOTHS_KEY = "ALL_BOOTHS";
	public static final String FROM_BOOTH_KEY = "FROM_BOOTH";
	public static final String TO_BOOTH_KEY = "TO_BOOTH";
	public static final String LEVEL_ID_KEY = "LEVEL_ID_KEY";

	private Wayfinder mWayfinder;
	private Polyline mWayfindingPolyline;
	private Polygon mFromBoothPolygon, mToBoothPolygon;
    private Marker mFromBoothMarker, mToBoothMarker;
	private ExhibitorBooth mFromExhibitorBooth, mToExhibitorBooth;
	@InjectView(R.id.wayfinding_map_from_booth) TextView mFromBoothText;
	@InjectView(R.id.wayfinding_map_to_booth) TextView mToBoothText;
    private IconGenerator mIconGenerator;
	private String mLevelId;

	private List<ExhibitorBooth> mAllBooths;
	/**
	 * Chooses which rotation animation the swap button plays next; it flips on each swap.
	 */
	private boolean mFlipped = false;

	/**
	 * The booth list must be an ArrayList so the bundle can store it as Serializable; onCreate
	 * reads it back as a List.
	 */
	public static WayfindingMapFragment createInstance(ExhibitorBooth fromBooth, ExhibitorBooth toBooth, ArrayList<ExhibitorBooth> allBooths, String levelId) {
		WayfindingMapFragment fragment = new WayfindingMapFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(FROM_BOOTH_KEY, fromBooth);
		bundle.putSerializable(TO_BOOTH_KEY, toBooth);
		bundle.putSerializable(ALL_BOOTHS_KEY, allBooths);
		bundle.putString(LEVEL_ID_KEY, levelId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Closing, starting and tapping the text area all finish the hosting activity.
	 */
	@OnClick({R.id.wayfinding_close_button, R.id.wayfinding_map_start_button, R.id.wayfinding_text_container})
	public void cancel() {
		getActivity().finish();
	}

    /**
     * Swaps the two booths, updates the labels, then redraws the markers and the route so the path
     * runs the other way.
     */
    @OnClick(R.id.wayfinding_map_swap_button)
    public void swapDestinations(View view) {
        if (mFlipped) {
            view.startAnimation(UIUtils.getNormalToInvertedRotationAnimation());
        } else {
            view.startAnimation(UIUtils.getInvertedToNormalRotationAnimation());
        }

        ExhibitorBooth temp = mFromExhibitorBooth;
        mFromExhibitorBooth = mToExhibitorBooth;
        mToExhibitorBooth = temp;
        setToFromText();

        mFlipped = !mFlipped;

        showStartEndMarkers();
        doWayfinding();
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Creates a fresh Dijkstra-based wayfinder for each fragment instance; WayfindingTask uses
    	// it together with the booth list read on the next lines.
    	mWayfinder = new WayfinderDijkstraImpl();
    	mFromExhibitorBooth = (ExhibitorBooth) getArguments().getSerializable(FROM_BOOTH_KEY);
    	mToExhibitorBooth = (ExhibitorBooth) getArguments().getSerializable(TO_BOOTH_KEY);
    	mAllBooths = (List<ExhibitorBooth>) getArguments().getSerializable(ALL_BOOTHS_KEY);
		mLevelId = getArguments().getString(LEVEL_ID_KEY);
        mIconGenerator = new IconGenerator(WelreTorApplication.getInstance());
    }

	@Override
	protected String getMapTilesLevelId() {
		return mLevelId;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
    	// Views must be injected before setToFromText, which writes to both labels and reads both
    	// booths, so neither booth may be null here.
    	ButterKnife.inject(this, view); 
        setToFromText();

		// The map comes from a child fragment; the listener set here calls onMapCreated, which is
		// the first point where markers and the route are drawn.
		DDSupportMapFragment supportMapFragment = new DDSupportMapFragment();
		supportMapFragment.setMapCreatedListner(this);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.map_container, supportMapFragment, "MapFragment");
		ft.commit();

		return view;
    }

    @Override
    protected int getLayoutIdToInflate() {
    	return R.layout.wayfinding_map;
    }

	@Override
	public void onMapCreated(GoogleMap googleMap) {
		// The superclass call runs before drawing, so the map is ready when markers and polygons
		// are added.
		super.onMapCreated(googleMap);
		showStartEndMarkers();
		doWayfinding();
	}
    
    private void setToFromText() {
    	mFromBoothText.setText(mFromExhibitorBooth.getItemName());
    	mToBoothText.setText(mToExhibitorBooth.getItemName());
    }

	private void doWayfinding() {
    	if (mToExhibitorBooth != null && mFromExhibitorBooth != null) {
			// Old booth polygons and the old path are removed first, so a swap does not leave the
			// previous route on the map. The polygons are added right away, while the path line
			// arrives later from the task.
			clearWayfinding();

			new WayfindingTask().execute();
    		mFromBoothPolygon = mGoogleMap.addPolygon(mFromExhibitorBooth
    				.createPolygonFromExhibitorBooth(getResources().getColor(R.color.wayfinding_start_booth_color), mMapPositionProvider));
    		mToBoothPolygon = mGoogleMap.addPolygon(mToExhibitorBooth
    				.createPolygonFromExhibitorBooth(getResources().getColor(R.color.wayfinding_end_booth_color), mMapPositionProvider));
		}
		
	}

	/**
	 * Builds bounds that enclose both booths plus padding; for example, from-booth latitudes 10 to
	 * 14 and to-booth latitudes 12 to 18 give 10 to 18, a span of 8, so padding of 2 widens it to
	 * 8 to 20.
	 */
	private LatLngBounds calcLatLngBoundsForWayfinding(ExhibitorBooth fromExhibitorBooth, ExhibitorBooth toExhibitorBooth) {
		//Set the position provider on both booths before reading their corners.
		fromExhibitorBooth.setMapPositionProvider(mMapPositionProvider);
		toExhibitorBooth.setMapPositionProvider(mMapPositionProvider);

		LatLng fromBoothSW = fromExhibitorBooth.getSouthWestLatLng();
		LatLng fromBoothNE = fromExhibitorBooth.getNorthEastLatLng();
		LatLng toBoothSW = toExhibitorBooth.getSouthWestLatLng();
		LatLng toBoothNE = toExhibitorBooth.getNorthEastLatLng();

		//get the 'outer edges' of the booths
		double lowestLat = fromBoothSW.latitude < toBoothSW.latitude ? fromBoothSW.latitude : toBoothSW.latitude;
		double highestLat = fromBoothNE.latitude > toBoothNE.latitude ? fromBoothNE.latitude : toBoothNE.latitude;

		double lowestLng = fromBoothSW.longitude < toBoothSW.longitude ? fromBoothSW.longitude : toBoothSW.longitude;
		double highestLongitude = fromBoothNE.longitude > toBoothNE.longitude ? fromBoothNE.longitude : toBoothNE.longitude;

		//add padding
		double zoom_out_lat = Math.abs((highestLat - lowestLat) * CAMERA_PADDING_PERCENT);
		double zoom_out_lng = Math.abs((highestLongitude - lowestLng) * CAMERA_PADDING_PERCENT);

		lowestLat -= zoom_out_lat;
		highestLat += zoom_out_lat;
		lowestLng -= zoom_out_lng;
		double highestLng= highestLongitude + zoom_out_lng;

		LatLng southWest = new LatLng(lowestLat, lowestLng);
		LatLng northEast = new LatLng(highestLat, highestLng);
		LatLngBounds bounds = new LatLngBounds(southWest, northEast);

		return bounds;
	}

	/**
	 * Each overlay is removed only if one was drawn; markers are handled separately in
	 * showStartEndMarkers.
	 */
	private void clearWayfinding() {
		if (mFromBoothPolygon != null) { 	
			mFromBoothPolygon.remove();
		}
		if (mToBoothPolygon != null) { 	
			mToBoothPolygon.remove();
		}
		if (mWayfindingPolyline != null) { 	
			mWayfindingPolyline.remove();
		}
	}

    /**
     * Earlier markers are removed only when both exist. New markers are then built from the
     * "start" and "end" strings rendered as bitmaps by the icon generator and placed at the booth
     * positions.
     */
    private void showStartEndMarkers() {
        if (mFromBoothMarker != null && mToBoothMarker != null) {
            mFromBoothMarker.remove();
            mToBoothMarker.remove();
        }

        if (mToExhibitorBooth != null && mFromExhibitorBooth != null) {
            Bitmap startBmp = mIconGenerator.makeIcon(mContext.getString(R.string.start));
            mFromBoothMarker = mGoogleMap.addMarker(
                    new MarkerOptions().position(mMapPositionProvider.fromBoothToLatLng(mFromExhibitorBooth))
                            .icon(BitmapDescriptorFactory.fromBitmap(startBmp)));

            Bitmap endBmp = mIconGenerator.makeIcon(mContext.getString(R.string.end));
            mToBoothMarker = mGoogleMap.addMarker(
                    new MarkerOptions().position(mMapPositionProvider.fromBoothToLatLng(mToExhibitorBooth))
                            .icon(BitmapDescriptorFactory.fromBitmap(endBmp)));
        }
    }

    /**
	 * Inner class to set up and handle polyline that highlights path
	 */
	private class WayfindingTask extends AsyncTask<Void, Void, Collection<LatLng>> {

		private final ExhibitorBooth mTaskFromBooth = mFromExhibitorBooth;
		private final ExhibitorBooth mTaskToBooth = mToExhibitorBooth;

		/**
		 * This runs off the UI thread, so it uses the booths captured when the task was created;
		 * a swap made during the search does not change which booths it sees.
		 */
		@Override
		protected Collection<LatLng> doInBackground(Void... params) {
			// The path comes back as booth-plane X/Y points, which are turned into map coordinates
			// one by one; a null or empty result becomes an empty list, which onPostExecute
			// reports as no route.
			List<Wayfinder.Coordinate> coordinates = mWayfinder.findPath(mTaskFromBooth, mTaskToBooth, mAllBooths);
			Collection<LatLng> points;
			if (coordinates != null && !coordinates.isEmpty()) {
				points = new ArrayList<LatLng>();
				for (Wayfinder.Coordinate coordinate : coordinates) {
					points.add(mMapPositionProvider.fromBoothXYToLatLang(coordinate.getX(), coordinate.getY()));
				}
			} else {
				points = new ArrayList<LatLng>(0);
			}

			return points;
		}

		@Override
		protected void onPostExecute(Collection<LatLng> polyLinePoints) {
			// The search can finish after the fragment is detached, so drawing is skipped then,
			// since resources and the map are used below.
			if (isAdded()) {
				if (polyLinePoints != null && !polyLinePoints.isEmpty()) {
					// Removes any path an earlier task drew, so only one route line is on the map
					// at a time.
					if (mWayfindingPolyline != null) {
						mWayfindingPolyline.remove();
					}
					PolylineOptions polylineOptions = new PolylineOptions().width(10).color(getResources().getColor(R.color.wayfinding_path_color))
							.addAll(polyLinePoints).zIndex(1000);//draw above the booth polygons
					mWayfindingPolyline = mGoogleMap.addPolyline(polylineOptions);
				} else {
					Toast.makeText(mContext, R.string.no_route_found, Toast.LENGTH_SHORT).show();	
				}
				// The camera is framed even when no route was found, and it uses the fragment's
				// current booths rather than the ones this task captured, with a 10-pixel edge
				// margin.
				LatLngBounds latLngBounds = calcLatLngBoundsForWayfinding(mFromExhibitorBooth, mToExhibitorBooth);
				mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10));

			}
		}
	}
}
