package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class DirectMessagingAdapter extends ArrayAdapter<DirectMessagingViewModel> {
    private Context mContext;

    public DirectMessagingAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    /**
     * Replaces the whole list. A null list leaves the adapter empty.
     */
    public void setData(List<DirectMessagingViewModel> directMessagingViewModels) {
        clear();
        if (directMessagingViewModels != null) {
            addAll(directMessagingViewModels);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        // Reuses recycled rows, so every field below must be set or reset on each call to avoid
        // showing stale values.
        if (view == null)
        {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.channels_room_list_item, null);
        }

        TextView descTextView         = (TextView)view.findViewById(R.id.user_list_item_description);
        TextView nameView     = (TextView)view.findViewById(R.id.user_list_item_text);
        ImageView messageBadge    = (ImageView) view.findViewById(R.id.message_unread);
        CircularPersonView roomPictureView = (CircularPersonView)view.findViewById(R.id.user_list_item_profile_image);

        final DirectMessagingViewModel directMessagingViewModel = getItem(position);

        // The listener captures this position's model, so it is set again on each bind.
        roomPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (directMessagingViewModel.user != null && StringUtils.isNotBlank(directMessagingViewModel.user.getUserId())) {
                    Intent intent = MessagingActivity.createIntentDirectMessaging(mContext, directMessagingViewModel.roomId, 0,
                            directMessagingViewModel.user);
                    mContext.startActivity(intent);
                }
            }
        });

        // The row is drawn bright only if there are unread messages and the last message came from
        // someone else. Otherwise it is dimmed to half alpha.
        if (directMessagingViewModel.lastMessage != null) {
            StringBuilder lastMessageTextBuilder = new StringBuilder();

            boolean isCurrentUser = Utils.isCurrentUser(Integer.toString(directMessagingViewModel.lastMessage.getUserId()), mContext);
            if (isCurrentUser) {
                lastMessageTextBuilder = new StringBuilder();
                lastMessageTextBuilder.append(mContext.getString(R.string.you)).append(": ");
            }

            lastMessageTextBuilder.append(directMessagingViewModel.lastMessage.getData().getBody());
            descTextView.setText(lastMessageTextBuilder.toString());

            if (directMessagingViewModel.unreadMessageCount > 0 && !isCurrentUser) {
                messageBadge.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
            } else {
                messageBadge.setVisibility(View.INVISIBLE);
                view.setAlpha(.5f);
            }
        } else {
            // The badge and alpha are not reset on this path, so a recycled row keeps the previous
            // row's look.
            descTextView.setText("");
        }

        if (directMessagingViewModel.user != null) {
            nameView.setText(directMessagingViewModel.user.createFullUserNameString());
        }

        // The picture is reset first, so a recycled row does not keep another user's image when
        // this model has no usable user.
        roomPictureView.setGenericData(null, null);

        if (directMessagingViewModel.user != null && StringUtils.isNotBlank(directMessagingViewModel.user.getUserId())) {
            roomPictureView.setUserData(directMessagingViewModel.user, 1, null);
        }
        return view;
    }
}
