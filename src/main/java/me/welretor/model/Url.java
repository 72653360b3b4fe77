/*
 * Pairs an iPhone link with an Android link and compares by value, with matching equals and
 * hashCode so equal instances behave alike as map keys or in sets.
 */
package me.welretor.model;

import java.io.Serializable;

public class Url implements Serializable {
    private String iPhone;
    private String android;

    public String getiPhone() {
        return iPhone;
    }

    public void setiPhone(String iPhone) {
        this.iPhone = iPhone;
    }

    public String getAndroid() {
        return android;
    }

    public void setAndroid(String android) {
        this.android = android;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means an instance of a subclass never equals a plain Url.
        if (o == null || getClass() != o.getClass()) return false;

        Url url = (Url) o;

        // Two null fields count as equal, while null against a value does not.
        if (android != null ? !android.equals(url.android) : url.android != null) return false;
        if (iPhone != null ? !iPhone.equals(url.iPhone) : url.iPhone != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, so two null fields hash to 0.
        int result = android != null ? android.hashCode() : 0;
        result = 31 * result + (iPhone != null ? iPhone.hashCode() : 0);
        return result;
    }
}
