package me.welretor.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An event (application) and its configuration: the menu grid, the settings, the colours and the
 * update objects that the app reads after the event is picked.
 */
public class Admin extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String timeZone;
    private String assetPackageUrl;
    private Configuration configuration;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getAssetPackageUrl() {
        return assetPackageUrl;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Sorts the events in place by start date, earliest first; events without a start date go
     * last.
     */
    public static void sortEventsByStartDate(List<Admin> events) {
        Collections.sort(events, new Comparator<Admin>() {
            @Override
            public int compare(Admin lhs, Admin rhs) {
                if (lhs.getStartDate() == null) {
                    return rhs.getStartDate() == null ? 0 : 1;
                }
                if (rhs.getStartDate() == null) {
                    return -1;
                }
                return lhs.getStartDate().compareTo(rhs.getStartDate());
            }
        });
    }

    /**
     * The event's configuration. The grid is the app's menu, one entry per micro app.
     */
    public static class Configuration implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<Grid> grid;
        private List<Settings> settings;
        private List<Colors> colors;
        private List<UpdateObjects> updateObjects;

        public List<Grid> getGrid() {
            return grid;
        }

        public List<Settings> getSettings() {
            return settings;
        }

        public List<Colors> getColors() {
            return colors;
        }

        public List<UpdateObjects> getUpdateObjects() {
            return updateObjects;
        }
    }
}
