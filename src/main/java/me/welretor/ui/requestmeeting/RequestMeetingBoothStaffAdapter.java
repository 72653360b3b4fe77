/*
 * Shows a list of users in request_people_row rows, hiding the generic icon and showing each
 * user's photo, name and title. A tap wraps the user in a RequestMeetingRow and posts it on the
 * default EventBus as a requestee event, so the subscriber decides what happens next. The adapter
 * keeps no selection of its own.
 */
package me.welretor.ui.requestmeeting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The exhibitor's booth staff to pick from for a meeting; a tap posts the chosen person.
 */
public class RequestMeetingBoothStaffAdapter extends RecyclerView.Adapter<RequestMeetingBoothStaffAdapter.RowHolder> {

    private List<User> mBoothStaffList = new ArrayList<>();

    public void setBoothStaffList(List<User> boothStaffList) {
        // The list is kept as given, not copied, and must not be null, because getItemCount reads
        // its size.
        mBoothStaffList = boothStaffList;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.request_people_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final User user = mBoothStaffList.get(position);
        // Both visibilities are set on every bind because a recycled holder keeps whatever was set
        // on it before.
        holder.mIcon.setVisibility(View.GONE);
        holder.mUserImage.setVisibility(View.VISIBLE);
        holder.mUserImage.setUserData(user, 1, null);
        holder.mName.setText(user.getName());
        holder.mTitle.setText(user.getTitle());
        // An empty or null title hides the view, so no blank line is left under the name.
        holder.mTitle.setVisibility(StringUtils.isEmpty(user.getTitle()) ? View.GONE : View.VISIBLE);
        // A new listener on each bind captures this row's user; a listener reused from an earlier
        // bind would post the wrong person.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow(user), RequestMeetingEvent.REQUESTEE_EVENT));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBoothStaffList.size();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        View mIcon;
        CircularPersonView mUserImage;
        TextView mName;
        TextView mTitle;

        RowHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.icon);
            mUserImage = (CircularPersonView) itemView.findViewById(R.id.user_image);
            mName = (TextView) itemView.findViewById(R.id.name);
            mTitle = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
