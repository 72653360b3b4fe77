package me.welretor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Date formatting for lists, agendas and the activity feed. Time zone arguments are zone ids
 * (as the event config gives them); a blank id means the device's zone.
 */
public class DateUtils {

    /**
     * Parses and formats the agenda's day keys ("yyyy-MM-dd").
     */
    public static final DateFormat mAgendaDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public enum DATE_FORMAT {
        YEAR_MONTH_DAY("yyyy-MM-dd"),
        DATE_MONTH_DAY_FORMAT("EEEE, MMMM d"),
        SHORT_DATE_MONTH_DAY_FORMAT("EEE, MMM d"),
        TIME_FORMAT("h:mm a");

        private final String mPattern;

        DATE_FORMAT(String pattern) {
            mPattern = pattern;
        }

        public SimpleDateFormat createFormat(String timeZoneId) {
            SimpleDateFormat format = new SimpleDateFormat(mPattern, Locale.getDefault());
            format.setTimeZone(getTimeZone(timeZoneId));
            return format;
        }

        /**
         * Parses a date written in this format, in the device's zone.
         */
        public Date getDate(String date) throws ParseException {
            return createFormat(null).parse(date);
        }
    }

    private DateUtils() {
    }

    public static String getDateString(DATE_FORMAT format, Date date, String timeZoneId) {
        return format.createFormat(timeZoneId).format(date);
    }

    public static boolean isInPast(Date date) {
        return date.getTime() < System.currentTimeMillis();
    }

    /**
     * "9:00 AM - 10:30 AM" for a period within one day, otherwise both ends with their day,
     * e.g. "Mon, May 9 9:00 AM - Tue, May 10 5:00 PM".
     */
    public static String getPeriod(Date start, Date end, String timeZoneId) {
        TimeZone zone = getTimeZone(timeZoneId);
        if (isSameDay(start, end, zone)) {
            return getDateString(DATE_FORMAT.TIME_FORMAT, start, timeZoneId) + " - "
                    + getDateString(DATE_FORMAT.TIME_FORMAT, end, timeZoneId);
        }
        return getDateString(DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, start, timeZoneId) + " "
                + getDateString(DATE_FORMAT.TIME_FORMAT, start, timeZoneId) + " - "
                + getDateString(DATE_FORMAT.SHORT_DATE_MONTH_DAY_FORMAT, end, timeZoneId) + " "
                + getDateString(DATE_FORMAT.TIME_FORMAT, end, timeZoneId);
    }

    public static String getPeriod(Date start, Date end) {
        return getPeriod(start, end, null);
    }

    /**
     * Relative time of a date, e.g. "2 hours ago" or "in 3 days".
     */
    public static String getFriendlyTime(Date date) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Short age of a feed entry ("5m", "3h", "2d", "4w"); callers append the word for "ago".
     */
    public static String getDisplayTimeForActivityFeed(Date date) {
        long age = Math.max(0, System.currentTimeMillis() - date.getTime());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(age);
        if (minutes < 60) {
            return Math.max(1, minutes) + "m";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(age);
        if (hours < 24) {
            return hours + "h";
        }
        long days = TimeUnit.MILLISECONDS.toDays(age);
        if (days < 7) {
            return days + "d";
        }
        return (days / 7) + "w";
    }

    /**
     * An event's dates, e.g. "May 9, 2016" for one day or "May 9, 2016 - May 11, 2016".
     */
    public static String getEventPeriod(Date start, Date end) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        String startText = format.format(start);
        String endText = format.format(end);
        return startText.equals(endText) ? startText : startText + " - " + endText;
    }

    /**
     * Index of the day ("yyyy-MM-dd") nearest to today; today itself if it is in the list.
     */
    public static int getClosestToTodayPos(List<String> days) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        int closest = 0;
        long closestDistance = Long.MAX_VALUE;
        for (int i = 0; i < days.size(); i++) {
            try {
                long distance = Math.abs(DATE_FORMAT.YEAR_MONTH_DAY.getDate(days.get(i)).getTime() - today.getTimeInMillis());
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = i;
                }
            } catch (ParseException e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }
        }
        return closest;
    }

    private static boolean isSameDay(Date first, Date second, TimeZone zone) {
        Calendar one = Calendar.getInstance(zone);
        one.setTime(first);
        Calendar two = Calendar.getInstance(zone);
        two.setTime(second);
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
                && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    private static TimeZone getTimeZone(String timeZoneId) {
        return StringUtils.isBlank(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
    }
}
