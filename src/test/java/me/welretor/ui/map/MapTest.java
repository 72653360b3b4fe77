/*
 * Drives the app through AppRun from launch and sign-in to its map screen, and checks what the
 * GoogleMap shows: markers per level, a loaded tile, the booth header after a marker tap, the
 * route polyline and the no-route toast. Helpers find the map screen by its main fragment tag and
 * the map by the "MapFragment" tag, then act on it. Each act ends with run.idle(), so the next
 * lookup sees the settled screen. The route helper needs its steps in order: the start booth, the
 * route button, then the end booth.
 */
package me.welretor.ui.map;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.welretor.AppRun;
import me.welretor.R;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.MapsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start: the venue map with its levels, tiles and booths, a booth's
 * header, the route between two booths, and the map opened from an exhibitor's booth.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @BeforeClass
    public static void server() throws Exception {
        AppRun.server();
    }

    /**
     * Each test starts from its own launch, signed in to the same event, so no test depends on
     * another's screen.
     */
    private static AppRun signedIn() {
        AppRun run = AppRun.launch();
        run.signIn("lena.holm@example.com", "secret", "Harbour Tech Summit 2030");
        return run;
    }

    private static BaseMapFragment mapScreen(AppRun run) {
        // Throws a ClassCastException if the current main fragment is not a map screen, for
        // example when another menu entry is open.
        return (BaseMapFragment) run.current(MapsActivity.class).getSupportFragmentManager().findFragmentByTag(BaseFragment.MAIN_FRAGMENT_TAG);
    }

    /**
     * The map that the screen shows: its map fragment is the screen's child, or the activity's.
     */
    private static GoogleMap map(AppRun run) {
        Fragment map = mapScreen(run).getChildFragmentManager().findFragmentByTag("MapFragment");
        if (map == null) {
            // Falls back to the activity's own fragments when the screen has no such child; if
            // neither holds the tag, the cast below gets null and getMap throws.
            map = ((FragmentActivity) run.current()).getSupportFragmentManager().findFragmentByTag("MapFragment");
        }
        return ((DDSupportMapFragment) map).getMap();
    }

    private static String text(AppRun run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    private static AppRun secondLevel(AppRun run) {
        ((Spinner) run.view(R.id.maps_level_spinner)).setSelection(1);
        return run.idle();
    }

    private static AppRun tapBooth(AppRun run, int marker) {
        GoogleMap map = map(run);
        // The index follows the order of getShown's list, so markers 0 and 1 name the same booths
        // only while that list and its order stay the same.
        map.tap(map.getShown(Marker.class).get(marker));
        return run.idle();
    }

    /**
     * Asks for the route from the booth of one marker to the booth of another.
     */
    private static AppRun route(AppRun run, int from, int to) {
        // Order matters here: the start booth's tap comes before the route button, and the end
        // booth's tap comes after it.
        tapBooth(run, from).click(R.id.maps_route_button);
        return tapBooth(run, to);
    }

    @Test
    public void opensTheMapOnItsSecondLevelAndShowsATappedBoothsHeader() {
        AppRun run = signedIn().openMenu("Map");
        // Five booth markers show on the first level but only two after secondLevel, so the
        // markers are replaced when the level changes.
        assertEquals(5, map(run).getShown(Marker.class).size());

        secondLevel(run);
        GoogleMap map = map(run);
        assertEquals(2, map.getShown(Marker.class).size());
        // The centre tile of the plan at its lowest zoom, from the stand-in server.
        Tile tile = map.getTile(65536, 65536, 17);
        assertNotSame(TileProvider.NO_TILE, tile);
        // Bytes 1 to 3 of every PNG file's signature read "PNG", so this checks that the tile
        // holds PNG data without decoding the image.
        assertEquals("PNG", new String(tile.data, 1, 3));

        tapBooth(run, 0);
        assertTrue(run.view(R.id.maps_booth_header).isShown());
        assertEquals("Tidewater Labs", text(run, R.id.maps_booth_header_name));
        assertEquals("Gallery", text(run, R.id.maps_booth_header_level));
        assertEquals("Booth G01", text(run, R.id.maps_booth_header_location));
    }

    @Test
    public void showsTheShortestRouteBetweenTwoBooths() {
        AppRun run = route(signedIn().openMenu("Map"), 0, 1);
        assertEquals("Tidewater Labs", text(run, R.id.wayfinding_map_from_booth));
        assertEquals("Quayside Robotics", text(run, R.id.wayfinding_map_to_booth));
        // B12, B14, B16, C04 in a row: 600 long, against 1166 through D02 with one booth less.
        List<LatLng> path = map(run).getShown(Polyline.class).get(0).getPoints();
        // The expected points come from the screen's own position provider, so the check holds
        // whatever projection turns booth x, y into LatLng.
        MapPositionProvider positions = mapScreen(run).mMapPositionProvider;
        double[] xs = {150, 350, 550, 750};
        // Four points for four booths: the polyline has one vertex per booth on the way and none
        // in between.
        assertEquals(xs.length, path.size());
        for (int i = 0; i < xs.length; i++) {
            LatLng expected = positions.fromBoothXYToLatLang(xs[i], 250);
            // A tolerance of 1e-9 degrees allows only rounding differences between the two
            // conversions.
            assertEquals(expected.latitude, path.get(i).latitude, 1e-9);
            assertEquals(expected.longitude, path.get(i).longitude, 1e-9);
        }
    }

    @Test
    public void aRouteBetweenBoothsThatNoWayJoinsIsNotFound() {
        AppRun run = route(secondLevel(signedIn().openMenu("Map")), 0, 1);
        assertEquals("Quayside Robotics", text(run, R.id.wayfinding_map_to_booth));
        // With no way joining the two booths no polyline is drawn, yet the end booth is still
        // shown as picked and a toast reports the failure.
        assertTrue(map(run).getShown(Polyline.class).isEmpty());
        assertEquals(run.current().getString(R.string.no_route_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExhibitorsBoothOpensTheMapOnIt() {
        AppRun run = signedIn().openMenu("Exhibitors").clickText("Quayside Robotics");
        // The booth button on the exhibitor's profile opens the map with that booth's header
        // filled in, its level included.
        run.click(R.id.exhibitor_profile_card_booth_button);
        assertEquals("Quayside Robotics", text(run, R.id.maps_booth_header_name));
        assertEquals("Hall A", text(run, R.id.maps_booth_header_level));
        assertEquals("Booth C04", text(run, R.id.maps_booth_header_location));
    }
}
