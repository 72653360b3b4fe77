package me.welretor.ui.map;

import java.util.List;

/**
 * Finds the way between two booths of a level, as the points to walk through on the plan's 0 to
 * 1000 grid; an empty list when the booths are not joined.
 */
public interface Wayfinder {

    List<Coordinate> findPath(ExhibitorBooth from, ExhibitorBooth to, List<ExhibitorBooth> allBooths);

    class Coordinate {
        private final double mX;
        private final double mY;

        public Coordinate(double x, double y) {
            mX = x;
            mY = y;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }
    }
}
