package me.welretor.ui.meetings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Admin;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * This RecyclerView.Adapter implementation is used to populate the list of Scheduled meetings. The adapter has a RowHolder class that represents a
 * list item view (or row) that is displayed in the scheduled meetings list. Data is contained in a list of meetings
 */
public class ScheduledMeetingsAdapter extends RecyclerView.Adapter<ScheduledMeetingsAdapter.RowHolder> {
    /**
     * View types: position 0 is always the header row (SCHEDULED_TITLE); every other position is a
     * meeting row (SCHEDULE).
     */
    public static final int SCHEDULED_TITLE = 0;
    public static final int SCHEDULE = 1;
    /**
     * Invite status IDs, compared against MeetingMember.getInviteStatusID(). They share numeric
     * values with the view-type constants but belong to a separate domain.
     */
    public static final int PENDING = 0;
    public static final int ACCEPTED = 1;
    public static final int DECLINED = 2;

    /**
     * Meeting at adapter position p is allMeetings.get(p - 1), because the header takes position
     * 0. For example, 3 meetings give an item count of 4.
     */
    private List<MeetingListResponse> allMeetings;

    private LayoutInflater layoutInflater;
    private String timeZone;
    private Context mContext;

    public ScheduledMeetingsAdapter(Context context) {
        allMeetings = new ArrayList<>();
        mContext = context;
    }

    /**
     * Changes the status of only the first member, the invitee, of the first meeting whose ID
     * matches. It then redraws the whole list. If no ID matches, nothing changes and no redraw
     * happens.
     */
    public void updateMeetingInviteStatus(String meetingId, int inviteStatusId) {
        for (int iterator = 0; iterator < allMeetings.size(); iterator++) {
            MeetingListResponse meeting = allMeetings.get(iterator);
            // The getMeetingID() of each list item must be non-null, or this throws before
            // meetingId is compared.
            if (meeting.getMeetingID().equals(meetingId)) {
                ((MeetingListResponse.MeetingMember) allMeetings.get(iterator).getMembers().get(0)).setInviteStatusID(inviteStatusId);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The list passed in is kept by reference, not copied. The time zone is re-read from the event
     * config here, so it must be set before rows bind times.
     */
    public void setAllMeetings(List<MeetingListResponse> allMeetings) {
        this.allMeetings = allMeetings;
        Admin admin = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
        this.timeZone = admin.getTimeZone();
        this.notifyDataSetChanged();
    }

    /**
     * Handles the inflating the view for the various different types of list item views that we have (this is for the two different cells used
     * with this adapter, the section header and the meeting data). The two different views are using the same view holder, so all of the view
     * elements are focused in that class.
     *
     * @param parent   the parent ViewGroup for the list item view being inflated.
     * @param viewType the type of view being inflated. This is determined from the getItemViewType() implementation.
     * @return the ScheduledMeetingsAdapter.RowHolder instance that contains the inflated view.
     */
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created lazily from the first parent. onBindViewHolder and
        // trackMetricOnMeetingListItemClick later use its context, so they depend on a holder
        // having been created first.
        if (layoutInflater == null) {
            Context context = parent.getContext();
            layoutInflater = LayoutInflater.from(context);
        }

        View inflatedView = null;

        switch (viewType) {
            case SCHEDULED_TITLE:
                inflatedView = layoutInflater.inflate(R.layout.scheduled_meeting_header, parent, false);
                break;

            // Any viewType other than the two handled here leaves inflatedView null, and RowHolder
            // would then fail on the null view.
            case SCHEDULE:
                inflatedView = layoutInflater.inflate(R.layout.scheduled_meeting_row, parent, false);

        }

        return new RowHolder(inflatedView);
    }

    @Override public void onBindViewHolder(RowHolder holder, int position) {
        // Returns null for the header position, so the header row gets none of the binding below.
        final MeetingListResponse meetingListItem = getMeeting(position);

        if (meetingListItem != null) {
            MeetingListResponse.MeetingTime meetingTime = meetingListItem.getTime();
            // Set the display time for the meeting item
            if (meetingTime != null) {
                holder.mDateTime.setText(layoutInflater.getContext().getString(R.string.scheduled_date_time,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.DATE_MONTH_DAY_FORMAT, meetingTime.getStartTime(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, meetingTime.getStartTime(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, meetingTime.getEndTime(), timeZone)));
            }

            // A meeting members list should have only one item - the other person invited to the meeting.
            List<MeetingListResponse.MeetingMember> meetingMemberList = meetingListItem.getMembers();
            // meetingMember stays null when the members list is null or empty. In that case
            // setupMeetingMemberName shows an empty name when the current user is the
            // requester.
            MeetingListResponse.MeetingMember meetingMember = null;
            if (meetingMemberList != null && !meetingMemberList.isEmpty()) {
                meetingMember = meetingMemberList.get(0);
                if (meetingMember != null) {
                    // Set the meeting indicator color according to invite status for the requestee.
                    setMeetingStatusIndicatorColor(holder, meetingMember);
                    // Set the meeting status text for the requestee.
                    int statusId = meetingMember.getInviteStatusID();
                    String meetingMemberId = String.valueOf(meetingMember.getMemberID());
                    String meetingStatus = MeetingDetailsFragment.getMeetingStatus(layoutInflater.getContext(), meetingMemberId, statusId);
                    holder.mMeetingStatus.setText(meetingStatus);
                }
            }

            // Set the display name of the Requestor or Requestee. when Requestor is currentAttendee, set the Requestee's name. Or if
            // Requestee is currentAttendee, then set the Requestor's name.
            setupMeetingMemberName(holder, meetingListItem, meetingMember);

            // Set the location of the meeting
            holder.mLocation.setText(meetingListItem.getLocation());

            // Set and handle the row item on click event
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // The Meeting is built once per bind, when this listener is created, not at click
                // time. Without a first member or a time, formMeetingObject returns null and the
                // click does nothing.
                Meeting meeting = formMeetingObject(meetingListItem);

                @Override public void onClick(View v) {
                    if (meeting != null) {
                        // Track the analytics metric for meeting details page view
                        trackMetricOnMeetingListItemClick(meeting.getMeetingID(), meeting.getInviteStatusID(),
                            meeting.getMeetingRequestee().getUserId());
                        // Post this event on the Event Bus for the clicked meeting.
                        EventBus.getDefault().post(new RequestMeetingEvent<Meeting>(meeting, 9));
                    }
                }
            });
        }
    }

    /**
     * @return the number of cells to display. This will be based on the number of data holder that is bound to the adapter.
     */
    @Override
    public int getItemCount() {
        // Always at least 1, so the header shows even when there are no meetings.
        int meetingItemCount = allMeetings.size();
        ++meetingItemCount; //To show extra header row at top of list
        return meetingItemCount;
    }

    /**
     * @param position index into the list at which we should return the cell identifider.
     * @return the identifier for the view type for the item in the session list.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = SCHEDULE;

        if (position == 0) {
            viewType = SCHEDULED_TITLE;
        }
        return viewType;
    }

    /*
     * Determines the name of the Requester or Requestee representing the meeting. when Requestor is currentAttendee, show the
     * Requestee's name. Or if Requestee is currentAttendee, then show the Requestor's name.
     *
     * @param  holder           instance of  {@link ScheduledMeetingsAdapter.RowHolder}.
     * @param  meetingListItem  a list item for a meeting.
     * @param  meetingMember    a list item for a member of a meeting.
     */
    private void setupMeetingMemberName(RowHolder holder, MeetingListResponse meetingListItem,
        MeetingListResponse.MeetingMember meetingMember) {
        // The stored user ID must be a numeric string, or parseInt throws. The rule is: if someone
        // else requested the meeting, show the requester; if the current user requested it, show
        // the invitee.
        int currentUserId = Integer.parseInt(StateManager.getUserId(mContext));
        String meetingMemberDetails = "";
        if (meetingListItem.getRequesterID() != currentUserId) {
            meetingMemberDetails =
                createMeetingDisplayName(meetingListItem.getRequesterFirstName(), meetingListItem.getRequesterLastName(),
                    meetingListItem.getRequesterCompany());
        } else if (meetingMember != null) {
            meetingMemberDetails = createMeetingDisplayName(meetingMember.getFirstName(), meetingMember.getLastName(),
                meetingMember.getCompany());
        }
        holder.mMeetingTitle.setText(meetingMemberDetails);
    }

    /*Calculates the name to be displayed for this meeting.
     *
     * @param firstName first name of this member
     * @param lastName last name of this member
     * @param company company of this member
     *
     * @return display name for this member
     */
    @Nullable private String createMeetingDisplayName(String firstName, String lastName, String company) {
        // Examples: ("Ann", "Lee", "Acme") gives "Ann Lee from Acme". (null, "Lee", null) gives
        // "Lee". A blank name drops the company entirely. When the first name is present but the
        // last name is blank, the result is "Ann".
        StringBuilder nameBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(firstName)) {
            nameBuilder.append(firstName);
            if (StringUtils.isNotBlank(lastName)) {
                nameBuilder.append(" ").append(lastName);
            }
        } else if (lastName != null) {
            nameBuilder.append(lastName);
        }
        if (StringUtils.isNotBlank(nameBuilder.toString()) && StringUtils.isNotBlank(company)) {
            nameBuilder.append(" ").append(mContext.getString(R.string.from).toLowerCase()).append(" ").append(company);
        }
        return nameBuilder.toString();
    }

    private MeetingListResponse getMeeting(int position) {
        // The header position has no meeting. Indices are shifted by one for the header, and an
        // out-of-range position throws.
        return position == 0 ? null : allMeetings.get(position - 1);
    }

    /**
     * Forms meeting object from the given meetingListItem
     *
     * @param meetingListItem - meeting object for which Meeting object is to be created
     * @return formed meeting object
     */

    private Meeting formMeetingObject(@NonNull MeetingListResponse meetingListItem) {
        // The requester comes from the list item's fields, and the requestee from the first
        // member. The start time is stored as both day and time.
        List<MeetingListResponse.MeetingMember> members = meetingListItem.getMembers();
        if (members == null || members.isEmpty() || members.get(0) == null || meetingListItem.getTime() == null) {
            return null;
        }
        Meeting meeting = new Meeting();

        meeting.setMeetingID(meetingListItem.getMeetingID());

        User requesterUser = formMeetingUserObject(String.valueOf(meetingListItem.getRequesterID()), meetingListItem.getRequesterFirstName(),
            meetingListItem.getRequesterLastName(), meetingListItem.getRequesterImageURL(), meetingListItem.getRequesterTitle(),
            meetingListItem.getRequesterCompany());

        meeting.setMeetingRequestor(requesterUser);

        // A meeting members list should have only one item - the other person invited to the meeting.
        MeetingListResponse.MeetingMember inviteeMember = meetingListItem.getMembers().get(0);

        User requesteeUser = formMeetingUserObject(String.valueOf(inviteeMember.getMemberID()), inviteeMember.getFirstName(),
            inviteeMember.getLastName(), inviteeMember.getImageURL(), inviteeMember.getTitle(), inviteeMember.getCompany());

        meeting.setMeetingRequestee(requesteeUser);
        meeting.setInviteStatusID(inviteeMember.getInviteStatusID());
        meeting.setDay(meetingListItem.getTime().getStartTime());
        meeting.setTime(meetingListItem.getTime().getStartTime());
        meeting.setEndTime(meetingListItem.getTime().getEndTime());
        meeting.setLocation(meetingListItem.getLocation());
        meeting.setReason(meetingListItem.getDescription());
        return meeting;
    }

    /*
     * Set the meeting status color.
     *
     * @param holder instance of RowHolder
     * @param meetingMember a {@link MeetingListResponse.MeetingMember}
     */
    private void setMeetingStatusIndicatorColor(@NonNull final ScheduledMeetingsAdapter.RowHolder holder,
        @NonNull final MeetingListResponse.MeetingMember meetingMember) {
        //Fetch current user's id and meeting status from passed meetingMember object.
        String currentUserId = StateManager.getUserId(mContext);
        // The member ID is compared as a string against the stored user ID. A pending invite is
        // orange only when the current user still has to respond, and gray otherwise.
        int status = meetingMember.getInviteStatusID();
        String meetingMemberId = String.valueOf(meetingMember.getMemberID());

        // The drawable in the layout must be a GradientDrawable, or this cast fails. The drawable
        // is mutated in place, so any unknown status keeps whatever color it had from an earlier
        // bind of a recycled holder.
        GradientDrawable statusIcon = (GradientDrawable) holder.mStatusIndicatorIcon.getDrawable();

        // Set the meeting indicator color according to invite status.
        switch (status) {
            case ACCEPTED:
                statusIcon.setColor(mContext.getResources().getColor(android.R.color.holo_green_dark));
                break;

            case PENDING:
                if (StringUtils.isNotBlank(meetingMemberId) && currentUserId.equals(meetingMemberId)) {
                    statusIcon.setColor(mContext.getResources().getColor(android.R.color.holo_orange_dark));
                } else {
                    statusIcon.setColor(mContext.getResources().getColor(R.color.dark_gray_text_color));
                }
                break;

            case DECLINED:
                statusIcon.setColor(mContext.getResources().getColor(R.color.grey_color));
                break;
        }
        holder.mStatusIndicatorIcon.setImageDrawable(statusIcon);
    }

    /**
     * Tracks metrics on meeting item click
     *
     * @param meetingID       - meeting id which has been clicked
     * @param meetingStatusID - meeting invite status id
     */
    private void trackMetricOnMeetingListItemClick(String meetingID, int meetingStatusID, String meetingUserId) {
        // Track the Metric of viewing meeting details
        String currentUserId = StateManager.getUserId(layoutInflater.getContext());
        // Stays null for declined and any other status, so the metadata is sent as null.
        String meetingStatus = null;
        switch (meetingStatusID) {
            case ACCEPTED:
                meetingStatus = "confirmed";
                break;

            case PENDING:
                // The requestee's ID is checked against the current user, which separates
                // pending-on-me from pending-on-them.
                if (StringUtils.isNotBlank(meetingUserId) && currentUserId.equals(meetingUserId)) {
                    meetingStatus = "pendingYourResponse";
                } else {
                    meetingStatus = "pendingTheirResponse";
                }
                break;

            case DECLINED:
                break;
        }

        // Each click records two metrics, an action and a view, with the same ID and status
        // metadata.
        MetricBuilder.create()
            .setMetricType("action")
            .setIdentifier("meetingDetailsSetButton")
            .addMetadata("MeetingId", meetingID)
            .addMetadata("MeetingStatus", meetingStatus)
            .track();

        MetricBuilder.create()
            .setMetricType("view")
            .setIdentifier("meetingDetailsSet")
            .addMetadata("MeetingId", meetingID)
            .addMetadata("MeetingStatus", meetingStatus)
            .track();
    }

    private User formMeetingUserObject(String userId, String fName, String lName, String url, String title, String company) {
        // Name, ID, title and company are set explicitly after the factory call. Any value the
        // factory sets for them is therefore overwritten.
        User meetingUser = User.createUserForCircularPersonView(userId, fName, lName, url, null);
        meetingUser.setFirstName(fName);
        meetingUser.setLastName(lName);
        meetingUser.setUserId(userId);
        meetingUser.setTitle(title);
        meetingUser.setCompany(company);
        return meetingUser;
    }

    /**
     * The class that represents a list item view/row in the scheduled meetings list.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * The TextView for meeting title.
         */
        TextView mMeetingTitle;
        /**
         * The TextView for day and time of meeting.
         */
        TextView mDateTime;

        /**
         * The TextView for meeting status
         */
        TextView mMeetingStatus;

        /**
         * The ImageView for meeting status indicator
         */
        ImageView mStatusIndicatorIcon;

        /**
         * The TextView for Location
         */
        TextView mLocation;

        /**
         * The TextView for number scheduled
         */
        TextView mNumScheduled;

        /**
         * The default constructor of the RowHolder, which loads the view's instances. This is only used from the ScheduledMeetingsAdapter's
         * onCreateViewHolder().
         *
         * @param itemView the view to display for the cell.
         */
        public RowHolder(View itemView) {
            // Shared by header and meeting rows. Views missing from a layout come back null, so
            // the header holder only has some of these fields set.
            super(itemView);

            mMeetingTitle = (TextView) itemView.findViewById(R.id.meeting_title);
            mDateTime = (TextView) itemView.findViewById(R.id.date_time);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mMeetingStatus = (TextView) itemView.findViewById(R.id.meeting_status);
            mStatusIndicatorIcon = (ImageView) itemView.findViewById(R.id.status_indicator_icon);
            mNumScheduled = (TextView) itemView.findViewById(R.id.num_scheduled);
        }
    }
}
