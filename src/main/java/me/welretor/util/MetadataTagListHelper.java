package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.model.activityfeed.MetadataTag;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;

/**
 * Stores a post's metadata tags (mentions and hashtags) as JSON and turns them into links inside
 * the post's text.
 */
public class MetadataTagListHelper {

    private static final String MENTION = "Mention";
    private static final String HASHTAG = "Hashtag";

    private final List<MetadataTag> mMetadataTags;

    public MetadataTagListHelper(List<MetadataTag> metadataTags) {
        mMetadataTags = metadataTags;
    }

    public static List<MetadataTag> createMetadataTagList(String json, Gson gson) {
        return gson.fromJson(json, new TypeToken<List<MetadataTag>>() {
        }.getType());
    }

    public static String createMetadataTagListJson(List<MetadataTag> metadataTags, Gson gson) {
        return metadataTags == null ? null : gson.toJson(metadataTags);
    }

    /**
     * Each tag covers startIndex to startIndex + length of the text: a mention opens the user's
     * profile, a hashtag the feed of that hashtag. Tags outside the text are skipped.
     */
    public SpannableString createMetadataTagListSpannableString(Context context, SpannableString text, int color) {
        for (MetadataTag tag : mMetadataTags) {
            int start = tag.getStartIndex();
            int end = start + tag.getLength();
            if (start < 0 || end > text.length() || end <= start) {
                continue;
            }
            Intent intent = null;
            if (MENTION.equalsIgnoreCase(tag.getType())) {
                intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(tag.getValue(), context);
            } else if (HASHTAG.equalsIgnoreCase(tag.getType())) {
                intent = HashtagFeedFragmentActivity.createIntent(context, tag.getValue());
            }
            if (intent != null) {
                text.setSpan(new TagSpan(intent, color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    private static class TagSpan extends ClickableSpan {
        private final Intent mIntent;
        private final int mColor;

        TagSpan(Intent intent, int color) {
            mIntent = intent;
            mColor = color;
        }

        @Override
        public void onClick(View widget) {
            widget.getContext().startActivity(mIntent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor);
            ds.setUnderlineText(false);
        }
    }
}
