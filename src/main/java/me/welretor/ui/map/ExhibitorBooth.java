package me.welretor.ui.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.Serializable;
import java.util.List;

/**
 * A booth on a map level with the exhibitor item it belongs to. Its rectangle is on the plan's 0 to
 * 1000 grid, y growing downward; connectedBoothIds are the booths one can walk to from it. The
 * corner positions need a MapPositionProvider, which is not kept when the booth is serialized.
 */
public class ExhibitorBooth implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String boothName;
    private String itemId;
    private String exhibitorId;
    private String itemName;
    private String levelId;
    private double left;
    private double top;
    private double width;
    private double height;
    private List<String> connectedBoothIds;

    private transient MapPositionProvider mMapPositionProvider;

    public String getId() {
        return id;
    }

    public String getBoothName() {
        return boothName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getLevelId() {
        return levelId;
    }

    public double getLeft() {
        return left;
    }

    public double getTop() {
        return top;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCenterX() {
        return left + width / 2d;
    }

    public double getCenterY() {
        return top + height / 2d;
    }

    public List<String> getConnectedBoothIds() {
        return connectedBoothIds;
    }

    public void setMapPositionProvider(MapPositionProvider mapPositionProvider) {
        mMapPositionProvider = mapPositionProvider;
    }

    public LatLng getSouthWestLatLng() {
        return mMapPositionProvider.fromBoothXYToLatLang(left, top + height);
    }

    public LatLng getNorthEastLatLng() {
        return mMapPositionProvider.fromBoothXYToLatLang(left + width, top);
    }

    /**
     * The booth's rectangle filled with the colour.
     */
    public PolygonOptions createPolygonFromExhibitorBooth(int color, MapPositionProvider mapPositionProvider) {
        setMapPositionProvider(mapPositionProvider);
        return new PolygonOptions()
                .add(mapPositionProvider.fromBoothXYToLatLang(left, top),
                        mapPositionProvider.fromBoothXYToLatLang(left + width, top),
                        mapPositionProvider.fromBoothXYToLatLang(left + width, top + height),
                        mapPositionProvider.fromBoothXYToLatLang(left, top + height))
                .fillColor(color)
                .strokeColor(color);
    }
}
