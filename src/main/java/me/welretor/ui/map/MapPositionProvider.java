/*
 * Converts positions on the square tile image into map coordinates. Pixel x and y are divided by
 * the scale, shifted by the origin offset, then x becomes longitude linearly and y becomes
 * latitude through the inverse Mercator formula. Booth rectangles, given on a 0 to 1000 scale, are
 * reduced to their centre and scaled to tile pixels first.
 */
package me.welretor.ui.map;

import com.google.android.gms.maps.model.LatLng;

public class MapPositionProvider {

    private double mNumberOfTiles, mOriginXY;
    private ResolutionTileManager mResolutionTileManager;

    private final double mPixelPerLongDegree;
    private final double mPixelPerLongRadian;


    public MapPositionProvider(double numberOfTiles, double originXY, ResolutionTileManager resolutionTileManager) {
        mNumberOfTiles = numberOfTiles;
        mOriginXY = originXY;
        mResolutionTileManager = resolutionTileManager;

        //The number of pixel one degree of longitude spans.
        mPixelPerLongDegree = mResolutionTileManager.getTileSize() / 360.0;
        //The number of pixels one radian of longitude spans.
        mPixelPerLongRadian = mResolutionTileManager.getTileSize() / (2 * Math.PI);
    }


    public static double radiansToDegrees(double rad) {
        return rad / (Math.PI / 180.0);
    }


    public LatLng fromBoothToLatLng(ExhibitorBooth exhBooth) {
        // Booth centre: left 100 and width 40 give x = 120.
        double x = exhBooth.getLeft() + exhBooth.getWidth() / 2d;
        double y = exhBooth.getTop() + exhBooth.getHeight() / 2d;
        return fromBoothXYToLatLang(x, y);
    }

    public LatLng fromBoothXYToLatLang(double x, double y) {
        // Example: with a 256 pixel tile, booth x 500 becomes 500 * 256 / 1000 = 128, the tile
        // midpoint.
        x = x * mResolutionTileManager.getTileSize() / BaseMapFragment.SCALE_FACTOR; // Scale booth XY to match tile size
        y = y * mResolutionTileManager.getTileSize() / BaseMapFragment.SCALE_FACTOR; // Scale booth XY to match tile size
        return fromXYToLatLang(x, y);
    }

    public LatLng fromXYToLatLang(double x, double y) {
        x = x / mNumberOfTiles;
        y = y / mNumberOfTiles;

        double longitude = (x - mOriginXY) / mPixelPerLongDegree;
        double latitrad = (y - mOriginXY) / -mPixelPerLongRadian;
        // Inverse Mercator, 2 atan(e^r) - π/2: r = 0 gives latitude 0, and a larger y gives a
        // lower latitude.
        double latitude = radiansToDegrees((2 * Math.atan(Math.exp(latitrad)) - 0.5 * Math.PI));

        return new LatLng(latitude, longitude);
    }
}
