/*
 * Turns a cursor of chat messages into RecyclerView rows. Messages whose author column matches the
 * signed-in user id get a right-hand row, and all others get a left-hand row with the sender's
 * avatar. getItemViewType, onBindViewHolder and both click handlers share one cursor: each moves
 * it to a position and reads fixed column indexes (1 room id, 4 author id, 5 timestamp, 6 text, 7
 * send status), so the cursor's column order must match them. Tapping a failed message of your own
 * queues a resend job through the injected job manager. Tapping a sender's avatar records a metric
 * and opens a profile card dialog.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.job.ApiJobManager;
import me.welretor.job.channels.ChannelSendMessageJob;
import me.welretor.model.User;
import me.welretor.ui.util.DDActionMode;
import me.welretor.util.DateUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class BaseChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType here returns only OTHER_USER_TYPE or CURRENT_USER_TYPE; SERVER_USER_TYPE
     * gets a centred holder in onCreateViewHolder but no binding in onBindViewHolder.
     */
    protected static final int OTHER_USER_TYPE = 0;
    protected static final int CURRENT_USER_TYPE = 2;
    protected static final int SERVER_USER_TYPE=4;

    protected Context mContext;
    protected Cursor mCursor;
    protected User mSender;
    /**
     * Localized suffix put after each display time, so a row reads as the formatted time, a space,
     * then this string.
     */
    protected String mAgo;
    /**
     * Optional; trackProfilePicClick adds it to the metric only when it is non-empty.
     */
    protected String mItemId;

    @Inject
    ApiJobManager apiJobManager;
    /**
     * Read once in the constructor, so a user change later is not seen by an existing adapter.
     */
    protected String mCurrentUserId;

    protected static final int INITIALS_SIZE = 14;
    /**
     * mContext must be assigned before getString uses it, and apiJobManager stays null until the
     * inject call at the end fills it.
     */
    public BaseChatAdapter(Context context, Cursor cursor, User sender) {
        this.mContext = context;
        this.mCursor = cursor;
        this.mSender = sender;
        this.mAgo = mContext.getString(R.string.ago);
        this.mCurrentUserId = StateManager.getUserId(mContext);
        WelreTorApplication.getInstance().inject(this);
    }

    public void setItemId(String itemId){
        mItemId=itemId;
    }

    /**
     * Returns the replaced cursor for the caller to close, or null when the same cursor is passed
     * again; in that case nothing else happens. Passing null clears the data and notifies the list.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (mCursor == cursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        this.mCursor = cursor;
        // A full data-set change makes the list rebind every visible row from the new cursor.
        this.notifyDataSetChanged();

        return oldCursor;
    }


    @Override
    public int getItemCount() {
        // A null cursor yields zero rows, which keeps getItemViewType and onBindViewHolder from
        // touching it.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cursor is shared with getItemViewType and the click handlers, so the columns are
        // read only right after this move.
        mCursor.moveToPosition(position);
        String message = mCursor.getString(6);

        long timestampMillis = mCursor.getLong(5);
        int sendStatus = mCursor.getInt(7);

        if (holder.getItemViewType() == OTHER_USER_TYPE) {
            ViewHolderLeft holderLeft = (ViewHolderLeft) holder;
            holderLeft.mMessageView.setText(message);
            holderLeft.mTimeView.setText(DateUtils.getDisplayTimeForActivityFeed(new Date(timestampMillis)) + " " + mAgo);

        } else if (holder.getItemViewType() == CURRENT_USER_TYPE) {
            ViewHolderRight holderRight = (ViewHolderRight) holder;
            holderRight.mMessageView.setText(message);
            holderRight.mTimeView.setText(DateUtils.getDisplayTimeForActivityFeed(new Date(timestampMillis)) + " " + mAgo);

            // status 1: sending failed, tap the message to retry
            if (sendStatus == 1) {
                holderRight.mMessageView.setClickable(true);

                // Runs after setText, so each bind starts from fresh text and appends exactly one
                // red error line.
                appendColoredText(holderRight.mMessageView, "\n" + mContext.getResources().getString(R.string.send_message_error), Color.RED);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        mCursor.moveToPosition(position);
        // StringUtils.equals treats two nulls as equal, so a null author with a null current user
        // id counts as the current user.
        return StringUtils.equals(mCursor.getString(4), mCurrentUserId) ? CURRENT_USER_TYPE : OTHER_USER_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View viewholderMessage;
        switch (viewType) {
            case OTHER_USER_TYPE:
                viewholderMessage = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.direct_messaging_list_row_item_sender, null);
                // Every left row gets the same mSender, so all of them show one avatar whatever
                // author column 4 holds.
                viewHolder = getViewHolderLeft(viewholderMessage, mSender);
                break;
            case CURRENT_USER_TYPE:
                viewholderMessage = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.direct_messaging_list_row_item_user, null);
                viewHolder = getViewHolderRight(viewholderMessage);
                break;
            case SERVER_USER_TYPE:
                viewholderMessage = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.topic_channel_server_message_view, null);
                viewHolder = getViewHolderCentre(viewholderMessage);
                break;
        }
        return viewHolder;
    }

    /**
     * Looks up the same text view id as the right-hand row, inside the server message layout.
     */
    public class ViewHolderCentre extends RecyclerView.ViewHolder {
        public TextView mMessageView;

        public ViewHolderCentre(View v) {
            super(v);
            mMessageView = (TextView) v.findViewById(R.id.chat_text_view_user);
        }

    }
    /**
     * The avatar is set up once here rather than on bind, because the sender does not change
     * between rows.
     */
    public class ViewHolderLeft extends RecyclerView.ViewHolder  {
        public TextView mMessageView;
        public TextView mTimeView;
        public CircularPersonView cpv;

        public User mSender;

        public ViewHolderLeft(View v,User sender) {
            super(v);
            mMessageView = (TextView) v.findViewById(R.id.chat_text_view_sender);
            mMessageView.setCustomSelectionActionModeCallback(new DDActionMode(mMessageView));
            mTimeView = (TextView) v.findViewById(R.id.time_text_view_sender);

            cpv = (CircularPersonView) v.findViewById(R.id.chat_profile_pic_view);
            mSender = sender;


            // A blank user id shows a generic avatar; the click handler below checks the same
            // condition.
            if ( StringUtils.isNotBlank(mSender.getUserId()) ) {
                cpv.setUserData(mSender, 1, null);
                cpv.updateTextSize(INITIALS_SIZE);
            } else {
                cpv.setGenericData(null, null);
            }

            cpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A blank id shows generic data and opens no card.
                    if(StringUtils.isNotBlank(mSender.getUserId()))
                    {
                        int roomId;
                        // getAdapterPosition is used rather than a captured position because
                        // holders are recycled; it can be NO_POSITION during layout changes, in
                        // which case moveToPosition fails and the click is ignored.
                        if (!mCursor.moveToPosition(getAdapterPosition())) {
                            return;
                        }
                        // Column 1 supplies the room id for both the metric and the profile card.
                        roomId = mCursor.getInt(1);
                        trackProfilePicClick(roomId);
                        ChannelsProfileCardDialogFragment profileCardView = ChannelsProfileCardDialogFragment.createInstance(mSender.getUserId(), roomId, true);
                        // The cast requires mContext to be a FragmentActivity.
                        FragmentManager fragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
                        profileCardView.show(fragmentManager, "Profile_Card");
                    }

                }
            });

        }
    }
    /**
     * The click listener is attached to every right row, but it acts only when the row's status
     * column is 1.
     */
    public class ViewHolderRight extends RecyclerView.ViewHolder  {
        public TextView mMessageView;
        public TextView mTimeView;

        public ViewHolderRight(View v) {
            super(v);
            mMessageView = (TextView) v.findViewById(R.id.chat_text_view_user);

            mTimeView = (TextView) v.findViewById(R.id.time_text_view_user);

            mMessageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mCursor.moveToPosition(getAdapterPosition())) {
                        return;
                    }

                    int sendStatus = mCursor.getInt(7);

                    // resend a message whose sending failed
                    if (sendStatus == 1) {
                        // Builds the message from the cursor row it was just moved to, then sets
                        // status 0 in its content values so the queued copy no longer carries the
                        // failed value 1.
                        Message message = new Message(mCursor);
                        message.getContentValues().put("status", Integer.valueOf(0));

                        sendMessage(message);
                    }
                }
            });

            mMessageView.setCustomSelectionActionModeCallback(new DDActionMode(mMessageView));

        }
    }

    /**
     * The span covers only the appended part: for text "Hi" (length 2) and an appended
     * six-character string, start is 2 and end is 8. TextView.append switches the buffer to an
     * editable one, which makes the Spannable cast valid.
     */
    protected void appendColoredText(TextView tv, String text, int color) {
        int start = tv.getText().length();
        tv.append(text);
        int end = tv.getText().length();

        Spannable spannableText = (Spannable) tv.getText();
        spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }



    private RecyclerView.ViewHolder getViewHolderRight(View viewholderMessage) {
        return new ViewHolderRight(viewholderMessage);
    }
    private RecyclerView.ViewHolder getViewHolderCentre(View viewholderMessage) {
        return new ViewHolderCentre(viewholderMessage);
    }
    /**
     * Protected so a subclass can supply its own left-hand holder.
     */
    protected RecyclerView.ViewHolder getViewHolderLeft(View viewholderMessage, User sender) {
        return new ViewHolderLeft(viewholderMessage,sender);
    }




    private void sendMessage(Message message) {
        // Queued in the background; the adapter does not wait for the send to finish.
        apiJobManager.addJobInBackground(new ChannelSendMessageJob(message));
    }

    /**
     * rid is the room id read from column 1 of the clicked row.
     */
    protected void trackProfilePicClick(int rid) {
        MetricBuilder builder = MetricBuilder.create().setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", rid)
                .addMetadata("Type", "user");
        if(StringUtils.isNotEmpty(mItemId)){
            builder.addMetadata("ItemId", mItemId);
        }

        builder.track();
    }
}
