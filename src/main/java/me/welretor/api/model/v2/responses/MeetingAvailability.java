package me.welretor.api.model.v2.responses;

/**
 * Who can be asked for a meeting, from the event's "EnableAvailability" setting: "anyone",
 * "exhibitors", or anything else for no one.
 */
public enum MeetingAvailability {
    MEETING_AVAILABILITY_DISABLED,
    MEETING_AVAILABILITY_WITH_ANYONE,
    MEETING_AVAILABILITY_WITH_EXHIBITORS;

    public static MeetingAvailability parseAvailability(String setting) {
        if ("anyone".equalsIgnoreCase(setting)) {
            return MEETING_AVAILABILITY_WITH_ANYONE;
        } else if ("exhibitors".equalsIgnoreCase(setting)) {
            return MEETING_AVAILABILITY_WITH_EXHIBITORS;
        }
        return MEETING_AVAILABILITY_DISABLED;
    }
}
