package me.welretor.events;

/**
 * Posted when a download of the event's data has been written to the database.
 */
public class DataSyncCompletedEvent {
}
