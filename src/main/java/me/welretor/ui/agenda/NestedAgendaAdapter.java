/*
 * Shows a flat list of AgendaViewModel rows. getItemViewType splits them only into date headers
 * and everything else, so sessions and meetings share the session row built by
 * AgendaCursorAdapter.newView, and onBindViewHolder picks bindDay, bindMeeting or bindSession by
 * the model's own type. Because a recycled row can move between a meeting and a session, each bind
 * sets the visibility of the shared widgets it uses. The constructor flags and
 * setViewTrackerConstant feed every session bind.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingModel;
import me.welretor.ui.meetings.MeetingDetailsFragmentActivity;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Rows of an agenda list: day headers, sessions (drawn like the cursor agenda rows) and meetings.
 */
public class NestedAgendaAdapter extends RecyclerView.Adapter<NestedAgendaAdapter.ViewHolder> {

    /**
     * Only two view types exist; meeting rows use SESSION_VIEW_TYPE as well.
     */
    protected static final int SESSION_VIEW_TYPE = 0;
    protected static final int DATE_VIEW_TYPE = 2;

    protected Context mContext;
    protected List<AgendaViewModel> mAgendaViewModels = new ArrayList<>();
    protected boolean mHasMicroSessions;
    protected boolean mShowAddToMyAgenda;
    protected Drawable mBookmarkedDrawable;
    protected String mViewTrackerConstant;

    public NestedAgendaAdapter(Context context, Drawable bookmarkedDrawable, boolean hasMicrositeSessions, boolean showAddToMyAgenda) {
        mContext = context;
        mBookmarkedDrawable = bookmarkedDrawable;
        mHasMicroSessions = hasMicrositeSessions;
        mShowAddToMyAgenda = showAddToMyAgenda;
    }

    /**
     * Keeps the caller's list itself and redraws every row; a null list gives an empty adapter
     * through getItemCount.
     */
    public void setData(List<AgendaViewModel> agendaViewModels) {
        mAgendaViewModels = agendaViewModels;
        notifyDataSetChanged();
    }

    public void setViewTrackerConstant(String viewTrackerConstant) {
        // Only rows bound after this call get the new constant, since nothing is redrawn here.
        mViewTrackerConstant = viewTrackerConstant;
    }

    @Override
    public int getItemViewType(int position) {
        return mAgendaViewModels.get(position).type == AgendaViewModel.DATE_TYPE ? DATE_VIEW_TYPE : SESSION_VIEW_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == DATE_VIEW_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_section_header_layouts, parent, false);
        } else {
            v = AgendaCursorAdapter.newView(parent.getContext(), parent);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AgendaViewModel agendaViewModel = mAgendaViewModels.get(position);
        // Anything that is neither a date nor a meeting is drawn as a session.
        if (agendaViewModel.type == AgendaViewModel.DATE_TYPE) {
            holder.bindDay(agendaViewModel);
        } else if (agendaViewModel.type == AgendaViewModel.MEETING_TYPE) {
            holder.bindMeeting(agendaViewModel.getMeeting());
        } else {
            holder.bindSession(agendaViewModel);
        }
    }

    @Override
    public int getItemCount() {
        return mAgendaViewModels == null ? 0 : mAgendaViewModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mDayText;
        private final TextView mMicroSessionsText;
        private final BookmarkButton mBookmarkButton;
        // The button decides at creation whether bookmarking is on; meeting rows hide it, so a
        // recycled row gets this visibility back.
        private final int mBookmarkVisibility;

        public ViewHolder(View itemView) {
            super(itemView);
            mDayText = (TextView) itemView.findViewById(R.id.date_section_header_text);
            mMicroSessionsText = (TextView) itemView.findViewById(R.id.agenda_list_item_micro_sessions_text);
            mBookmarkButton = (BookmarkButton) itemView.findViewById(R.id.agenda_list_bookmark_button);
            // Date rows have no bookmark button, so GONE is stored for them.
            mBookmarkVisibility = mBookmarkButton != null ? mBookmarkButton.getVisibility() : View.GONE;
        }

        void bindDay(AgendaViewModel agendaViewModel) {
            mDayText.setText(agendaViewModel.dayString);
        }

        void bindSession(AgendaViewModel agendaViewModel) {
            // The shared row code fills the session's own fields; the lines after it apply this
            // adapter's settings on top.
            AgendaCursorAdapter.bindView(mContext, itemView, agendaViewModel.getItem(), mBookmarkedDrawable);
            mBookmarkButton.setViewTrackerConstant(mViewTrackerConstant);
            // With mShowAddToMyAgenda off the button is hidden; otherwise it gets the visibility
            // captured at creation, which also undoes the GONE set by a meeting bind.
            mBookmarkButton.setVisibility(mShowAddToMyAgenda ? mBookmarkVisibility : View.GONE);
            if (mMicroSessionsText != null) {
                int count = agendaViewModel.microSessionsCount;
                // Example: with micro sessions enabled and a count of 3, the text is the plural
                // string for 3; a count of 0 hides it.
                if (mHasMicroSessions && count > 0) {
                    mMicroSessionsText.setText(mContext.getResources().getQuantityString(R.plurals.x_sessions, count, count));
                    mMicroSessionsText.setVisibility(View.VISIBLE);
                } else {
                    mMicroSessionsText.setVisibility(View.GONE);
                }
            }
        }

        void bindMeeting(final MeetingModel meeting) {
            TextView title = (TextView) itemView.findViewById(R.id.agenda_list_item_title_text);
            TextView time = (TextView) itemView.findViewById(R.id.agenda_list_item_time_text);
            TextView location = (TextView) itemView.findViewById(R.id.agenda_list_item_location_text);
            View waitlistText = itemView.findViewById(R.id.agenda_list_item_waitlist_text);

            // Only the first member names the meeting. Example: first name " Ann " and no last
            // name give "Ann " and then "Ann" after the outer trim; with no members the title uses
            // an empty name.
            String name = "";
            if (meeting.getMembers() != null && !meeting.getMembers().isEmpty()) {
                MeetingModel.MeetingMember member = meeting.getMembers().get(0);
                name = StringUtils.trimToEmpty(StringUtils.trimToEmpty(member.getFirstName()) + " " + StringUtils.trimToEmpty(member.getLastName()));
            }
            title.setText(mContext.getString(R.string.meeting_with_x, name));
            // Start and end are shown in the event's configured time zone, not the device's.
            time.setText(DateUtils.getPeriod(meeting.getTime().getStartTime(), meeting.getTime().getEndTime(),
                    CloudConfigFileManager.getEventConfig(mContext).getTimeZone()));
            if (StringUtils.isBlank(meeting.getLocation())) {
                location.setVisibility(View.GONE);
            } else {
                location.setVisibility(View.VISIBLE);
                location.setText(meeting.getLocation());
            }
            // Session-only widgets are hidden; bindSession turns the bookmark and micro session
            // text back on when this row is reused.
            mBookmarkButton.setVisibility(View.GONE);
            waitlistText.setVisibility(View.GONE);
            if (mMicroSessionsText != null) {
                mMicroSessionsText.setVisibility(View.GONE);
            }
            // The listener captures this meeting and a new one is set on each meeting bind, so a
            // reused row does not open an earlier meeting.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The meeting model is converted to a Meeting before it is passed to the
                    // details screen.
                    mContext.startActivity(MeetingDetailsFragmentActivity.createIntent(mContext, Meeting.formMeetingObject(meeting), true));
                }
            });
        }
    }
}
