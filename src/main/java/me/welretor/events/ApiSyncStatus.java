package me.welretor.events;

/**
 * Where a background sync stands.
 */
public enum ApiSyncStatus {
    SYNCING,
    SYNC_COMPLETE,
    ERROR,
    NO_NETWORK,
    NOTHING_TO_SYNC
}
