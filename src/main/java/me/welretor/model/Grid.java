/*
 * Represents one grid tile with an icon, a title and a Url whose Android link decides which micro
 * app the tile opens. getMicroAppsProperty ignores the stored microAppsProperty field and parses
 * the link again on every call, returning the app type and, for non-web links, an optional id.
 * getLeadsMicroAppGridObject scans a list of tiles for the first one whose parsed type is LEADS.
 */
package me.welretor.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import me.welretor.api.MicroApps;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

public class Grid implements Serializable {

    private static final String TAG = LogUtils.getTag(Grid.class);

    private String icon;
    private String title;
    private Url url;
    private MicroAppsProperty microAppsProperty;

    /**
     * Parses each tile's URL in turn and returns the first match, or null when the list is empty
     * or nothing matches; every tile it checks must have a url set.
     */
    public static Grid getLeadsMicroAppGridObject(List<Grid> gridList) {
        for (Grid grid : gridList) {
            if (grid.getMicroAppsProperty().getMicroApps() == MicroApps.LEADS) {
                return grid;
            }
        }
        return null;
    }

    public Url getUrl() {
        return url;
    }

    public void setUrl(Url url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public MicroAppsProperty getMicroAppsProperty() {
        // Derived from url on each call; the value given to setMicroAppsProperty is only used by
        // equals and hashCode.
        return parseUrl(url);
    }

    public void setMicroAppsProperty(MicroAppsProperty microAppsProperty) {
        this.microAppsProperty = microAppsProperty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Grid grid = (Grid) o;

        return (icon != null ? icon.equals(grid.icon) : grid.icon == null)
                && (title != null ? title.equals(grid.title) : grid.title == null)
                && (url != null ? url.equals(grid.url) : grid.url == null)
                && (microAppsProperty != null ? microAppsProperty.equals(grid.microAppsProperty)
                : grid.microAppsProperty == null);
    }

    @Override
    public int hashCode() {
        int result = icon != null ? icon.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (microAppsProperty != null ? microAppsProperty.hashCode() : 0);
        return result;
    }

    private MicroAppsProperty parseUrl(Url url) {

        boolean webLink = false;
        // url and its Android link must be non-null, because this line runs before the try block.
        String mainurl = url.getAndroid();
        String str[] = mainurl.split("/");

        MicroApps whichtapp = MicroApps.ERROR;
        MicroAppsProperty microAppsProperty = new MicroAppsProperty();
        // Any exception inside, such as a non-web link with fewer than three segments, is logged
        // and leaves the type at ERROR.
        try {
            if (str[0].contains("http")) {
                try {
                    String decodedUrl = URLDecoder.decode(mainurl, "utf-8");
                    if (decodedUrl.toLowerCase(Locale.US).contains("tt://about")) {
                        whichtapp = MicroApps.ABOUT;
                    } else {
                        whichtapp = MicroApps.WEB;
                    }
                } catch (UnsupportedEncodingException e) {
                    DDLog.e(Grid.TAG, e.getLocalizedMessage(), e);
                    whichtapp = MicroApps.WEB;
                }
                webLink = true;
            } else if (str[0].toLowerCase(Locale.US).contains("http")) {
                webLink = true;
                whichtapp = MicroApps.WEB;
            } else {
                whichtapp = MicroApps.getMicroAppByName(str[2]);
            }

            // Web links never receive an id, whatever number of segments they have.
            if (str.length > 3 && !webLink) {
                microAppsProperty.setId(str[3]);
                if (whichtapp != MicroApps.ITEM && whichtapp != MicroApps.TOPICINFO &&
                        whichtapp != MicroApps.UNIVERSALFEED && whichtapp != MicroApps.LEADS &&
                        whichtapp != MicroApps.ACTIVITYFEED && whichtapp != MicroApps.SUBJECTS) {
                    MicroApps apps = MicroApps.PHOTOFEED;
                }
            }
        } catch (Exception ex) {
            DDLog.e(TAG, "Error parsing microapp", ex);
        }
        microAppsProperty.setMicroApps(whichtapp);
        return microAppsProperty;
    }
}
