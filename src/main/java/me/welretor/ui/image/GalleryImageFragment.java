/*
 * Shows one activity-feed image full screen, with an overlay of the post's author, place, time,
 * note, a like button and a comment button. The image URL and the ActivityFeedItem come from the
 * host activity's intent. Picasso loads the image, and on success a PhotoViewAttacher adds zoom,
 * where taps toggle the overlay and any later zoom or pan hides it. The fragment is registered
 * with EventBus from onCreate to onDestroy. Like taps queue a CheckinLikerJob, and when a status
 * event for that job type arrives, the like icon is redrawn from the liked state in
 * UserContextCacheImpl.
 */
package me.welretor.ui.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.job.ApiJobManager;
import me.welretor.job.CheckinLikerJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.views.ButtonProgressBarView;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryImageFragment extends BaseFragment {
    public static final String IMAGE_URL_KEY = "imageurl";
    public static final String ACTIVITY_FEED_ITEM_KEY = "activityfeeditem";

    private Context mContext;
    private ImageView mImageView;
    private CircularPersonView mUserImage;
    private ProgressBar mProgressView;
    /**
     * Stays false until the fade-in starts, so matrix changes produced while the attacher first
     * fits the image do not hide the overlay.
     */
    private boolean mImageLoadingFinished = false;

    /**
     * The last rectangle reported by the attacher. It is used to ignore change callbacks that
     * report the same rectangle again.
     */
    private RectF mPreviousRectF = null;
    private View mBottomOverlayContainer;
    private Animation mSlideUpAnimation;
    private Animation mSlideDownAnimation;
    private Animation mZoomAnimation;
    private PhotoViewAttacher mAttacher;
    private ButtonProgressBarView mLikeButton;
    private ImageButton mCommentButton;
    private Drawable mLikeButtonInactive;
    private Drawable mLikeButtonActive;

    private TextView mActivityItemTitleTextView;
    private TextView mActivityItemSubtitleView;
    private TextView mDateText;
    private TextView mCommentText;

    private ActivityFeedItem mActivityFeedItem;

    @Inject ApiJobManager mApiJobManager;

    /**
     * Called by EventBus on the main thread for every JobStatusEvent. Only events from
     * CheckinLikerJob, received while the fragment is attached, refresh the like icon.
     */
    public void onEventMainThread(JobStatusEvent event) {
        if (isAdded()) {
            if (event.mJob instanceof CheckinLikerJob) {
                updateLikeButtonState();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen before anything uses mApiJobManager, which is first used when the
        // like button is tapped.
        WelreTorApplication.getInstance().inject(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_image_fragment, container, false);
        mUserImage = (CircularPersonView) v.findViewById(R.id.activity_info_userImg);

        //when the zoom animation starts set image loading finished
        mZoomAnimation = AnimationUtils.loadAnimation(mContext,R.anim.gallery_fade_in);
        mZoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                mImageLoadingFinished = true;
            }

            @Override public void onAnimationEnd(Animation animation) {
            }

            @Override public void onAnimationRepeat(Animation animation) { }
        });

        mSlideUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom_fast);
        mSlideDownAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom);

        mImageView = (ImageView) v.findViewById(R.id.gallery_image_view);
        mProgressView = (ProgressBar) v.findViewById(R.id.gallery_progress_bar);
        mBottomOverlayContainer = v.findViewById(R.id.gallery_image_bottom_overlay);
        mLikeButton = (ButtonProgressBarView) v.findViewById(R.id.gallery_image_like_button_progress);
        mCommentButton = (ImageButton) v.findViewById(R.id.gallery_image_comment_button);
        mActivityItemTitleTextView = (TextView) v.findViewById(R.id.activity_info_user_name_txt);
        mActivityItemSubtitleView = (TextView) v.findViewById(R.id.activity_info_subtitle);
        mDateText = (TextView) v.findViewById(R.id.activity_info_timestamp);
        mCommentText = (TextView) v.findViewById(R.id.gallery_image_comment);

        // Both values come from the host activity's intent, not from this fragment's arguments.
        String imageUrl = getActivity().getIntent().getStringExtra(IMAGE_URL_KEY);
        mActivityFeedItem = (ActivityFeedItem) getActivity().getIntent().getSerializableExtra(ACTIVITY_FEED_ITEM_KEY);

        // Both like icons are prepared once per view creation, so updating the like state only
        // picks between them.
        mLikeButtonInactive = UIUtils.colorImageDrawablesAndMutate(R.drawable.like, mContext, getResources().getColor(R.color.overlay_icon_color));
        mLikeButtonActive = UIUtils.colorImageDrawablesAndMutate(R.drawable.liked, mContext, getResources().getColor(R.color.overlay_text_color));

        // A null or blank URL closes the screen before any load starts.
        if (StringUtils.isNotBlank(imageUrl)) {
            loadImage(imageUrl);
        } else {
            showErrorAndClose();
        }

        mCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetailedCheckinView(false, false, true);
            }
        });

        mUserImage.setUserData(mActivityFeedItem.getSource(), 1, getViewTrackerConstant());
        mActivityItemTitleTextView.setText(mActivityFeedItem.getSource().createFullUserNameString());
        mActivityItemTitleTextView.setTextColor(getResources().getColor(R.color.overlay_text_color));

        // The subtitle is set only when the item has a target. Otherwise it keeps whatever the
        // layout defines, and LinkMovementMethod makes any links in its text clickable.
        if (mActivityFeedItem.getTarget() != null) {
            mActivityItemSubtitleView.setText(getString(R.string.activity_feed_at_item, mActivityFeedItem.getTarget().getName()));
            mActivityItemSubtitleView.setTextColor(getResources().getColor(R.color.overlay_text_color));
            mActivityItemSubtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        mDateText.setText(DateUtils.getDisplayTimeForActivityFeed(mActivityFeedItem.getCreated()));
        mDateText.setTextColor(getResources().getColor(R.color.overlay_text_color));
        mCommentText.setText(mActivityFeedItem.getNotes());
        initLikeButton();
        initCommentButton();

        return v;
    }

    @Override
    public void onDestroy() {
        if (mImageView != null) {
            // Cancelling the pending Picasso request stops the callback from running against this
            // fragment after it is destroyed.
            Picasso.with(mContext).cancelRequest(mImageView);
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadImage(String imageUrl) {

        try {
            // fit() scales the image to the ImageView's measured size, and centerInside() keeps
            // the whole image visible. The callback runs when the load finishes.
            Picasso.with(mContext).load(imageUrl).fit().centerInside().into(mImageView, imageLoadedCallback);
        } catch (IllegalArgumentException e) {
            //Picasso can throw this if the image url is null
            DDLog.e("Image URL is null", e);
        }
    }

    private Callback imageLoadedCallback = new Callback() {

        @Override
        public void onSuccess() {
            // On a later successful load the existing attacher is only updated. The fade-in and
            // hiding the progress bar happen only on the first success.
            if (mAttacher != null) {
                mAttacher.update();
            } else {
                // Attach a PhotoViewAttacher, which takes care of all of the zooming functionality.
                mAttacher = new PhotoViewAttacher(mImageView);
                // Lets the user zoom up to five times the base scale.
                mAttacher.setMaximumScale(5.0f);
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (isActionBarShowing()) {
                            hideOverlay();
                        } else {
                            showOverlay();
                        }
                    }
                });

                mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

                    @Override
                    public void onMatrixChanged(RectF rect) {
                        // After the fade-in has started, a change to a new rectangle means the
                        // user zoomed or panned, so the overlay is hidden. The isAdded check
                        // guards calls that need the fragment attached.
                        if (mImageLoadingFinished && !rect.equals(mPreviousRectF)) {
                            if (isAdded() && isActionBarShowing()) {
                                hideOverlay();
                            }
                        }

                        if (mPreviousRectF == null) {
                            mPreviousRectF = new RectF();
                        }

                        // The values are copied into this fragment's own RectF, so later
                        // comparisons do not depend on the object passed in.
                        mPreviousRectF.set(rect);
                    }
                });
                // Starting the animation sets mImageLoadingFinished through the listener, which
                // enables overlay hiding from zoom gestures.
                mImageView.startAnimation(mZoomAnimation);
                mProgressView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError() {
            showErrorAndClose();
        }
    };

    private void showErrorAndClose() {
        // This can be reached from the Picasso callback. Without an attached fragment there is no
        // activity to finish and the toast is skipped.
        if (isAdded()) {
            Toast.makeText(mContext, R.string.error_loading_image, Toast.LENGTH_LONG).show();
            if (isAdded()) {
                getActivity().finish();
            }
        }
    }


    private void showOverlay() {
        // The container is made visible before its slide-up starts, so the animation is seen.
        mBottomOverlayContainer.setVisibility(View.VISIBLE);
        mBottomOverlayContainer.startAnimation(mSlideUpAnimation);
        showActionBar();
        mImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void hideOverlay() {
        getFlockActionBar().hide();
        // Low-profile mode dims the system bars while the overlay is hidden, and showOverlay sets
        // it back to visible.
        mImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mBottomOverlayContainer.startAnimation(mSlideDownAnimation);
        mBottomOverlayContainer.setVisibility(View.INVISIBLE);
    }

    private void initLikeButton() {
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queuing a like needs the button to report itself clickable. The icon is updated
                // later through the job status event, not here.
                if (mLikeButton.isClickable()) {
                    performLike();
                }
            }
        });
        updateLikeButtonState();

    }

    private void initCommentButton() {
        mCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The comment button opens the comments screen with the keyboard shown and
                // scrolled to the bottom. Tapping the comment text scrolls to the first comment
                // instead.
                openDetailedCheckinView(true, true, false);
            }
        });

    }

    private void updateLikeButtonState() {
        // Recreates the button image from the current liked state, then shows the button.
        mLikeButton.createImageViewButton(getLikeButtonResId(), null);
        mLikeButton.showButton();
    }

    private void openDetailedCheckinView(boolean showKeyboard, boolean scrollToBottom, boolean scrollToFirstComment) {
        Intent activity = CheckinCommentsFragmentActivity.createIntent(mContext, mActivityFeedItem, mActivityFeedItem.getActivityId(), mActivityFeedItem.getActivityGroupId(), showKeyboard, scrollToBottom, scrollToFirstComment);
        // With CLEAR_TOP and SINGLE_TOP, an existing comments activity in the task is brought
        // forward with the activities above it finished, and it receives this intent instead of
        // being recreated.
        activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(activity);
    }


    private void performLike() {
        // The job runs in the background, so the cached liked state is read only when a later
        // CheckinLikerJob status event calls updateLikeButtonState.
        mApiJobManager.addJobInBackground(new CheckinLikerJob(mActivityFeedItem));
    }

    /**
     * Returns one of the two prepared drawables based on the cached liked state for this feed
     * item.
     */
    private Drawable getLikeButtonResId() {
        boolean isLiked = UserContextCacheImpl.getInstance().isLiked(mActivityFeedItem);
        return isLiked ? mLikeButtonActive : mLikeButtonInactive;
    }
}
