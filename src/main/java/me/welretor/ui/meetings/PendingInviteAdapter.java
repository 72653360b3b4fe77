/*
 * Shows pending meeting invites as cards, each filled from one Meeting's requestor, reason and
 * location. The adapter never acts on an invite itself: the meeting button posts a
 * RequestMeetingEvent with code 5 and the cancel button posts one with code 7, leaving the
 * response to subscribers such as MeetingListFragment. removeMeeting lets a subscriber take a
 * handled invite out of the list with a single-row animation.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

public class PendingInviteAdapter extends RecyclerView.Adapter<PendingInviteAdapter.RowHolder> {

    private LayoutInflater layoutInflater;
    private List<Meeting> meetings = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy, so later removals also change that list.
     */
    public void setMeetings (List<Meeting> meetings) {
        this.meetings = meetings;
        notifyDataSetChanged();
    }

    public void removeMeeting(Meeting meeting) {
        // indexOf relies on Meeting equality and finds the first match. The position is taken
        // before removal because notifyItemRemoved needs the old index. An absent meeting gives -1
        // and nothing changes.
        final int position = meetings.indexOf(meeting);
        if (position != -1) {
            meetings.remove(meeting);
            notifyItemRemoved(position);
        }
    }

    public Meeting getMeeting (int position) {
        return meetings.get(position);
    }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context and reused for every later row.
        if (layoutInflater == null) {
            Context context = parent.getContext();
            layoutInflater = LayoutInflater.from(context);
        }

        return new RowHolder(layoutInflater.inflate(R.layout.pending_invite_card,
                parent,
                false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {

        final Meeting meeting = meetings.get(position);

        holder.mName.setText(meeting.getMeetingRequestor().getName());
        holder.mTitle.setText(meeting.getMeetingRequestor().getTitle());
        holder.mCompany.setText(meeting.getMeetingRequestor().getCompany());
        holder.mMessage.setText(meeting.getReason());
        holder.mLocation.setText(meeting.getLocation());

        holder.personView.setUserData(meeting.getMeetingRequestor(),
                1,
                null);

        // The listeners capture the final meeting for this bind, so a recycled holder posts
        // whichever meeting it was last bound to.
        holder.mMeetingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raw event type. MeetingListFragment maps code 5 to invite status 1 and code 7 to
                // status 3.
                EventBus.getDefault().post(new RequestMeetingEvent(meeting, 5));
            }
        });

        holder.mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestMeetingEvent(meeting, 7));
            }
        });

    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }


    static class RowHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.user_image) CircularPersonView personView;
        @InjectView(R.id.name) TextView mName;
        @InjectView(R.id.title) TextView mTitle;
        @InjectView(R.id.company) TextView mCompany;
        @InjectView(R.id.message) TextView mMessage;
        @InjectView(R.id.location) TextView mLocation;
        @InjectView(R.id.meeting_button) View mMeetingButton;
        @InjectView(R.id.cancel) View mCancelButton;

        public RowHolder(View itemView) {
            super(itemView);

            ButterKnife.inject(this, itemView);

            // The primary colour is applied once when the holder is created, not on every bind.
            mMeetingButton.setBackgroundColor(UIUtils.getPrimaryColor(itemView.getContext()));
        }
    }
}
