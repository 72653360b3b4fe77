package me.welretor.events;

/**
 * Events of the agenda alarms.
 */
public class AgendaAlarmEvents {

    /**
     * Posted once a request to cancel all agenda alarms has been handled.
     */
    public static class AgendaAlarmCanceledEvent {
    }
}
