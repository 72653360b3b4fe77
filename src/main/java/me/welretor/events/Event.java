package me.welretor.events;

/**
 * A plain event told apart by its type string, e.g. "shouldRefresh" or "TwitterAuthorized".
 */
public class Event {

    private final String mEventType;

    public Event(String eventType) {
        mEventType = eventType;
    }

    public String getEventType() {
        return mEventType;
    }
}
