/*
 * Binds the AttendeeScanViewModel rows given to setData. Each bind fills the picture, the name and
 * a friendly scan time, then attaches or clears the profile click depending on whether the row is
 * a real user. getScannedAttendeeList hands back the same list object, so callers share the
 * adapter's data.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Rows of the attendees scanned into a session: picture, name and when they were scanned. A known
 * attendee's row opens their profile.
 */
public class ScannedUserListAdapter extends RecyclerView.Adapter<ScannedUserListAdapter.ViewHolder> {

    private final Context mContext;
    private List<AttendeeScanViewModel> mScannedAttendeeList = new ArrayList<>();

    public ScannedUserListAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<AttendeeScanViewModel> scannedAttendeeList) {
        // The caller's list is kept as is, without copying; null gives zero rows through
        // getItemCount.
        mScannedAttendeeList = scannedAttendeeList;
        notifyDataSetChanged();
    }

    public List<AttendeeScanViewModel> getScannedAttendeeList() {
        return mScannedAttendeeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scanned_user_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AttendeeScanViewModel model = mScannedAttendeeList.get(position);
        // Example: first name "Ann" and a null last name give "Ann "; the label shows "Ann", while
        // the picture view gets the untrimmed string.
        String name = StringUtils.trimToEmpty(model.firstName) + " " + StringUtils.trimToEmpty(model.lastName);
        holder.mName.setText(name.trim());
        holder.mImage.setGenericData(model.imageUrl, name);
        // updatedAt is read as milliseconds since the epoch.
        holder.mTime.setText(DateUtils.getFriendlyTime(new Date(model.updatedAt)));
        // Placeholder rows (unknown or not yet synced attendees) have no profile to open.
        if (StringUtils.isNotBlank(model.userId) && !StringUtils.equals(model.lastName, mContext.getString(R.string.attendee))) {
            // The last name is compared with the localized attendee string exactly and
            // case-sensitively.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(ProfileDisplayFragmentActivity.createProfileActivityIntent(model.userId, mContext));
                }
            });
        } else {
            // Cleared so a recycled row no longer opens the attendee it showed before.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mScannedAttendeeList == null ? 0 : mScannedAttendeeList.size();
    }

    /**
     * Looks up the three views once per row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CircularPersonView mImage;
        final TextView mName;
        final TextView mTime;

        ViewHolder(View itemView) {
            super(itemView);
            mImage = (CircularPersonView) itemView.findViewById(R.id.scanned_user_image);
            mName = (TextView) itemView.findViewById(R.id.scanned_user_name);
            mTime = (TextView) itemView.findViewById(R.id.scanned_user_time);
        }
    }
}
