package me.welretor.events;

/**
 * Posted when a photo has been uploaded to the feed.
 */
public class PhotoUploadedEvent {
}
