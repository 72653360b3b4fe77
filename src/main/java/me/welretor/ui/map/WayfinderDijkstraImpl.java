package me.welretor.ui.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Shortest way between two booths with Dijkstra's algorithm. The booths are the nodes; each booth
 * names the booths one can walk to from it, and a link works both ways and costs the distance
 * between the two booth centres. The path runs through the centres of the booths on the way.
 */
public class WayfinderDijkstraImpl implements Wayfinder {

    @Override
    public List<Coordinate> findPath(ExhibitorBooth from, ExhibitorBooth to, List<ExhibitorBooth> allBooths) {
        List<Coordinate> path = new ArrayList<>();
        if (from == null || to == null) {
            return path;
        }

        Map<String, ExhibitorBooth> booths = new HashMap<>();
        if (allBooths != null) {
            for (ExhibitorBooth booth : allBooths) {
                booths.put(booth.getId(), booth);
            }
        }
        booths.put(from.getId(), from);
        booths.put(to.getId(), to);

        Map<String, Set<String>> links = buildLinks(booths);

        Map<String, Double> distances = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        Set<String> visited = new HashSet<>();
        // Each entry keeps the distance it was queued with: a key that changed in the queue would
        // leave it out of order.
        PriorityQueue<Map.Entry<String, Double>> queue = new PriorityQueue<>(11, new java.util.Comparator<Map.Entry<String, Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> lhs, Map.Entry<String, Double> rhs) {
                return Double.compare(lhs.getValue(), rhs.getValue());
            }
        });
        distances.put(from.getId(), 0d);
        queue.add(new java.util.AbstractMap.SimpleEntry<>(from.getId(), 0d));

        while (!queue.isEmpty()) {
            String current = queue.poll().getKey();
            if (!visited.add(current)) {
                continue;
            }
            if (current.equals(to.getId())) {
                break;
            }
            for (String neighbour : links.get(current)) {
                if (visited.contains(neighbour)) {
                    continue;
                }
                double distance = distances.get(current) + distance(booths.get(current), booths.get(neighbour));
                Double known = distances.get(neighbour);
                if (known == null || distance < known) {
                    distances.put(neighbour, distance);
                    previous.put(neighbour, current);
                    // re-added with its new distance; the stale entry is skipped once visited
                    queue.add(new java.util.AbstractMap.SimpleEntry<>(neighbour, distance));
                }
            }
        }

        if (!visited.contains(to.getId())) {
            return path;
        }
        for (String id = to.getId(); id != null; id = previous.get(id)) {
            ExhibitorBooth booth = booths.get(id);
            path.add(new Coordinate(booth.getCenterX(), booth.getCenterY()));
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Each booth's links in both directions, leaving out links to booths not on this level.
     */
    private static Map<String, Set<String>> buildLinks(Map<String, ExhibitorBooth> booths) {
        Map<String, Set<String>> links = new HashMap<>();
        for (String id : booths.keySet()) {
            links.put(id, new HashSet<String>());
        }
        for (ExhibitorBooth booth : booths.values()) {
            if (booth.getConnectedBoothIds() == null) {
                continue;
            }
            for (String otherId : booth.getConnectedBoothIds()) {
                if (booths.containsKey(otherId) && !otherId.equals(booth.getId())) {
                    links.get(booth.getId()).add(otherId);
                    links.get(otherId).add(booth.getId());
                }
            }
        }
        return links;
    }

    private static double distance(ExhibitorBooth a, ExhibitorBooth b) {
        return Math.hypot(a.getCenterX() - b.getCenterX(), a.getCenterY() - b.getCenterY());
    }
}
