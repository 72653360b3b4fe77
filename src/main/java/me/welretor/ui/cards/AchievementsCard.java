/*
 * Shows a user's badges as a list card. setup merges the unlocked and locked lists into one, marks
 * each badge's isAcquired flag, builds the "x of y" subtitle and passes the list to setData.
 * createRowView draws each badge with either its full or disabled image, dims locked rows, and
 * opens the badge detail screen on tap. Row taps and the view-all button both report through
 * trackBadgeButton, and trackCardImpression reports the first mNumRows badges. setup has to run
 * first, because the tracking and view-all code read mUserId and mUnlockedCount, which only setup
 * sets.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.image.Utils;
import me.welretor.model.Badge;
import me.welretor.ui.phone.BadgeFragmentActivity;
import me.welretor.ui.phone.BadgesFragmentActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class AchievementsCard extends ListCardView<Badge> {
    /**
     * Set by setup. When it is blank, createViewAllOnClickListener returns null, so the card gets
     * no view-all action.
     */
    private String mUserId;
    /**
     * Number of unlocked badges from the last setup call. It feeds the subtitle and the
     * impression's Completed field.
     */
    private int mUnlockedCount;
    private int mLockedCount;

    public AchievementsCard(Context context) {
        this(context, null);
    }

    public AchievementsCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AchievementsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The badges in both input lists are changed in place: each one's isAcquired flag is
     * overwritten, so a caller holding the same Badge objects sees the new value.
     */
    public void setup(@NonNull List<Badge> unlocked, @NonNull List<Badge> locked, String userId, String viewTrackerConstant) {
        mUserId = userId;
        mUnlockedCount = unlocked.size();
        mLockedCount = locked.size();

        // The total is unlocked plus locked, so 3 unlocked and 7 locked give the arguments 3 and
        // 10. The current user gets the you_have_x_of_y wording and anyone else gets x_of_y.
        if (Utils.isCurrentUser(mUserId, mContext)) {
            mSubtitleMessage = mContext.getString(R.string.you_have_x_of_y, mUnlockedCount, mLockedCount + mUnlockedCount);
        } else {
            mSubtitleMessage = mContext.getString(R.string.x_of_y, mUnlockedCount, mLockedCount + mUnlockedCount);
        }

        // Unlocked badges are added first, so acquired badges appear above locked ones and each
        // group keeps its input order.
        List<Badge> stickers = new ArrayList<>();
        for (Badge sticker: unlocked) {
            sticker.isAcquired = true;
            stickers.add(sticker);
        }
        for (Badge sticker: locked) {
            sticker.isAcquired = false;
            stickers.add(sticker);
        }
        setData(stickers, viewTrackerConstant);
    }

    @Override
    public View createRowView(final Badge sticker, final int pos) {
        View view = inflate(mContext, R.layout.badge_list_item, null);

        ImageView badgeImage = ButterKnife.findById(view, R.id.badge_item_image);
        TextView badgeName = ButterKnife.findById(view, R.id.badge_item_name);
        TextView badgeDescription = ButterKnife.findById(view, R.id.badge_item_description);

        String stickerImageUrl;
        // Locked badges show their disabled image URL instead of the normal one.
        if (sticker.isAcquired) {
            stickerImageUrl = sticker.getImageUrl();
        } else {
            stickerImageUrl = sticker.getDisabledImageUrl();
        }

        badgeName.setText(sticker.getName());
        badgeDescription.setText(sticker.getDescription());

        // If Picasso rejects the path with IllegalArgumentException, the image is cleared and the
        // row shows with no picture instead of crashing.
        try {
            Picasso.with(mContext).load(stickerImageUrl).fit().into(badgeImage);
        } catch (IllegalArgumentException e) {
            DDLog.e("Image URL is null", e);
            badgeImage.setImageDrawable(null);
        }

        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, BadgeFragmentActivity.class);
                Bundle bundle = new Bundle();
                // The badge goes in as a Serializable extra keyed by the badges string resource,
                // so the detail activity must read it under that same key.
                bundle.putSerializable(getResources().getString(R.string.badges), sticker);
                intent.putExtras(bundle);

                mContext.startActivity(intent);

                // The row position is passed as rowIndex, which makes trackBadgeButton record the
                // Type as "item".
                trackBadgeButton(sticker.getId(), pos);
            }
        });
        // Locked rows are drawn at half opacity and acquired rows at full opacity.
        if (sticker.isAcquired) {
            view.setAlpha(1.0f);
        } else {
            view.setAlpha(0.5f);
        }
        return view;
    }

    @Override
    public void trackCardImpression() {
        List<TrackerHelper.TrackedBadge> badgesToTrack = new ArrayList<>();

        // Adds one entry per displayed row with its index. It reads mData from index 0 up to
        // mNumRows, so mData must hold at least that many badges.
        for(int i = 0; i < mNumRows; i++) {
            badgesToTrack.add(new TrackerHelper.TrackedBadge(mData.get(i).getId(), i));
        }

        MetricBuilder.create().setMetricType("impression").setIdentifier("badgesCard")
                .addMetadata("Badges", badgesToTrack)
                .addMetadata("Count", mNumRows)
                .addMetadata("Completed", mUnlockedCount)
                .track();
    }

    @Override
    @Nullable
    public OnClickListener createViewAllOnClickListener(List<Badge> data) {
        // The listener opens the full badge list for mUserId. Returning null when the id is blank
        // leaves the card with no view-all action.
        return StringUtils.isNotBlank(mUserId) ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(BadgesFragmentActivity.createBadgesFragmentIntent(mUserId, mContext));

                // A null id and a null row index make trackBadgeButton record this as the viewAll
                // type.
                trackBadgeButton(null, null);
            }
        } : null;
    }

    /**
     * rowIndex decides the Type: non-null means a row tap ("item") and null means the view-all
     * button ("viewAll"). ItemId and Index are passed through unchanged, so both are null for
     * view-all.
     */
    private void trackBadgeButton(String itemId, Integer rowIndex) {
        MetricBuilder.create().setMetricType("action").setIdentifier("badgeButton")
                .addMetadata("Type", rowIndex != null ? "item" : "viewAll")
                .addMetadata("ItemId", itemId)
                .addMetadata("Index", rowIndex != null ? rowIndex : null)
                .addMetadata("View", getViewTrackerConstant())
                .track();
    }
}
