/*
 * Builds the text of activity-feed rows as SpannableStrings. Each createActivityFeedSpan overload
 * formats a string resource with a user name, a target name and/or a count. linkUser and
 * linkTarget then find those names inside the formatted text and cover them with a LinkSpan
 * through setLink. A LinkSpan draws its range in the primary colour without underline and starts
 * the profile or item-details screen in its Intent when tapped. createBlackSpannableString gives
 * plain black, optionally bold, text for use around the links.
 */
package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.List;

import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityTarget;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.util.UIUtils;

/**
 * Builds the activity feed's sentences: the names of people and targets inside them are links
 * (in the event's colour) to their profile or item screen.
 */
public class SpannableUtils {

    private SpannableUtils() {
    }

    public static SpannableString createBlackSpannableString(String text) {
        return createBlackSpannableString(text, false);
    }

    public static SpannableString createBlackSpannableString(String text, boolean bold) {
        SpannableString span = new SpannableString(text);
        // The colour span covers the whole text from 0 to its length; the bold span, when asked
        // for, covers the same range.
        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * The user's name as a link to the profile, drawn in the given colour.
     */
    public static SpannableString createSpannableUsernameString(Context context, String name, String userId, String activityId, int color) {
        SpannableString span = new SpannableString(name);
        // Unlike the feed spans, this links the whole string and uses the caller's colour instead
        // of the primary colour.
        span.setSpan(new LinkSpan(createProfileIntent(context, userId, activityId), color), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * stringRes takes the source's name and a count, e.g. "%1$s bookmarked %2$d items".
     */
    public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem feedItem, @StringRes int stringRes, User source, int count) {
        String name = source.createFullUserNameString();
        // The arguments are passed in placeholder order, name first and count second, so the
        // resource must use the same order.
        SpannableString span = new SpannableString(context.getString(stringRes, name, count));
        // Only the first place where the name appears in the formatted text is linked, and nothing
        // is linked if the resource's text does not contain it.
        linkUser(context, span, name, source, feedItem);
        return span;
    }

    /**
     * stringRes takes the number of activities and the target's name, e.g. "%1$d people
     * bookmarked %2$s".
     */
    public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem feedItem, @StringRes int stringRes, List<ActivityFeedItem> activities, ActivityTarget target) {
        String targetName = target.getName();
        // The count is activities.size(); for example three activities, target "Booth 5" and "%1$d
        // people bookmarked %2$s" give "3 people bookmarked Booth 5" with "Booth 5" linked.
        SpannableString span = new SpannableString(context.getString(stringRes, activities.size(), targetName));
        linkTarget(context, span, targetName, target, feedItem);
        return span;
    }

    /**
     * stringRes takes the source's name and the target's name, e.g. "%1$s bookmarked %2$s".
     */
    public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem feedItem, @StringRes int stringRes, User source, ActivityTarget target) {
        String name = source.createFullUserNameString();
        String targetName = target.getName();
        SpannableString span = new SpannableString(context.getString(stringRes, name, targetName));
        linkUser(context, span, name, source, feedItem);
        // Both links search from the start of the text, so a target name that also appears inside
        // the user name lands on the wrong words: user "Ana Lee" and target "Lee" in "Ana Lee
        // bookmarked Lee" link the "Lee" at index 4.
        linkTarget(context, span, targetName, target, feedItem);
        return span;
    }

    /**
     * stringRes takes the target's name, e.g. "at %1$s".
     */
    public static SpannableString createActivityFeedSpan(Context context, ActivityFeedItem feedItem, @StringRes int stringRes, ActivityTarget target) {
        String targetName = target.getName();
        SpannableString span = new SpannableString(context.getString(stringRes, targetName));
        linkTarget(context, span, targetName, target, feedItem);
        return span;
    }

    private static void linkUser(Context context, SpannableString span, String name, User user, ActivityFeedItem feedItem) {
        // A user always opens the profile screen, with the feed item's activity id passed along,
        // and is drawn in the primary colour.
        setLink(span, name, new LinkSpan(createProfileIntent(context, user.getId(), feedItem.getActivityId()), UIUtils.getPrimaryColor(context)));
    }

    private static void linkTarget(Context context, SpannableString span, String targetName, ActivityTarget target, ActivityFeedItem feedItem) {
        Intent intent;
        // Only a data type of "item", in any letter case, opens item details; every other type,
        // including null, opens a profile with the activity id.
        if ("item".equalsIgnoreCase(target.getDataType())) {
            intent = ItemDetailsFragmentActivity.createItemDetailsIntent(target.getId(), context);
        } else {
            intent = createProfileIntent(context, target.getId(), feedItem.getActivityId());
        }
        setLink(span, targetName, new LinkSpan(intent, UIUtils.getPrimaryColor(context)));
    }

    private static Intent createProfileIntent(Context context, String userId, String activityId) {
        return ProfileDisplayFragmentActivity.createProfileActivityIntent(userId, context, activityId);
    }

    private static void setLink(SpannableString span, String text, LinkSpan link) {
        // indexOf gives the first match or -1; a null text also gives -1, and an empty text is
        // skipped, so no span of zero length is ever set.
        int start = text == null ? -1 : span.toString().indexOf(text);
        if (start >= 0 && text.length() > 0) {
            span.setSpan(link, start, start + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A link span that remembers the Intent to start on click and the colour to draw its text in.
     */
    private static class LinkSpan extends ClickableSpan {
        private final Intent mIntent;
        private final int mColor;

        LinkSpan(Intent intent, int color) {
            mIntent = intent;
            mColor = color;
        }

        @Override
        public void onClick(View widget) {
            // The screen is started from the context of the view that shows the text and was
            // tapped.
            widget.getContext().startActivity(mIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            // Replaces the default link look: the colour comes from mColor and no underline is
            // drawn.
            ds.setUnderlineText(false);
        }
    }
}
