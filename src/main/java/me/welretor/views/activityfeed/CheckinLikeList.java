package me.welretor.views.activityfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

/**
 * The people who liked a post: a like icon, the faces of the first likers and the number of
 * likes. A tap opens the post with its likes and comments.
 */
public class CheckinLikeList extends LinearLayout {

    private static final int MAX_FACES = 5;

    private final LinearLayout mFaces;
    private final TextView mCountText;
    private final int mFaceSize;

    public CheckinLikeList(Context context) {
        this(context, null);
    }

    public CheckinLikeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIUtils.convertDPtoPX(4, context);
        setPadding(padding, padding, padding, padding);
        mFaceSize = UIUtils.convertDPtoPX(24, context);

        ImageView likeIcon = new ImageView(context);
        likeIcon.setImageDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.mini_like, context, UIUtils.getPrimaryColor(context)));
        addView(likeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mFaces = new LinearLayout(context);
        mFaces.setOrientation(HORIZONTAL);
        addView(mFaces, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mCountText = new TextView(context);
        mCountText.setPadding(padding, 0, 0, 0);
        addView(mCountText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInfo(final ActivityFeedItem activity, final String activityId) {
        List<LikeCheckIn> likes = activity.getLikes();
        int count = likes == null ? 0 : likes.size();
        mFaces.removeAllViews();
        for (int i = 0; i < count && i < MAX_FACES; i++) {
            CircularPersonView face = new CircularPersonView(getContext());
            face.setUserData(likes.get(i).getUser(), CircularPersonView.TYPE_ATTENDEE, null);
            LayoutParams params = new LayoutParams(mFaceSize, mFaceSize);
            params.leftMargin = mFaceSize / 6;
            mFaces.addView(face, params);
        }
        mCountText.setText(getResources().getQuantityString(R.plurals.number_of_likes, count, count));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(CheckinCommentsFragmentActivity.createIntent(getContext(), activity,
                        activityId, activity.getActivityGroupId(), false));
            }
        });
    }
}
