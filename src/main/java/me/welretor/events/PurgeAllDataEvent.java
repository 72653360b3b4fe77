package me.welretor.events;

/**
 * Asks the open screens to drop the user's data and sign out.
 */
public class PurgeAllDataEvent {
}
