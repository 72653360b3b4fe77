/*
 * Shows a person as a round picture or, when there is no usable image, as initials in a bordered
 * circle, and can open that person's screen on tap. Setters store the URL, initials, user id and
 * type in fields and then call updateViews, which picks image or text and installs the built-in
 * click listener. showImage always shows the initials first and hands the Picasso request to
 * mTarget, whose callbacks swap in a CircularDrawable or record the URL as failed. Failed URLs are
 * kept in a static list shared by every instance, so once a URL fails, every view shows initials
 * for it afterwards.
 */
package me.welretor.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.util.DDLog;
import me.grantland.widget.AutofitHelper;

import org.apache.commons.lang3.repacked.StringUtils;

public class CircularPersonView extends FrameLayout {

	private static final int BORDER_WIDTH_DEFAULT = 0;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_ATTENDEE = 1;
	public static final int TYPE_SPEAKER = 2;
	public static final int TYPE_GENERIC = 3;

	@IntDef({
		TYPE_UNKNOWN,
		TYPE_ATTENDEE,
		TYPE_SPEAKER,
		TYPE_GENERIC
	})
	public @interface userType {}

	/**
	 * Grows for the life of the process; updateViews checks it before asking Picasso for a URL
	 * again.
	 */
	private static List<String> mErrorUrls = new ArrayList<>();
	@InjectView(R.id.circular_person_view_image)
	ImageView mImage;
	@InjectView(R.id.circular_person_view_initials)
	TextView mText;
	private int mInitialsColor;
	private float mInitialsTextSize;
	private int mBorderWidth;
	private boolean mShouldResize;

	private String mInitials = "";
	private String mImageUrl;
	private String mUserId;
	private boolean mShouldHandleClicks = true;
	private View mRootView;
	private @userType int mUserType = TYPE_UNKNOWN;
	private MetricBuilder mMetricBuilder;
	private String mTrackerViewSet;

	private int mContainerMinDimen = 0;
	private int mMinimumProfilePicDimension;

	/**
	 * Held in a field so the target stays referenced for as long as this view exists.
	 */
	private Target mTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mText.setVisibility(GONE);
			mImage.setVisibility(VISIBLE);

			// Worked out only once, from the first load that sees a nonzero size: a 120 by 90 root
			// gives 90. If the view has not been laid out yet, both sides are 0, the value stays 0
			// and is taken again on the next load.
			if (mContainerMinDimen == 0)
				mContainerMinDimen = Math.min(mRootView.getHeight(), mRootView.getWidth());

			mImage.setImageDrawable(new CircularDrawable(bitmap, mBorderWidth, mContainerMinDimen));
			invalidate();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			DDLog.e("Failed to download image " + mImageUrl);
			// The initials shown by showImage stay visible, since only a successful load hides
			// them.
			mErrorUrls.add(mImageUrl);
		}
	};

	public CircularPersonView(Context context){
		this(context, null, 0);
	}
	
	public CircularPersonView(Context context, AttributeSet attrs ){
		this(context, attrs, 0);
	}
	
	/**
	 * Attributes are read before setup, so the first updateViews already uses the border, color
	 * and text size from XML.
	 */
	public CircularPersonView( final Context context, AttributeSet attrs , int defStyle ){
		super( context, attrs, defStyle );
		initAttributes(context, attrs);
        setup();
	}

	public void setMinimumProfilePicDimension(int minimumProfilepicDimension) {
		mMinimumProfilePicDimension = minimumProfilepicDimension;
	}

	public void setBorderWidth(int borderWidth) {
		mBorderWidth = borderWidth;
		invalidate();
	}

	public void setup(){
		mRootView = LayoutInflater.from(getContext()).inflate(R.layout.circular_person_view, this, true);
		ButterKnife.inject(this);
        updateViews();
	}
	
	public void updateTextCircleBackgroundColor(int color){
		// mutate gives this view its own copy of the drawable state, so the new color does not
		// spread to other views built from the same background resource.
		GradientDrawable bgShape = (GradientDrawable)mText.getBackground().mutate();
	    bgShape.setColor(color);
	    mText.setBackgroundDrawable(bgShape);
	    this.invalidate();
	}	
	
	public void updateTextColor(int color){
		mInitialsColor = color;
		mText.setTextColor(color);
	    this.invalidate();		
	}
	
	/**
	 * The size is in scaled pixels, the same unit initAttributes computes, and updateViews applies
	 * it again through showText.
	 */
	public void updateTextSize(float textSize){
		mInitialsTextSize  = textSize;
		mText.setTextSize(mInitialsTextSize);
		this.invalidate();
		updateViews();
	}
	
	public void setContainerMinDimen(int minDimen){
		mContainerMinDimen = minDimen;
	}

	/**
	 * A null user leaves every field as it was, so the view keeps showing the previous person.
	 */
	public void setUserData(@Nullable User user, @userType int userType, @Nullable String trackerViewSet) {
		if (user != null) {
			mInitials = user.getInitials();
			mImageUrl = user.getImageUrl();
			mUserType = userType;
			mTrackerViewSet = trackerViewSet;
			// A blank user id replaces the previous mUserId, so a reused view does not open the
			// profile of the user shown before.
			mUserId = user.getUserId();
			updateViews();
		}
	}

	/**
	 * Generic views never navigate: handleClick does nothing for TYPE_GENERIC, although a custom
	 * metric still fires on a tap if a user id and a metric are set.
	 */
	public void setGenericData(@Nullable String imageUrl, @Nullable String fullName) {
		mImageUrl = imageUrl;
		mInitials = Utils.parseInitials(fullName);
		mUserType = TYPE_GENERIC;
		updateViews();
	}

	public void setTopicChannelUserData(@Nullable String imageUrl, @Nullable String initialsText) {
		mImageUrl = imageUrl;
		mInitials = initialsText;
		mUserType = TYPE_GENERIC;
		updateViews();
	}

	public void setDataSpecificString(@Nullable String initialsFor) {
		mInitials = initialsFor;
		updateViews();
	}

	public void setCustomMetric(MetricBuilder metricBuilder) {
		mMetricBuilder = metricBuilder;
	}

	public void setTrackerViewSet(String viewSet) {
		mTrackerViewSet = viewSet;
	}

	public void shouldHandleClicks(boolean shouldHandleClicks) {
		mShouldHandleClicks = shouldHandleClicks;
	}

	/**
	 * An outside listener turns off the built-in profile navigation. updateViews calls
	 * super.setOnClickListener so that its own listener does not switch the flag off. Calling
	 * shouldHandleClicks(true) later lets the next updateViews replace the outside listener.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		super.setOnClickListener(listener);
		mShouldHandleClicks = false;
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		final TypedArray typedArray = getTypedArray(context, attrs,
			R.styleable.CircularPersonView);
		if (typedArray != null) {
			try {
				mBorderWidth =
					typedArray
						.getDimensionPixelSize(R.styleable.CircularPersonView_circle_border_width,
							BORDER_WIDTH_DEFAULT);

				mShouldResize =
						typedArray
								.getBoolean(R.styleable.CircularPersonView_should_resize_image,
										true);

				// Converted from pixels to scaled pixels for TextView.setTextSize: 36 pixels at a
				// scaled density of 3 gives 12. A missing attribute gives 0, which showText takes
				// as keeping the layout's size.
				mInitialsTextSize =
						typedArray
								.getDimension(R.styleable.CircularPersonView_initials_text_size,
										0) / context.getResources().getDisplayMetrics().scaledDensity;

				mInitialsColor =
						typedArray
								.getColor(R.styleable.CircularPersonView_initials_text_color, getResources().getColor(R.color.initials_text_color));
			} finally {
				typedArray.recycle();
			}
		}
	}

	protected TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
		return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
	}

	private void updateViews() {
        // The image path needs a nonblank URL that Utils does not flag as a no-face image and that
        // has not failed before; anything else shows initials.
        if (StringUtils.isNotBlank(mImageUrl) && !Utils.isUrlNoFaceImage(mImageUrl) && !mErrorUrls.contains(mImageUrl)) {
            showImage();
        } else {
			showText();
		}

		if (StringUtils.isNotBlank(mUserId) && mShouldHandleClicks) {
			super.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again at tap time, because the flag and the user id can change after
					// the listener was installed.
					if (mShouldHandleClicks && StringUtils.isNotBlank(mUserId)) {
						trackCustomMetric();
						handleClick();
					}
				}
			});
		}
	}

	/**
	 * Attendees open their profile and log a profileButton action; speakers open item details for
	 * the same id; other types start nothing.
	 */
	private void handleClick() {
		Intent intent = null;
		switch (mUserType) {
			case TYPE_ATTENDEE:
				trackProfileViewTap();
				intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(mUserId, getContext());
				break;
			case TYPE_SPEAKER:
				intent = ItemDetailsFragmentActivity.createItemDetailsIntent(mUserId, getContext());
				break;
			case TYPE_GENERIC:
			case TYPE_UNKNOWN:
			default:
				//do nothing
				break;
		}

		if (intent != null) {
			getContext().startActivity(intent);
		}
	}

	private void showText() {
		mImage.setVisibility(GONE);
		mText.setVisibility(VISIBLE);

		mText.setText(mInitials);
		mText.setTextColor(mInitialsColor);

		if (mInitialsTextSize > 0){
			mText.setTextSize(mInitialsTextSize);
		}

		// AutofitHelper fits the initials to the circle, and the circle's border is stroked in
		// white at mBorderWidth.
		AutofitHelper.create(mText);
		GradientDrawable gd = (GradientDrawable)mText.getBackground().mutate();
		gd.setStroke(mBorderWidth, Color.WHITE);
		this.invalidate();
	}

	private void showImage() {
		showText();
        // Without resizing, Utils rewrites the URL for a full-scale image and the result is stored
        // back in mImageUrl, so a failure is recorded under the rewritten URL.
        if (!mShouldResize) {
            mImageUrl = Utils.formatFullScaleImageSizeUrl(mImageUrl, getContext());
        }

        if (!StringUtils.isBlank(mImageUrl)) {
            RequestCreator requestCreator = Picasso.with(getContext()).load(mImageUrl);

            // Resized loads become a centered square the size of generic_list_image_width;
            // otherwise CropSquareTransformation squares the image and enforces
            // mMinimumProfilePicDimension.
            if (mShouldResize) {
                requestCreator
                        .resizeDimen(R.dimen.generic_list_image_width, R.dimen.generic_list_image_width).centerCrop();
            } else {
                requestCreator
                        .transform(new CropSquareTransformation());
            }
			requestCreator.into(mTarget);
        }
	}

	private void trackCustomMetric() {
		if (mMetricBuilder != null) {
			mMetricBuilder.track();
		}
	}
	
	private void trackProfileViewTap() {
		MetricBuilder.create()
			.setMetricType("action")
			.setIdentifier("profileButton")
			.addMetadata("View", mTrackerViewSet)
			.addMetadata("UserId", mUserId)
			.track();
	}

	public class CropSquareTransformation implements Transformation {
		@Override public Bitmap transform(Bitmap source) {
			int size = Math.min(source.getWidth(), source.getHeight());
			int x = (source.getWidth() - size) / 2;
			int y = (source.getHeight() - size) / 2;
			Bitmap result;
			// A source smaller than the minimum is cropped to a square and then scaled up to
			// minimum by minimum. A 100x80 source with a minimum of 120 is cropped to 80x80 and
			// comes out as 120x120. With a minimum of 50 it is cropped to 80x80 starting at x 10.
			if (size >= mMinimumProfilePicDimension) {
				result = Bitmap.createBitmap(source, x, y, size, size);
			} else {
				Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
				result = Bitmap.createScaledBitmap(squared, mMinimumProfilePicDimension, mMinimumProfilePicDimension, true);
				// The intermediate square is recycled only when it is a separate bitmap from both
				// the source and the result.
				if (squared != source && squared != result) {
					squared.recycle();
				}
			}

			// Picasso expects a transformation to recycle its source when it returns a different
			// bitmap. createBitmap can return the source itself when the crop covers the whole
			// image, and that bitmap must not be recycled.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		/**
		 * Picasso uses this key for caching, so the key includes mMinimumProfilePicDimension.
		 */
		@Override public String key() { return "square(" + mMinimumProfilePicDimension + ")"; }
	}
}
