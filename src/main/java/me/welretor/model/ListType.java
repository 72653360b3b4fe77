package me.welretor.model;

/**
 * The kind of a list; the list table stores its ordinal in the type column.
 */
public enum ListType {
    REGULAR,
    AGENDA,
    EXHIBITORS,
    SPEAKERS
}
