/*
 * Fills a horizontal header for one check-in from an ActivityFeedItem. The constructor inflates
 * checkin_info_header into this view and looks up every child view, so setInfo can only run after
 * it. setInfo sets the name and subtitle, then the note or the first image, the timestamp, the
 * like list and the avatar, switching each section between VISIBLE and GONE. A note and an image
 * never show together: any image hides the note. Tapping the note opens the comments screen and
 * tapping the image opens the gallery; both read the item stored by the latest setInfo call.
 */
package me.welretor.views.activityfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.LikeCheckIn;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.image.GalleryImageFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.util.MetadataTagListHelper;
import me.welretor.util.SpannableUtils;
import me.welretor.views.CircularPersonView;

public class CheckinInfoHeaderView extends LinearLayout {

    private Context mContext;
    private TextView mActivityItemTitleTextView;
    private TextView mActivityItemSubtitleView;
    private TextView mUserNoteTextView;
    private TextView mDateText;
    private CircularPersonView mUserImage;
    private ImageView mImage;
    private ActivityFeedItem mActivityFeedItem;
    /**
     * Primary theme color, read once in the constructor and used as the link color for the note
     * text.
     */
    protected int mLinkTextColor;
    private CheckinLikeList mLikeList;
    private User mUser;
    private String mViewTrackerConstant;
    private View mUserNoteTextViewDivider;
    private View mCheckinNotesDivider;

    public CheckinInfoHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mLinkTextColor = UIUtils.getPrimaryColor(mContext);
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.checkin_info_header, this, true);
        mActivityItemTitleTextView = (TextView) this.findViewById(R.id.activity_info_user_name_txt);
        mActivityItemSubtitleView = (TextView) this.findViewById(R.id.activity_info_subtitle);
        mUserNoteTextView = (TextView) this.findViewById(R.id.activity_info_userNote);
        mUserNoteTextViewDivider = this.findViewById(R.id.activity_info_usernote_divider);
        mUserImage = (CircularPersonView) this.findViewById(R.id.activity_info_userImg);
        mImage = (ImageView) this.findViewById(R.id.activity_info_image);
        mDateText = (TextView) this.findViewById(R.id.activity_info_timestamp);
        mLikeList = (CheckinLikeList) this.findViewById(R.id.checkin_like_list);
        mCheckinNotesDivider = this.findViewById(R.id.checkin_notes_divider);

    }

    /**
     * isExpanded only has an effect when the item has no likes. viewTrackerConstant is passed on
     * unchanged to the avatar view.
     */
    public void setInfo(ActivityFeedItem activity, boolean isExpanded, String viewTrackerConstant) {
        mActivityFeedItem = activity;
        mUser = activity.getSource();
        mViewTrackerConstant = viewTrackerConstant;
        setactivityItemTitle(activity, mActivityItemTitleTextView, mActivityItemSubtitleView);
        String note = activity.getNotes();

        // The note section is hidden when at least one image exists, even if a note is present,
        // and also when the note is null. An empty list of images counts as no images.
        if ((activity.getImages() != null && !activity.getImages().isEmpty()) || (note == null)) {
            mCheckinNotesDivider.setVisibility(GONE);
            mUserNoteTextView.setVisibility(GONE);
            mUserNoteTextViewDivider.setVisibility(GONE);
        } else {
            mCheckinNotesDivider.setVisibility(VISIBLE);
            mUserNoteTextView.setVisibility(VISIBLE);
            // The divider under the note shows only if comments or likes follow it; otherwise the
            // note would end in a stray line.
            if ((activity.getComments() != null && !activity.getComments().isEmpty()) || (activity.getLikes() != null && !activity.getLikes().isEmpty())) {
                mUserNoteTextViewDivider.setVisibility(VISIBLE);
            } else {
                mUserNoteTextViewDivider.setVisibility(GONE);
            }
            SpannableString str = new SpannableString(note);
            if (activity.getMetadataTags() != null) {
                // The tag helper returns a new spannable built from the plain note, with tag spans
                // colored in the primary color.
                str = new MetadataTagListHelper(activity.getMetadataTags()).createMetadataTagListSpannableString(mContext, str, UIUtils.getPrimaryColor(mContext));
            }
            mUserNoteTextView.setText(str);
            // Without LinkMovementMethod, the clickable spans in the note would not respond to
            // taps.
            mUserNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mUserNoteTextView.setLinkTextColor(mLinkTextColor);
            mUserNoteTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reads the field when the tap happens, so if setInfo runs again on this
                    // view, the tap opens the newer item.
                    mContext.startActivity(CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(), mActivityFeedItem.getActivityGroupId(), false));
                }
            });
        }
        List<Image> listImage = activity.getImages();
        if (listImage != null && !listImage.isEmpty()) {
            mImage.setVisibility(VISIBLE);
            // Only the first image is shown. Its URL is rewritten in place to the full-scale form,
            // so the Image object in the model keeps the formatted URL after this call.
            Image image = listImage.get(0);
            final String imageUrl = Utils.formatFullScaleImageSizeUrl(image.getUrl(), mContext);
            image.setUrl(imageUrl);
            mImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = GalleryImageFragmentActivity.createIntent(getContext(), imageUrl, mActivityFeedItem);
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
                }
            });
            // An IllegalArgumentException from the Picasso load is logged and dropped. The image
            // view stays visible but empty instead of breaking the whole header.
            try {
                Picasso.with(mContext).load(imageUrl)
                        .fit()
                        .centerInside()
                        .into(mImage);
            } catch (IllegalArgumentException e) {
                DDLog.e("Image URL is null", e);
            }
        } else {
            mImage.setVisibility(GONE);
        }
        mDateText.setText(DateUtils.getDisplayTimeForActivityFeed(activity.getCreated()));

        List<LikeCheckIn> likes = activity.getLikes();
        if (likes != null && !likes.isEmpty()) {
            mLikeList.setVisibility(VISIBLE);
            mLikeList.setInfo(activity, activity.getActivityId());
        } else {
            mLikeList.setVisibility(View.GONE);
            if (isExpanded) {
                // With no likes below it, the note divider is hidden again here, even if the
                // earlier branch showed it because comments exist.
                mUserNoteTextViewDivider.setVisibility(View.GONE);
                // New layout params replace those from the layout file, so any margins the image
                // had there are lost.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                mImage.setLayoutParams(params);
            }
        }
        mUserImage.setUserData(mUser, 1, mViewTrackerConstant);
    }

    /**
     * The name is rendered in black as a clickable span. The subtitle appears only when the
     * activity has a target, and it is hidden otherwise so no empty line is left.
     */
    private void setactivityItemTitle(ActivityFeedItem activity, TextView usernameTextView, TextView subtitleTextView) {
        SpannableString usernameSpan = SpannableUtils.createSpannableUsernameString(mContext, activity.getSource().createFullUserNameString(), activity.getSource().getId(), activity.getId(), Color.BLACK);
        usernameTextView.setText(usernameSpan);
        usernameTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (activity.getTarget() != null) {
            SpannableString targetSpan = SpannableUtils.createActivityFeedSpan(mContext, activity, R.string.activity_feed_at_item, activity.getTarget());
            subtitleTextView.setText(targetSpan);
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
    }


}
