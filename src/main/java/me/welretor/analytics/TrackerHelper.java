/*
 * Supplies analytics helpers of two kinds. One is a lookup that names the screen currently shown
 * in the navigation drawer activity. The others are small Serializable value classes that capture
 * users, badges, surveys, beacons, collaterals, products, channels and recommendations for tracked
 * events. The value classes take data in only through constructors and one setter, and nothing in
 * this file reads their fields back. Several of them convert string ids to int through
 * Utils.stringToInt.
 */
package me.welretor.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import me.welretor.db.spec.Product;
import me.welretor.image.Utils;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BaseNavigationDrawerFragmentActivity;
import me.welretor.ui.ItemsDetailsTabFragment;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;

import org.apache.commons.lang3.repacked.StringUtils;

public class TrackerHelper {

    /**
     * Kept as given rather than as the application context, because getViewFromContext needs the
     * activity itself.
     */
    private Context mContext;

    public TrackerHelper(@NonNull Context context) {
        mContext = context;
    }

    @Nullable
    public String getViewFromContext() {
        String analyticsName = null;
        if (mContext instanceof BaseNavigationDrawerFragmentActivity) {
            BaseNavigationDrawerFragmentActivity activity = (BaseNavigationDrawerFragmentActivity) mContext;
            Fragment currentFragment = activity.getMainFragment();
            // The checks go by fragment class, so a subclass of one of these fragments maps to the
            // same name.
            if (currentFragment instanceof ItemsDetailsTabFragment) {
                analyticsName = "item";
            } else if (currentFragment instanceof ProfileV2Fragment) {
                analyticsName = "profile";
            } else if (currentFragment instanceof ActivityFeedFragment) {
                analyticsName = "activities";
            }
        }
        return analyticsName;
    }

    /**
     * Records a user as shown in a list: position, follow state and whether an image is present.
     */
    public static class TrackedUser implements Serializable {

        private int userId;
        private int index;
        private boolean isFollowing;
        private boolean image;

        public TrackedUser(String userid, int index, boolean isfollowing, boolean image) {
            // The id arrives as a string and is stored as an int.
            this.userId = Utils.stringToInt(userid);
            this.index = index;
            this.isFollowing = isfollowing;
            this.image = image;
        }
    }

    /**
     * Records a badge id together with its position in a list.
     */
    public static class TrackedBadge implements Serializable {
        private int badgeId;
        private int index;

        public TrackedBadge(String badgeId, int index) {
            this.badgeId = Utils.stringToInt(badgeId);
            this.index = index;
        }
    }

    public static class TrackedSurvey implements Serializable {

        private int surveyId;
        private int itemId;

        /**
         * itemId stays 0 until setItemId receives a non-blank value.
         */
        public TrackedSurvey(String surveyId) {
            this.surveyId = Utils.stringToInt(surveyId);
        }

        public void setItemId(String itemId) {
            // A null, empty or whitespace-only id leaves any earlier itemId unchanged.
            if (StringUtils.isNotBlank(itemId)) {
                this.itemId = Utils.stringToInt(itemId);
            }
        }
    }

    /**
     * Identifies a beacon by its UUID string together with its major and minor numbers.
     */
    public static class TrackedBeacon implements Serializable {

        private String UUID;
        private int major;
        private int minor;

        public TrackedBeacon(String UUID, int major, int minor) {
            this.UUID = UUID;
            this.major = major;
            this.minor = minor;
        }

        @Override
        public String toString() {
            return "TrackedBeacon{" +
                    "UUID='" + UUID + '\'' +
                    ", major=" + major +
                    ", minor=" + minor +
                    '}';
        }
    }

    public static class TrackedCollateral implements Serializable {
        private String displayName;
        private String fileName;
        private boolean image;
        private String collateralId;

        public TrackedCollateral(String displayName, String file, String previewImageUrl,String collateralId) {
            this.displayName = displayName;
            this.fileName = file;
            // Only the presence of a preview URL is kept: null or "" gives false, and any
            // non-blank URL gives true.
            this.image = StringUtils.isNotBlank(previewImageUrl);
            this.collateralId = collateralId;
        }
    }

    public static class TrackedProduct implements Serializable {
        private String displayName;
        private String productId;

        /**
         * Stores the product's name and id, not the Product object itself.
         */
        public TrackedProduct(Product product) {
            this.displayName = product.getName();
            this.productId = product.getProductID();
        }

        public TrackedProduct(String name,String productId) {
            this.displayName = name;
            this.productId = productId;
        }
    }

    /**
     * Captures a chat channel's id, whether the user joined it, and its unread and member counts.
     */
    public static class TrackedChannel implements Serializable {
        private int channelId;
        private boolean joined;
        private int countUnread;
        private int countUsers;

        public TrackedChannel(int channelId, boolean joined, int countUnread, int countUsers) {
            this.channelId = channelId;
            this.joined = joined;
            this.countUnread = countUnread;
            this.countUsers = countUsers;
        }
    }

    /**
     * Pairs a recommended item with the algorithm that produced it.
     */
    public static class TrackedSessionRecommendation implements Serializable {
        private int itemId;
        private int algorithmId;

        public TrackedSessionRecommendation(int itemId, int algorithmId) {
            this.itemId = itemId;
            this.algorithmId = algorithmId;
        }
    }
}
