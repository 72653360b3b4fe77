/*
 * Checks DateUtils' day keys, times, periods, past test and closest-day search, with the default
 * locale and time zone pinned to US and UTC for each test and then restored. Formatting uses the
 * zone that is passed in and falls back to the default when it is null. The closest-day test
 * builds its days from the real clock, so its keys move with the current date.
 */
package me.welretor.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The date rules of the agenda and the meeting screens.
 */
public class DateUtilsTest {

    // 2016-05-10 13:30 UTC
    private static final Date SESSION_START = new Date(1462887000000L);
    // 2016-05-10 22:40 UTC
    private static final Date LATE_EVENING = new Date(1462920000000L);

    /**
     * The machine's defaults, saved here so tearDown can put them back for other tests.
     */
    private Locale mLocale;
    private TimeZone mTimeZone;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        mTimeZone = TimeZone.getDefault();
        // Pinning these gives fixed month and weekday names and AM/PM markers, and a fixed zone
        // for the null-zone cases.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void dayKeysFollowTheEventTimeZone() {
        assertEquals("2016-05-10", DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, SESSION_START, "UTC"));
        // 22:40 UTC is still the same day in New York and already the next day in Tokyo.
        assertEquals("2016-05-10", DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, LATE_EVENING, "America/New_York"));
        assertEquals("2016-05-11", DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, LATE_EVENING, "Asia/Tokyo"));
        // A null zone falls back to the default, which is UTC here.
        assertEquals("2016-05-10", DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, LATE_EVENING, null));
        // 13:30 UTC is 9:30 AM in New York, which is then four hours behind UTC.
        assertEquals("9:30 AM", DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, SESSION_START, "America/New_York"));
    }

    @Test
    public void periodShowsTimesWithinADayAndDaysAcrossDays() {
        // 90 minutes later on the same day, so only the times 1:30 PM and 3:00 PM are shown.
        Date end = new Date(SESSION_START.getTime() + 90 * 60 * 1000);
        assertEquals("1:30 PM - 3:00 PM", DateUtils.getPeriod(SESSION_START, end, "UTC"));
        Date nextDay = new Date(SESSION_START.getTime() + 24 * 60 * 60 * 1000);
        // 24 hours later is the next day, so each end also shows its weekday and date.
        assertEquals("Tue, May 10 1:30 PM - Wed, May 11 1:30 PM", DateUtils.getPeriod(SESSION_START, nextDay, "UTC"));
    }

    @Test
    public void pastIsBeforeNow() {
        assertTrue(DateUtils.isInPast(SESSION_START));
        // One minute ahead of the clock is not in the past.
        assertFalse(DateUtils.isInPast(new Date(System.currentTimeMillis() + 60000)));
    }

    @Test
    public void closestDayIsTodayOrTheNearestOne() throws Exception {
        Calendar day = Calendar.getInstance();
        List<String> days = new ArrayList<>();
        // Keys for three days back, one day back and two days ahead, in that order.
        for (int offset : new int[] { -3, -1, 2 }) {
            Calendar copy = (Calendar) day.clone();
            copy.add(Calendar.DAY_OF_MONTH, offset);
            days.add(DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, copy.getTime(), null));
        }
        // Without today, index 1 wins: one day away is nearer than two or three.
        assertEquals(1, DateUtils.getClosestToTodayPos(days));
        // Today's key inserted at index 2 makes today the pick.
        days.add(2, DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, day.getTime(), null));
        assertEquals(2, DateUtils.getClosestToTodayPos(days));
        // Parsing a key with the YEAR_MONTH_DAY format and formatting it with the agenda format
        // gives the same key back.
        assertEquals(days.get(2), DateUtils.mAgendaDateFormat.format(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY.getDate(days.get(2))));
    }
}
