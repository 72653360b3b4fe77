/*
 * Turns a list of available meeting times into a flat, date-grouped list for a RecyclerView grid,
 * and styles and handles clicks on its cells. setMeetingRequestResponse groups the Dates by
 * calendar day in the event's time zone and orders the days with DateComparator. It flattens them
 * into dayList: one DAY entry per day, followed by one HOUR entry per time. getItemViewType,
 * getSpanSize, onBindViewHolder and NegativeSpacing all read dayList by adapter position. A tapped
 * time cell posts a RequestMeetingEvent on the default EventBus.
 */
package me.welretor.ui.requestmeeting;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Admin;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.views.VerticalLine;

public class RequestMeetingTimeAdapter extends RecyclerView.Adapter<RequestMeetingTimeAdapter.MeetingHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * NUM_COLUMNS is both the header span and the grid width the fragment gives its
     * GridLayoutManager.
     */
    public static final int HEADER = 0;
    public static final int BUTTON = 1;
    public static final int VERTICAL_LINE = 2;
    public static final int NUM_COLUMNS = 3;

    /**
     * Kept equal to dayList.size(), because each day adds one header plus its times to both.
     */
    private int totalRowCount;
    /**
     * Event time zone used both to group Dates into days and to format them, so a header and its
     * times show the same local day.
     */
    private String timeZone;
    private List<MeetingType> dayList = new ArrayList<>();
    private LayoutInflater layoutInflater;

    /**
     * A null response leaves the current list as it is; otherwise the list is rebuilt from scratch
     * and the whole grid is redrawn.
     */
    public void setMeetingRequestResponse(MeetingRequestResponse meetingRequestResponse) {
        if (meetingRequestResponse != null) {
            totalRowCount = 0;
            dayList.clear();
            // The TreeMap orders the day keys chronologically through DateComparator rather than
            // by insertion order of the response.
            Map<String, List<Date>> allDates = new TreeMap<>(new DateComparator());
            timeZone = getEventTimeZone();
            for (Date day : meetingRequestResponse.getValue()) {
                // Times falling on the same calendar day in the event time zone share one key,
                // even if their UTC dates differ.
                String key = DateUtils.getDateString(DateUtils.DATE_FORMAT.YEAR_MONTH_DAY, day, timeZone);
                List<Date> dates = allDates.get(key);
                if (dates == null) {
                    dates = new ArrayList<>();
                    allDates.put(key, dates);
                }
                dates.add(day);
            }
            // Example: two times on one day and one time on the next give rows [DAY, HOUR, HOUR,
            // DAY, HOUR], so totalRowCount = (1+2)+(1+1) = 5.
            for (String day : allDates.keySet()) {
                totalRowCount++;
                List<Date> dates = allDates.get(day);
                totalRowCount += dates.size();
                // The header entry reuses the day's first Date; only its date part is shown,
                // formatted in onBindViewHolder.
                dayList.add(new MeetingType(dates.get(0), DAY_TYPE.DAY));
                for (Date date : dates) {
                    dayList.add(new MeetingType(date, DAY_TYPE.HOUR));
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Headers take all NUM_COLUMNS columns so each day starts on its own row, while each time
     * takes one column, giving three buttons per row.
     */
    public int getSpanSize(int position) {
        int spanSize = 1;

        int viewType = getItemViewType(position);
        if (viewType == HEADER) {
            spanSize = NUM_COLUMNS;
        }

        return spanSize;
    }

    @Override
    public int getItemViewType(int position) {

        int rtnType = 0;
        switch (getDayType(position)) {
            case DAY:
                rtnType = HEADER;
                break;
            case HOUR:
                rtnType = BUTTON;
                break;
            case VERTICAL_LINE:
            default:
                rtnType = VERTICAL_LINE;
        }
        return rtnType;
    }

    @Override
    public MeetingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater and time zone are fetched once, on the first holder created, and reused for
        // later holders.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
            timeZone = getEventTimeZone();
        }

        View view = null;
        switch (viewType) {

            case HEADER:
                view = layoutInflater.inflate(R.layout.meeting_request_header, parent, false);
                break;
            case BUTTON:
                view = layoutInflater.inflate(R.layout.time_button, parent, false);
                break;
            case VERTICAL_LINE:
                // The line view is built in code rather than inflated, so MeetingHolder finds
                // neither text view on it.
                VerticalLine verticalLine = new VerticalLine(parent.getContext());
                verticalLine.setColorRes(R.color.vertical_line_color);
                verticalLine.setXPos(18);
                view = verticalLine;
        }
        return new MeetingHolder(view);
    }

    @Override
    public void onBindViewHolder(MeetingHolder holder, int position) {
        switch (getDayType(position)) {

            case DAY:

                // A header layout without current_day is logged and left unbound instead of
                // crashing.
                if (holder.current_day == null) {
                    DDLog.e("Could not find current day for position " + position);
                    break;
                }

                holder.current_day.setText(DateUtils.getDateString(DateUtils.DATE_FORMAT.DATE_MONTH_DAY_FORMAT, getDay(position), timeZone));
                break;
            case HOUR:
                if (holder.time_slot == null) {
                    DDLog.e("Could not find time slot for position " + position);
                    break;
                }
                holder.time_slot.setText(DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, getDay(position), timeZone));
                // The tag carries the slot's Date so the click handler can read it back without a
                // position lookup.
                holder.time_slot.setTag(getDay(position));
                break;
            case VERTICAL_LINE:
            default:
        }
    }

    @Override
    public int getItemCount() {
        return totalRowCount;
    }

    /**
     * Reads the event config on every call; the result is passed to DateUtils as the time zone for
     * grouping and formatting.
     */
    private String getEventTimeZone() {
        Admin config = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance().getApplicationContext());
        return config.getTimeZone();
    }

    /**
     * Returns null and logs when position is past the end of dayList.
     */
    private Date getDay(int position) {
        Date day = null;
        if (position > dayList.size()) {
            DDLog.e("Position " + position + " > " + dayList.size());
        } else {
            day = dayList.get(position).date;
        }
        return day;
    }

    protected MeetingType getItem(int position) {
        return dayList.get(position);
    }

    public enum DAY_TYPE {DAY, HOUR, VERTICAL_LINE}

    /**
     * Falls back to DAY, and logs, when position is past the end of dayList.
     */
    private DAY_TYPE getDayType(int position) {
        DAY_TYPE dayType = DAY_TYPE.DAY;
        if (position > dayList.size()) {
            DDLog.e("Position " + position + " > " + dayList.size());
        } else {
            dayType = dayList.get(position).type;
        }
        return dayType;
    }

    /**
     * Holds whichever of current_day and time_slot the inflated layout contains; the other stays
     * null, and the bind and click code check for that.
     */
    class MeetingHolder extends RecyclerView.ViewHolder {
        private TextView current_day;
        private TextView time_slot;

        public MeetingHolder(View itemView) {
            super(itemView);
            current_day = (TextView) itemView.findViewById(R.id.current_day);
            time_slot = (TextView) itemView.findViewById(R.id.time_slot);
            // A header layout must also contain small_circle; its GradientDrawable background is
            // recoloured to the primary colour, while other background types are left alone.
            if (current_day != null) {
                View circle = itemView.findViewById(R.id.small_circle);
                Drawable background = circle.getBackground();
                if (background != null && background instanceof GradientDrawable) {
                    GradientDrawable gd = (GradientDrawable) background;
                    gd.setColor(UIUtils.getPrimaryColor(current_day.getContext()));
                }
            }
            if (time_slot != null) {
                time_slot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION while a layout is pending. Such
                        // clicks are ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }

                        // Day and time both come from the same HOUR entry's Date: the day from
                        // dayList at the clicked position, the time from the tag set at bind time.
                        Meeting meeting = new Meeting();
                        meeting.setDay(getItem(position).date);
                        Date time = (Date) time_slot.getTag();
                        meeting.setTime(time);
                        EventBus.getDefault().post(new RequestMeetingEvent(new RequestMeetingRow(meeting), 2));
                    }
                });
            }
        }
    }

    /**
     * Pairs a Date with its role in the list; for DAY entries the Date is the day's first time.
     */
    static class MeetingType {

        public MeetingType(Date date, DAY_TYPE type) {
            this.date = date;
            this.type = type;
        }

        Date date;
        DAY_TYPE type;
    }

    static class DateComparator implements Comparator<String> {

        /**
         * Matches keys of four-digit year, two-digit month and two-digit day separated by dashes.
         */
        Pattern datePattern = Pattern.compile("(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)");

        /**
         * Compares year, then month, then day as zero-padded strings, whose string order matches
         * numeric order. A left key that does not match the pattern compares equal, and the
         * TreeMap treats keys that compare equal as one key.
         */
        @Override
        public int compare(String lhs, String rhs) {
            Matcher lhsMatcher = datePattern.matcher(lhs);
            if (lhsMatcher.matches()) {
                String lhsYear = lhsMatcher.group(1);
                String lhsMonth = lhsMatcher.group(2);
                String lhsDay = lhsMatcher.group(3);

                Matcher rhsMatcher = datePattern.matcher(rhs);
                rhsMatcher.matches();
                String rhsYear = rhsMatcher.group(1);
                String rhsMonth = rhsMatcher.group(2);
                String rhsDay = rhsMatcher.group(3);

                if (!lhsYear.equalsIgnoreCase(rhsYear)) {
                    return lhsYear.compareTo(rhsYear);
                } else if (!lhsMonth.equalsIgnoreCase(rhsMonth)) {
                    return lhsMonth.compareTo(rhsMonth);
                } else if (!lhsDay.equalsIgnoreCase(rhsYear)) {
                    return lhsDay.compareTo(rhsDay);
                }
            }
            return 0;
        }
    }

    /**
     * Pulls each time button 20 pixels outward on every side so neighbouring buttons overlap,
     * while headers get no offset.
     */
    public static class NegativeSpacing extends RecyclerView.ItemDecoration {

        public static final int OFFSET = -20;
        private RequestMeetingTimeAdapter adapter;

        public NegativeSpacing(RequestMeetingTimeAdapter adapter) {
            this.adapter = adapter;
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Views that are being removed can report NO_POSITION here; they get no offset.
            if (position == RecyclerView.NO_POSITION) {
                outRect.setEmpty();
                return;
            }
            // Reads the type through the adapter given in the constructor, which must be the same
            // adapter the RecyclerView displays.
            DAY_TYPE type = adapter.getDayType(position);
            switch (type) {
                case DAY:
                    outRect.setEmpty();
                    break;
                case HOUR:
                    outRect.top = OFFSET;
                    outRect.bottom = OFFSET;
                    outRect.right = OFFSET;
                    outRect.left = OFFSET;
                    break;
                // Line cells keep whatever outRect values were passed in.
                case VERTICAL_LINE:
                    //nothing to do here
            }
        }
    }
}
