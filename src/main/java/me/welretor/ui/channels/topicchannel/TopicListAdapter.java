package me.welretor.ui.channels.topicchannel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.channels.MessagingActivity;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Rows of topic channels; a tap opens the channel, where a user who has not joined sees the join
 * button.
 */
public class TopicListAdapter extends RecyclerView.Adapter<TopicListAdapter.TopicViewHolder> {

    private Context mContext;
    private List<TopicChannelViewModel> mTopicChannels = new ArrayList<>();

    public TopicListAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<TopicChannelViewModel> topicChannels) {
        mTopicChannels = topicChannels != null ? topicChannels : new ArrayList<TopicChannelViewModel>();
        notifyDataSetChanged();
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.topic_channel_list_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        final TopicChannelViewModel topicChannel = mTopicChannels.get(position);
        holder.mTitleView.setText(topicChannel.title);
        holder.mDescriptionView.setText(topicChannel.description);
        holder.mMemberCountView.setText(topicChannel.memberCount + " " + mContext.getString(R.string.joined));
        if (topicChannel.unReadMessageCount > 0) {
            holder.mUnreadCountView.setVisibility(View.VISIBLE);
            holder.mUnreadCountView.setText(String.valueOf(topicChannel.unReadMessageCount));
        } else {
            holder.mUnreadCountView.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(topicChannel.image)) {
            Picasso.with(mContext).load(topicChannel.image).fit().centerCrop().into(holder.mImageView);
        } else {
            holder.mImageView.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(MessagingActivity.createIntentChannel(mContext, topicChannel.roomId, topicChannel.title, 0,
                        topicChannel.isMember, topicChannel.memberCount, false));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTopicChannels.size();
    }

    static class TopicViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTitleView;
        TextView mDescriptionView;
        TextView mMemberCountView;
        TextView mUnreadCountView;

        TopicViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.topic_channel_image);
            mTitleView = (TextView) view.findViewById(R.id.topic_channel_title);
            mDescriptionView = (TextView) view.findViewById(R.id.topic_channel_description);
            mMemberCountView = (TextView) view.findViewById(R.id.topic_channel_member_count);
            mUnreadCountView = (TextView) view.findViewById(R.id.topic_channel_unread_count);
        }
    }
}
