/*
 * A four-row RecyclerView form for requesting a meeting, with rows for time, staff member,
 * location and description. The adapter keeps the form values in its own fields, fills each row
 * from them by position, and writes edited location and description text back into those fields.
 * Each edit is also posted on the default EventBus. Taps on the time row always post a
 * RequestMeetingEvent, and taps on the user row post one only when the exhibitor flag is set.
 * Focusing a text row for the first time after a bind records a metric.
 */
package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendesk.sdk.ui.TextWatcherAdapter;
import com.zendesk.sdk.util.StringUtils;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

public class RequestMeetingMainAdapter extends RecyclerView.Adapter<RequestMeetingMainAdapter.RowHolder> {

    /**
     * Row indices serve as both adapter positions and view-type values, so their order sets the
     * order of rows on screen.
     */
    public static final int DESCRIPTION_ROW = 3;
    public static final int LOCATION_ROW = 2;
    public static final int USER_ROW = 1;
    public static final int TIME_ROW = 0;
    /**
     * Limits for the text filters and the remaining-characters counters.
     */
    public static final int MAX_LOCATION_LENGTH = 50;
    public static final int MAX_DESCRIPTION_LENGTH = 150;
    public static final int ROW_COUNT = 4;

    /**
     * Created on the first onCreateViewHolder call; onBindViewHolder also uses it as its Context,
     * which works because a holder is always created before it is bound.
     */
    private LayoutInflater mLayoutInflater;
    private String mMeetingTime;
    private String mUserName;
    private String mTitle;
    private boolean mIsExhibitor = false;
    private String mLocation;
    private String mDescription;
    private User mUser;

    /**
     * One holder class serves all three layouts. Fields whose view id is missing from the inflated
     * layout are left null, so each bind branch touches only the views its layout has.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        ImageView mIcon;
        CircularPersonView mUserImage;
        TextView mDetailText;
        EditText mDescription;
        TextView mName;
        TextView mTitle;
        TextView mCharacterCount;
        /**
         * Holds the watcher attached by the last bind, so a later bind can detach it before
         * attaching a new one.
         */
        TextWatcher mTextWatcher;

        public RowHolder(View itemView) {
            super(itemView);
            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mUserImage = (CircularPersonView) itemView.findViewById(R.id.user_image);
            mDetailText = (TextView) itemView.findViewById(R.id.detail_text);
            mDescription = (EditText) itemView.findViewById(R.id.description);
            mName = (TextView) itemView.findViewById(R.id.name);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            mCharacterCount = (TextView) itemView.findViewById(R.id.character_count);
        }
    }

    /**
     * Refreshes only the time row. The other plain setters below do not notify, so callers must
     * refresh the list themselves.
     */
    public void setMeetingText(String text) {
        mMeetingTime = text;
        notifyItemChanged(TIME_ROW);
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isExhibitor() {
        return mIsExhibitor;
    }

    public void setExhibitor(boolean exhibitor) {
        mIsExhibitor = exhibitor;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Rebinds the user row so the person's image replaces the add-user icon.
     */
    public void setUser(User user) {
        mUser = user;
        notifyItemChanged(USER_ROW);
    }

    /**
     * Placeholder values are filled in only once, on the first call, and only if no setter has
     * supplied them earlier. The title placeholder is applied only when the user name is also
     * unset.
     */
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mLayoutInflater == null) {
            Context context = parent.getContext();
            mLayoutInflater = LayoutInflater.from(context);
            if (mMeetingTime == null) {
                // With the format arguments 30 and the "minute" string, this builds the default
                // duration text.
                mMeetingTime = context.getString(R.string.time_meeting, 30, context.getString(R.string.minute));
            }
            if (mUserName == null) {
                mUserName = context.getString(R.string.choose_booth_staff);
                mTitle = context.getString(R.string.pick_staff_member);
            }
        }
        View inflatedView = null;
        // View type LOCATION_ROW covers both text rows, and both use the same description layout.
        switch (viewType) {
            case TIME_ROW:
                inflatedView = mLayoutInflater.inflate(R.layout.request_details_row, parent, false);
                break;
            case USER_ROW:
                inflatedView = mLayoutInflater.inflate(R.layout.request_people_row, parent, false);
                break;
            case LOCATION_ROW:
            case DESCRIPTION_ROW:
                inflatedView = mLayoutInflater.inflate(R.layout.request_details_description , parent, false);
                break;
        }
        return new RowHolder(inflatedView);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 2 and 3 both map to LOCATION_ROW. The location and description rows therefore
        // share one view type, and a recycled holder can move between them.
        int viewType;
        switch (position) {
            case TIME_ROW:
                viewType = TIME_ROW;
                break;
            case USER_ROW:
                viewType = USER_ROW;
                break;
            default:
                viewType = LOCATION_ROW;
                break;
        }
        return viewType;
    }

    /**
     * Rows are bound by position, not by view type, because the two text rows share a type but
     * need different limits, hints, icons and backing fields.
     */
    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        switch (position) {
            case TIME_ROW:
                holder.mIcon.setBackgroundDrawable(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.clock));
                holder.mDetailText.setText(mMeetingTime);
                break;
            case USER_ROW:
                holder.mIcon.setBackgroundDrawable(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.userplus));
                holder.mName.setText(mUserName);
                holder.mTitle.setText(mTitle);
                // With no title, the title view is hidden and the name is centred vertically. A
                // value of 0 clears that rule again, so a recycled row lays out correctly.
                if (StringUtils.isEmpty(mTitle)) {
                    holder.mTitle.setVisibility(View.GONE);
                    ((RelativeLayout.LayoutParams) holder.mName.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL,1);
                } else {
                    holder.mTitle.setVisibility(View.VISIBLE);
                    ((RelativeLayout.LayoutParams) holder.mName.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL,0);
                }
                if (mUser != null) {
                    holder.mIcon.setVisibility(View.GONE);
                    holder.mUserImage.setVisibility(View.VISIBLE);
                    holder.mUserImage.setUserData(mUser,1,null);
                }
                break;
            case LOCATION_ROW:
                // The old watcher must come off before setText. Otherwise a holder last bound as
                // the description row would copy the location text into mDescription and post it.
                holder.mDescription.removeTextChangedListener(holder.mTextWatcher);
                // LengthFilter caps the char count, while the counter counts graphemes, so the two
                // can differ for characters made of several chars.
                holder.mDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LOCATION_LENGTH)});
                holder.mDescription.setHint(mLayoutInflater.getContext().getString(R.string.location_hint));
                holder.mDescription.setText(mLocation);
                // For example, "Hall B" has 6 graphemes, so the counter shows 50 - 6 = 44.
                int length = me.welretor.ui.util.StringUtils.countStringGraphemes(mLocation);
                // With a null location the counter shows the full limit until the first edit.
                holder.mCharacterCount.setText(mLocation == null ? String.valueOf(MAX_LOCATION_LENGTH) : String.valueOf(MAX_LOCATION_LENGTH-length));
                // The watcher is attached only after setText, so filling the field on bind neither
                // posts an event nor recolours the counter.
                holder.mDescription.addTextChangedListener(holder.mTextWatcher = new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        mLocation = s.toString();
                        int length = me.welretor.ui.util.StringUtils.countStringGraphemes(mLocation);
                        int charactersRemaining = (MAX_LOCATION_LENGTH-length);
                        // The counter turns to the error colour at 10 or fewer remaining. For
                        // example, 40 graphemes in a location leaves 10 remaining, which is red,
                        // and 39 leaves 11, which is grey.
                        if (charactersRemaining <= 10) {
                            holder.mCharacterCount.setTextColor(mLayoutInflater.getContext().getResources().getColor(R.color.character_limit_error));
                        } else {
                            holder.mCharacterCount.setTextColor(mLayoutInflater.getContext().getResources().getColor(R.color.light_grey_text_color));
                        }
                        holder.mCharacterCount.setText(String.valueOf(charactersRemaining));
                        // The raw String is posted, so it reaches any subscriber for String
                        // events, and location and description posts have the same type.
                        EventBus.getDefault().post(mLocation);
                    }
                });
                // hasFocus is not checked, so the first focus gain or loss after this bind
                // triggers the metric.
                holder.mDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Removing itself limits tracking to once per bind. A rebind attaches a
                        // fresh listener and can track again.
                        v.setOnFocusChangeListener(null);
                        trackMetrics("meetingLocationTextField", "meetingDetails");
                    }
                });
                holder.mIcon.setBackgroundDrawable(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.map));
                break;
            case DESCRIPTION_ROW:
                // Same detach-before-setText rule as the location row, with the description limit
                // and no hint set.
                holder.mDescription.removeTextChangedListener(holder.mTextWatcher);
                holder.mDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DESCRIPTION_LENGTH)});
                holder.mIcon.setBackgroundDrawable(mLayoutInflater.getContext().getResources().getDrawable(R.drawable.note));
                holder.mDescription.setText(mDescription);
                int length1 = me.welretor.ui.util.StringUtils.countStringGraphemes(mDescription);
                // A null description shows the full limit of 150 until the first edit.
                holder.mCharacterCount.setText(mDescription == null ? String.valueOf(MAX_DESCRIPTION_LENGTH) : String.valueOf(MAX_DESCRIPTION_LENGTH-length1));
                holder.mDescription.addTextChangedListener(holder.mTextWatcher = new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        mDescription = s.toString();
                        int length = me.welretor.ui.util.StringUtils.countStringGraphemes(mDescription);
                        int charactersRemaining = (MAX_DESCRIPTION_LENGTH-length);
                        if (charactersRemaining <= 10) {
                            holder.mCharacterCount.setTextColor(mLayoutInflater.getContext().getResources().getColor(R.color.character_limit_error));
                        } else {
                            holder.mCharacterCount.setTextColor(mLayoutInflater.getContext().getResources().getColor(R.color.light_grey_text_color));
                        }
                        holder.mCharacterCount.setText(String.valueOf(charactersRemaining));
                        // Posted the same way as the location, as a bare String on the default
                        // bus.
                        EventBus.getDefault().post(mDescription);
                    }
                });
                holder.mDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setOnFocusChangeListener(null);
                        trackMetrics("meetingDescriptionTextField", "meetingDetails");
                    }
                });
                break;
        }

        // A new listener is set on every bind, replacing the one a recycled holder carried. The
        // text rows fall through to the empty default, so tapping them posts nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (position) {
                    case TIME_ROW:
                        // The time row posts an event with no payload and the code 3.
                        EventBus.getDefault().post(new RequestMeetingEvent<>(null, 3));
                        break;
                    case USER_ROW:
                        // The user row posts code 4 only when the exhibitor flag is set; otherwise
                        // the tap is ignored.
                        if (mIsExhibitor) {
                            EventBus.getDefault().post(new RequestMeetingEvent<>(null, 4));
                        }
                        break;
                    default:
                }
            }
        });
    }

    /**
     * The row count is fixed and does not depend on any of the form values.
     */
    @Override
    public int getItemCount() {
        return ROW_COUNT;
    }

    /**
     * Records one "action" metric named by actionName, tagged with the view name under the "View"
     * key.
     */
    private void trackMetrics(String actionName, String viewName) {
        MetricBuilder.create("action", actionName)
                .addMetadata("View", viewName)
                .track();
    }

}
