/*
 * Binds the rows of a message cursor to chat bubbles in a RecyclerView. getItemViewType reads a
 * row's type column and sender id to pick one of three layouts: a left bubble for others, a right
 * bubble for the current user, or a centred line for info rows. onBindViewHolder then fills the
 * chosen holder. Both methods, and the avatar click listener, move the single shared cursor
 * themselves before they read any column. So no caller can rely on where the cursor was left. Left
 * holders also show the sender's avatar and name, and tapping the avatar opens that sender's
 * profile card.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import me.welretor.R;
import me.welretor.api.model.v2.channels.ChannelMessageUser;
import me.welretor.model.User;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class ChannelAdapter extends BaseChatAdapter {

    public ChannelAdapter(Context context, Cursor cursor) {
        super(context, cursor, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor is shared with getItemViewType and the click listeners, so it must be moved
        // to this row before any column is read.
        mCursor.moveToPosition(position);
        ChannelMessageUser channelUser = null;

        // Info rows get no ChannelMessageUser, so channelUser stays null for them. Only the info
        // branch reads such a row, and it takes its text straight from the cursor.
        if (!StringUtils.equals(mCursor.getString(3), "INFO")) {
            channelUser = new ChannelMessageUser(mCursor);
        }

        // 0 = message from others, 2 = own message, 4 = info message
        switch (holder.getItemViewType()) {
            case 0:
                ViewHolderLeft viewHolderLeft = (ViewHolderLeft) holder;
                viewHolderLeft.setViewData(channelUser);
                break;
            case 2:
                ViewHolderRight viewHolderRight = (ViewHolderRight) holder;
                viewHolderRight.mMessageView.setText(channelUser.getMessage());
                // The time text is the display time of the created timestamp, then a space, then
                // the inherited mAgo string.
                viewHolderRight.mTimeView.setText(DateUtils.getDisplayTimeForActivityFeed(new Date(channelUser.getCreated())) + " " + mAgo);
                break;
            case 4:
                ViewHolderCentre viewHolderCentre = (ViewHolderCentre) holder;
                // Info text comes directly from column 6 of the current row.
                viewHolderCentre.mMessageView.setText(mCursor.getString(6));
                break;
            default:
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        mCursor.moveToPosition(position);
        // Example: if column 3 is "info" in any case, the result is 4. Otherwise a sender id of 42
        // in column 4 becomes "42". That gives 2 when mCurrentUserId equals "42", and 0 for any
        // other id.
        return !StringUtils.equalsIgnoreCase(mCursor.getString(3), "INFO") ? (StringUtils.equals(Integer.toString(mCursor.getInt(4)), mCurrentUserId)
                           ? 2 : 0) : 4;
    }

    @Override
    protected RecyclerView.ViewHolder getViewHolderLeft(View leftView, User mSender) {
        // The holder is built from the view alone; it gets its sender on each bind through
        // setViewData.
        return new ViewHolderLeft(leftView);
    }


    public class ViewHolderLeft extends RecyclerView.ViewHolder {

        private TextView mMessageView;
        private TextView mTimeView;
        private CircularPersonView cpv;
        private TextView mNameView;
        private ImageView mSeparatorView;
        /**
         * The sender is replaced on every bind, and the click listener reads it at tap time. So a
         * recycled holder opens the card for the message it shows now.
         */
        private User mSender;

        public ViewHolderLeft(View v) {
            super(v);
            this.mMessageView = (TextView) v.findViewById(R.id.chat_text_view_sender);
            this.mTimeView = (TextView) v.findViewById(R.id.time_text_view_sender);
            this.cpv = (CircularPersonView) v.findViewById(R.id.chat_profile_pic_view);
            this.mNameView = (TextView) v.findViewById(R.id.text_view_sender_name);
            this.mSeparatorView = (ImageView) v.findViewById(R.id.name_time_separator);
        }

        /**
         * channelUser must be non-null, which holds for every row given view type 0.
         */
        public void setViewData(ChannelMessageUser channelUser) {

            mMessageView.setText(channelUser.getMessage());
            mTimeView.setText(DateUtils.getDisplayTimeForActivityFeed(new Date(channelUser.getCreated())) + " " + mAgo);
            mSender = channelUser.getUser();
            if (mSender != null) {
                // A sender with a blank user id gets a generic avatar instead of the user's
                // picture.
                if (StringUtils.isNotBlank(mSender.getUserId())) {
                    cpv.setUserData(mSender, 1, null);
                    cpv.updateTextSize(14.0f);
                } else {
                    cpv.setGenericData(null, null);
                }
                if (mSender != null) {
                    // Name and separator are made visible here. A holder is never hidden again, so
                    // it keeps them visible even after rebinding.
                    mNameView.setVisibility(View.VISIBLE);
                    mSeparatorView.setVisibility(View.VISIBLE);
                    mNameView.setText(mSender.createFullUserNameString());
                }
            }
            // Each bind installs a new listener, replacing the previous one on this avatar.
            cpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 when the holder has no current position.
                    // moveToPosition(-1) fails, so the tap is ignored instead of reading a stale
                    // row.
                    if (!mCursor.moveToPosition(getAdapterPosition())) {
                        return;
                    }
                    // The room id comes from column 1 of the tapped row and is used for both
                    // tracking and the card.
                    int roomId = mCursor.getInt(1);
                    trackProfilePicClick(roomId);

                    // A card is only shown when the sender has a user id to open it with.
                    if (mSender != null && mSender.getUserId() != null) {
                        ChannelsProfileCardDialogFragment profileCardView = ChannelsProfileCardDialogFragment.createInstance(mSender.getUserId(), roomId, false);

                        profileCardView.setItemId(mItemId);
                        // The adapter's context must be a FragmentActivity for this cast and the
                        // dialog to work.
                        FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();
                        profileCardView.show(fragmentManager, "Profile_Card");
                    }
                }
            });
        }
    }
}
