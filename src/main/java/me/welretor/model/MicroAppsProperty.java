/*
 * Pairs a string id with a MicroApps value and defines equality and hashing over both fields, so
 * instances can act as set members or map keys.
 */
package me.welretor.model;

import me.welretor.api.MicroApps;

public class MicroAppsProperty {

    private String id;
    private MicroApps microApps;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MicroApps getMicroApps() {
        return microApps;
    }

    public void setMicroApps(MicroApps microApps) {
        this.microApps = microApps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MicroAppsProperty that = (MicroAppsProperty) o;

        // Ids compare with equals, and two null ids count as equal; microApps compares by
        // reference with ==.
        return !(id != null ? !id.equals(that.id) : that.id != null)
                && microApps == that.microApps;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with multiplier 31, and null counts as 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (microApps != null ? microApps.hashCode() : 0);
        return result;
    }
}
