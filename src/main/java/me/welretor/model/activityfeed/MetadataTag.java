/*
 * Describes one tag span in a text by its type, value, start offset and length. It has a getter
 * and a setter for every field, and its equality is based on those four values.
 */
package me.welretor.model.activityfeed;

import java.io.Serializable;

/**
 * A mention or hashtag inside a text: its type, its value (the user id or the tag), and where it
 * sits in the text.
 */
public class MetadataTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String value;
    private int startIndex;
    private int length;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Two tags are equal only when all four fields match. A null type or value matches only null.
     * The classes are compared exactly, so an instance of a subclass never equals a plain
     * MetadataTag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetadataTag that = (MetadataTag) o;

        return startIndex == that.startIndex
                && length == that.length
                && (type != null ? type.equals(that.type) : that.type == null)
                && (value != null ? value.equals(that.value) : that.value == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, in a 31-multiplier chain, so equal tags get equal
        // hashes. A null type or value contributes 0. For example, a null type, a null value,
        // start 2 and length 3 give 0, then 0, then 2, then 31*2+3 = 65.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + startIndex;
        result = 31 * result + length;
        return result;
    }
}
