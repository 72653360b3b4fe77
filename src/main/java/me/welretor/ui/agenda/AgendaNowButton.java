package me.welretor.ui.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

import me.welretor.util.DateUtils;

/**
 * "Now" button of the agenda: it shows only while the session running now, or today's page, is
 * out of sight, and a tap brings it back into view.
 */
public class AgendaNowButton extends Button {

    public AgendaNowButton(Context context) {
        super(context);
    }

    public AgendaNowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AgendaNowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Today's list is shown: the button appears when the current session lies outside the visible
     * rows. A position of -1 means every session has ended, so there is nothing to jump to.
     */
    public void setSameDayData(int currentEventPosition, int firstVisiblePosition, int visibleCount) {
        boolean outOfSight = currentEventPosition != -1
                && (currentEventPosition < firstVisiblePosition || currentEventPosition >= firstVisiblePosition + visibleCount);
        setVisibility(outOfSight ? VISIBLE : GONE);
    }

    /**
     * Another day's page was selected: the button appears unless that page is the day closest to
     * today.
     */
    public void setDifferentDayData(List<String> days, int position) {
        boolean isClosestDay = days == null || days.isEmpty() || DateUtils.getClosestToTodayPos(days) == position;
        setVisibility(isClosestDay ? GONE : VISIBLE);
    }
}
