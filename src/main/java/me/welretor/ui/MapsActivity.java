/*
 * One activity serves two screens: onCreatePane builds the route screen when the intent carries a
 * start booth, and the venue map otherwise. VenueMapFragment reads the levels from StateManager
 * when created, adds the map as a child fragment, and once the map exists asks the server for the
 * booths. From then on the level spinner, marker taps and the route button all act on the shared
 * fields mLevelId, mSelectedBooth and mRouteStartBooth. A level change clears the selection and
 * the pending route start, then redraws tiles and markers if the map exists.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.MapLevel;
import me.welretor.ui.map.BaseMapFragment;
import me.welretor.ui.map.DDSupportMapFragment;
import me.welretor.ui.map.ExhibitorBooth;
import me.welretor.ui.map.MapsBoothHeaderView;
import me.welretor.ui.map.WayfindingMapFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The venue map: the floor plan of a level with its booths. Tapping a booth shows its header; the
 * route button then asks for a second booth and opens the route between the two. Opened with an
 * item id or an exhibitor id under "ARGS", the map starts on that booth.
 */
public class MapsActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * Extra keys for the route screen; the presence of FROM_BOOTH alone decides which screen
     * onCreatePane builds.
     */
    private static final String FROM_BOOTH = "fromBooth";
    private static final String TO_BOOTH = "toBooth";
    private static final String ALL_BOOTHS = "allBooths";
    private static final String LEVEL_ID = "levelId";

    /**
     * The id is matched against both the item id and the exhibitor id of each booth in
     * showStartBooth.
     */
    public static Intent createIntent(Context context, String itemId) {
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra("ARGS", itemId);
        return intent;
    }

    /**
     * The route between two booths of a level, shown in a map screen of its own.
     */
    static Intent createWayfindingIntent(Context context, ExhibitorBooth from, ExhibitorBooth to, ArrayList<ExhibitorBooth> allBooths, String levelId) {
        // The booths travel as Serializable extras and are read back with casts in onCreatePane;
        // allBooths holds only the booths of the route's level.
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra(FROM_BOOTH, from);
        intent.putExtra(TO_BOOTH, to);
        intent.putExtra(ALL_BOOTHS, allBooths);
        intent.putExtra(LEVEL_ID, levelId);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Fragment onCreatePane() {
        Intent intent = getIntent();
        if (intent.hasExtra(FROM_BOOTH)) {
            return WayfindingMapFragment.createInstance((ExhibitorBooth) intent.getSerializableExtra(FROM_BOOTH),
                    (ExhibitorBooth) intent.getSerializableExtra(TO_BOOTH),
                    (ArrayList<ExhibitorBooth>) intent.getSerializableExtra(ALL_BOOTHS),
                    intent.getStringExtra(LEVEL_ID));
        }
        // The plain map gets the intent's extras as arguments, which is where showStartBooth reads
        // the ARGS id.
        Fragment fragment = new VenueMapFragment();
        fragment.setArguments(intentToFragmentArguments(intent));
        return fragment;
    }

    /**
     * The floor plan of one level with a marker on each of its booths.
     */
    public static class VenueMapFragment extends BaseMapFragment {

        /**
         * Every booth the server returned, across all levels; getLevelBooths filters it per level.
         */
        private final List<ExhibitorBooth> mBooths = new ArrayList<>();
        /**
         * Markers drawn for the current level only, mapped to their booth so a tapped marker can
         * be resolved.
         */
        private final Map<Marker, ExhibitorBooth> mMarkers = new HashMap<>();
        private List<MapLevel> mLevels;
        private String mLevelId;
        private ExhibitorBooth mSelectedBooth;
        /**
         * Set by the route button and consumed by the next tap on another booth; cleared on a
         * level change, so a route never spans two levels.
         */
        private ExhibitorBooth mRouteStartBooth;
        /**
         * Becomes true only when a booth response arrives, and that request is made only after
         * mGoogleMap was found non-null, so showBooths uses the map without a null check.
         */
        private boolean mBoothsLoaded;

        private MapsBoothHeaderView mBoothHeader;
        private Button mRouteButton;
        private Spinner mLevelSpinner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first level is the default; with null or no levels mLevelId stays null and
            // onMapCreated requests no booths.
            mLevels = StateManager.getMapLevels(getActivity());
            if (mLevels != null && !mLevels.isEmpty()) {
                mLevelId = mLevels.get(0).getId();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            setFlockActionBarTitle(R.string.map);
            mBoothHeader = (MapsBoothHeaderView) view.findViewById(R.id.maps_booth_header);
            // Header and route button stay hidden until selectBooth shows them.
            mBoothHeader.setVisibility(View.GONE);
            mRouteButton = (Button) view.findViewById(R.id.maps_route_button);
            mRouteButton.setVisibility(View.GONE);
            mRouteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSelectedBooth is non-null here, because only selectBooth makes the button
                    // visible and showLevel hides it again when clearing the selection.
                    mRouteStartBooth = mSelectedBooth;
                    Toast.makeText(getActivity(), R.string.choose_destination_booth, Toast.LENGTH_LONG).show();
                }
            });
            mLevelSpinner = (Spinner) view.findViewById(R.id.maps_level_spinner);
            // Runs before the map exists; a level picked that early only changes mLevelId, and
            // drawing waits for the map and the booths.
            setupLevels();

            DDSupportMapFragment supportMapFragment = new DDSupportMapFragment();
            supportMapFragment.setMapCreatedListner(this);
            getChildFragmentManager().beginTransaction().replace(R.id.map_container, supportMapFragment, "MapFragment").commit();
            return view;
        }

        @Override
        protected int getLayoutIdToInflate() {
            return R.layout.maps_venue_map;
        }

        @Override
        protected String getMapTilesLevelId() {
            return mLevelId;
        }

        @Override
        public void onMapCreated(GoogleMap googleMap) {
            super.onMapCreated(googleMap);
            // No map or no level means no marker listener and no booth request.
            if (mGoogleMap == null || StringUtils.isBlank(mLevelId)) {
                return;
            }
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    ExhibitorBooth booth = mMarkers.get(marker);
                    if (booth != null) {
                        onBoothTapped(booth);
                    }
                    // Returning true consumes the tap, so the Maps library does not run its
                    // default marker behaviour.
                    return true;
                }
            });
            ServerApi.getExhibitorBooths(new NetworkRequestCallBack<List<ExhibitorBooth>>() {
                @Override
                protected void handleResponse(ApiResponse<List<ExhibitorBooth>> response) {
                    // The response may arrive after the fragment is gone; a null value leaves the
                    // booths as they were.
                    if (!isAdded() || response.getValue() == null) {
                        return;
                    }
                    mBooths.clear();
                    mBooths.addAll(response.getValue());
                    mBoothsLoaded = true;
                    // showStartBooth runs first because it can switch mLevelId, and showBooths
                    // then draws that level's markers. Example: opened for an exhibitor whose
                    // booth is on the second level, the spinner moves there, that level's tiles
                    // are created, the booth is selected, and only second-level markers appear.
                    showStartBooth();
                    showBooths();
                }
            });
        }

        private void setupLevels() {
            // With a single level, or none, there is nothing to choose, so the spinner is hidden
            // and gets no adapter.
            if (mLevels == null || mLevels.size() < 2) {
                mLevelSpinner.setVisibility(View.GONE);
                return;
            }
            List<String> names = new ArrayList<>();
            for (MapLevel level : mLevels) {
                names.add(level.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLevelSpinner.setAdapter(adapter);
            mLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Also fires for the initial position 0 once the adapter is set; showLevel
                    // then finds the id already current and returns.
                    showLevel(mLevels.get(position).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        private void showLevel(String levelId) {
            // Picking the current level again keeps the selection and any pending route.
            if (StringUtils.equals(levelId, mLevelId)) {
                return;
            }
            mLevelId = levelId;
            mSelectedBooth = null;
            mRouteStartBooth = null;
            mBoothHeader.setVisibility(View.GONE);
            mRouteButton.setVisibility(View.GONE);
            // Before the map exists only the state changes; onMapCreated later works from the new
            // mLevelId.
            if (mGoogleMap != null) {
                createMapTiles(levelId);
                showBooths();
            }
        }

        /**
         * Opened for an item or an exhibitor: its booth's level is shown and the booth selected.
         */
        private void showStartBooth() {
            String itemId = getArguments() != null ? getArguments().getString(ARGS) : null;
            if (StringUtils.isBlank(itemId)) {
                return;
            }
            for (ExhibitorBooth booth : mBooths) {
                if (itemId.equals(booth.getItemId()) || itemId.equals(booth.getExhibitorId())) {
                    // mLevelId is set directly rather than through showLevel, which would clear
                    // the booth selection made just below.
                    if (!StringUtils.equals(booth.getLevelId(), mLevelId)) {
                        selectLevelInSpinner(booth.getLevelId());
                        mLevelId = booth.getLevelId();
                        createMapTiles(mLevelId);
                    }
                    selectBooth(booth);
                    return;
                }
            }
        }

        private void selectLevelInSpinner(String levelId) {
            // Without an adapter the spinner is hidden, so there is nothing to move.
            if (mLevels == null || mLevelSpinner.getAdapter() == null) {
                return;
            }
            for (int i = 0; i < mLevels.size(); i++) {
                if (StringUtils.equals(mLevels.get(i).getId(), levelId)) {
                    mLevelSpinner.setSelection(i);
                }
            }
        }

        private void showBooths() {
            if (!mBoothsLoaded) {
                return;
            }
            // Old markers come off the map before the current level's are added, so switching
            // levels leaves none behind.
            for (Marker marker : mMarkers.keySet()) {
                marker.remove();
            }
            mMarkers.clear();
            for (ExhibitorBooth booth : getLevelBooths()) {
                Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(mMapPositionProvider.fromBoothToLatLng(booth)));
                mMarkers.put(marker, booth);
            }
        }

        private ArrayList<ExhibitorBooth> getLevelBooths() {
            ArrayList<ExhibitorBooth> levelBooths = new ArrayList<>();
            for (ExhibitorBooth booth : mBooths) {
                if (StringUtils.equals(booth.getLevelId(), mLevelId)) {
                    levelBooths.add(booth);
                }
            }
            return levelBooths;
        }

        private void onBoothTapped(ExhibitorBooth booth) {
            // A route was asked for: this booth is its end.
            if (mRouteStartBooth != null && mRouteStartBooth != booth) {
                ExhibitorBooth from = mRouteStartBooth;
                // Cleared before leaving, so coming back to this map finds no pending route;
                // tapping the start booth itself falls through and just selects it again.
                mRouteStartBooth = null;
                // The route screen receives only the booths of the current level.
                startActivity(createWayfindingIntent(getActivity(), from, booth, getLevelBooths(), mLevelId));
                return;
            }
            selectBooth(booth);
        }

        private void selectBooth(ExhibitorBooth booth) {
            mSelectedBooth = booth;
            mBoothHeader.setData(booth.getItemName(), getLevelName(booth.getLevelId()), booth.getBoothName(), booth.getItemId());
            mBoothHeader.setVisibility(View.VISIBLE);
            mRouteButton.setVisibility(View.VISIBLE);
        }

        private String getLevelName(String levelId) {
            if (mLevels != null) {
                for (MapLevel level : mLevels) {
                    if (StringUtils.equals(level.getId(), levelId)) {
                        return level.getName();
                    }
                }
            }
            // An unknown level id shows an empty level name in the header.
            return "";
        }
    }
}
