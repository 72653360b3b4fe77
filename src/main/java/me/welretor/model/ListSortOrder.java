package me.welretor.model;

/**
 * How the items of a list are sorted; the list table stores its ordinal in the sort column.
 */
public enum ListSortOrder {
    ALPHABETICAL,
    CHRONOLOGICAL,
    DISPLAYORDER,
    UNKNOWN
}
