package me.welretor.model.activityfeed;

/**
 * How the activities of a group were grouped: by their source user or by their target.
 */
public enum ActivityGroupType {
    SOURCE,
    TARGET
}
