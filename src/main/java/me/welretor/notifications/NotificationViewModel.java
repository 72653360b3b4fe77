/*
 * Reads one notification row from a cursor that is already positioned on it, copying every column
 * into final fields in the constructor, so the cursor can move on once the object exists. The
 * column indices come from UtilCursor.INotificationQuery, and the getters hand back the copied
 * values. getFullNotificationSpan builds the displayed text from the sender and the description,
 * and getNotificationIntent turns the stored route into an Intent.
 */
package me.welretor.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.Date;
import java.util.List;

import me.welretor.api.impl.util.RouteHelper;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.MetadataTagListHelper;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One row of the notifications list (UtilCursor.INotificationQuery).
 */
public class NotificationViewModel {

    private final String mId;
    private final String mDescription;
    private final boolean mHidden;
    private final String mRoute;
    private final String mPostImageUrl;
    private final String mDescriptionMetadataTags;
    private final User mSource;
    private final Date mUpdated;

    public NotificationViewModel(Cursor cursor) {
        mId = cursor.getString(UtilCursor.INotificationQuery.NOTIFICATION_ID);
        mDescription = cursor.getString(UtilCursor.INotificationQuery.DESCRIPTION);
        // Only a stored value of exactly 1 counts as hidden; any other value gives a visible
        // notification.
        mHidden = cursor.getInt(UtilCursor.INotificationQuery.IS_HIDDEN) == 1;
        mRoute = cursor.getString(UtilCursor.INotificationQuery.ROUTE);
        mPostImageUrl = cursor.getString(UtilCursor.INotificationQuery.POST_IMAGE_URL);
        mDescriptionMetadataTags = cursor.getString(UtilCursor.INotificationQuery.DESCRIPTION_METADATA_TAGS);
        String sourceId = cursor.getString(UtilCursor.INotificationQuery.USER_ID);
        // A source user is built only when the row has a user id. Otherwise mSource stays null,
        // and getFullNotificationSpan falls back to the event name.
        mSource = sourceId == null ? null : User.createUserForCircularPersonView(sourceId,
                cursor.getString(UtilCursor.INotificationQuery.FIRST_NAME), cursor.getString(UtilCursor.INotificationQuery.LAST_NAME),
                cursor.getString(UtilCursor.INotificationQuery.USER_IMAGE_URL), null);
        long updated = cursor.getLong(UtilCursor.INotificationQuery.UPDATED);
        // A stored timestamp of 0 is treated as absent, so getUpdated returns null rather than the
        // epoch. Any other value is taken as milliseconds.
        mUpdated = updated == 0 ? null : new Date(updated);
    }

    public String getId() {
        return mId;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public User getSource() {
        return mSource;
    }

    public String getPostImageUrl() {
        return mPostImageUrl;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    /**
     * The sender in bold (the user, or the event for the organisers' notifications) and the text,
     * with its mentions and hashtags as links.
     */
    public CharSequence getFullNotificationSpan(String eventName, Context context) {
        // The user's full name wins when it is not blank; otherwise the event name is used. For
        // example, a row with no user id and eventName "Expo" gives the bold prefix "Expo".
        String sender = mSource != null && StringUtils.isNotBlank(mSource.createFullUserNameString())
                ? mSource.createFullUserNameString() : eventName;
        SpannableStringBuilder text = new SpannableStringBuilder();
        // When both names are blank, neither the bold prefix nor the separating space is added,
        // and the text is the description alone.
        if (StringUtils.isNotBlank(sender)) {
            text.append(sender, new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');
        }
        // defaultString turns a null description into an empty string, so SpannableString never
        // receives null.
        SpannableString description = new SpannableString(StringUtils.defaultString(mDescription));
        if (StringUtils.isNotBlank(mDescriptionMetadataTags)) {
            // The tags are stored as a string and parsed with the shared Gson parser. When the
            // helper returns null, the plain description is kept.
            List<MetadataTag> tags = MetadataTagListHelper.createMetadataTagList(mDescriptionMetadataTags, Utils.createGsonParser());
            if (tags != null) {
                // The helper returns a new SpannableString that replaces the plain one, styled in
                // the app's primary color.
                description = new MetadataTagListHelper(tags).createMetadataTagListSpannableString(context, description, UIUtils.getPrimaryColor(context));
            }
        }
        // append returns the same builder, so the result is the bold sender, a space, and then the
        // description.
        return text.append(description);
    }

    /**
     * Where the notification leads, or null when it leads nowhere.
     */
    public Intent getNotificationIntent(Context context) {
        // A blank route gives null, so callers must check for null before starting an activity.
        // Otherwise RouteHelper resolves the route, with null passed as its third argument.
        return StringUtils.isBlank(mRoute) ? null : RouteHelper.getIntentFromRoute(mRoute, context, null);
    }
}
