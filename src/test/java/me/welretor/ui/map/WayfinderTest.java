/*
 * Builds booths on one level from server-style JSON and runs WayfinderDijkstraImpl.findPath
 * between two of them. It then turns the returned coordinates back into booth ids, so each test
 * can compare the way as a list of ids. Booths are kept both by id, to pick the start and end, and
 * in insertion order, as the level passed to the path finder.
 */
package me.welretor.ui.map;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shortest-path rules of the route between two booths (WayfinderDijkstraImpl).
 */
public class WayfinderTest {

    /**
     * With UPPER_CAMEL_CASE, keys such as "Left" and "ConnectedBoothIds" map to Java fields named
     * in lower camel case, as in the server's JSON.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    private final Map<String, ExhibitorBooth> mBooths = new HashMap<>();
    /**
     * JUnit makes a new instance for each test, so both collections start empty in every test.
     */
    private final List<ExhibitorBooth> mLevel = new ArrayList<>();

    /**
     * A booth as the server sends it, a point at x, y, with the booths it names as joined to it.
     */
    private void booth(String id, double x, double y, String... links) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", id);
        json.addProperty("Left", x);
        json.addProperty("Top", y);
        JsonArray joined = new JsonArray();
        for (String link : links) {
            joined.add(link);
        }
        json.add("ConnectedBoothIds", joined);
        ExhibitorBooth booth = GSON.fromJson(json, ExhibitorBooth.class);
        // A repeated id replaces the map entry but adds a second booth to the level list.
        mBooths.put(id, booth);
        mLevel.add(booth);
    }

    /**
     * The booths that the way from one booth to another goes through.
     */
    private List<String> way(String from, String to) {
        List<String> ids = new ArrayList<>();
        // An id missing from mBooths gives null as the start or end.
        for (Wayfinder.Coordinate point : new WayfinderDijkstraImpl().findPath(mBooths.get(from), mBooths.get(to), mLevel)) {
            for (ExhibitorBooth booth : mLevel) {
                // Coordinates are matched to booths by exact equality of centres: a point matching
                // no booth is dropped, and booths sharing a centre would all be listed.
                if (booth.getCenterX() == point.getX() && booth.getCenterY() == point.getY()) {
                    ids.add(booth.getId());
                }
            }
        }
        return ids;
    }

    @Test
    public void takesTheShortestWayNotTheOneThroughFewestBoothsAndLinksWorkBothWays() {
        booth("a", 150, 250, "b", "d");
        booth("b", 350, 250, "c");
        booth("c", 550, 250, "e");
        booth("d", 450, 750);
        booth("e", 750, 250, "d");
        // With the given points, a-b-c-e runs 200 + 200 + 200 = 600, while a-d-e, one booth
        // shorter, runs about 583 + 583 = 1166. The way back from e uses links named only by c, b
        // and a, so a link counts in both directions.
        assertEquals(Arrays.asList("a", "b", "c", "e"), way("a", "e"));
        assertEquals(Arrays.asList("e", "c", "b", "a"), way("e", "a"));
    }

    @Test
    public void aBoothReachedAgainOnAShorterWayWhileWaitingIsTakenOnTheShorterWay() {
        booth("0", 438, 96, "2");
        booth("1", 368, 139, "6", "9");
        booth("2", 597, 543, "1");
        booth("3", 171, 187, "0", "1", "2", "5", "7");
        booth("5", 383, 701, "0", "6");
        booth("6", 394, 662, "1", "8", "9");
        booth("7", 844, 741);
        booth("9", 360, 797, "1", "2", "6");
        // As straight lines between the points, 0-2-9 is about 474 + 347 = 822 and 0-5-6-9 about
        // 608 + 40 + 139 = 787. Booth 9 is first reached through 2 at 822; only when 6 is settled
        // at about 648 does its distance drop to 787, and the way through 6 is kept.
        assertEquals(Arrays.asList("0", "5", "6", "9"), way("0", "9"));
    }

    @Test
    public void aLinkToABoothOfAnotherLevelJoinsNothing() {
        booth("a", 150, 250, "stairs");
        booth("b", 750, 250, "stairs");
        // "stairs" is no booth of this level, so a and b, joined only through it, have no way; a
        // way from a booth to itself is that booth alone.
        assertTrue(way("a", "b").isEmpty());
        assertEquals(Arrays.asList("a"), way("a", "a"));
    }
}
