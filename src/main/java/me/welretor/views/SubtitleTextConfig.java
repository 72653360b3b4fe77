/*
 * Holds the text and icon resource for one row that SubtitleWithTextViews inflates. The
 * resource-id constructor resolves the string through the context at once and delegates to the
 * other constructor.
 */
package me.welretor.views;

import android.content.Context;

/**
 * One action row of a SubtitleWithTextViews: its text and its icon.
 */
public class SubtitleTextConfig {

    private final String mText;
    private final int mDrawableResId;

    public SubtitleTextConfig(String text, int drawableResId, Context context) {
        mText = text;
        mDrawableResId = drawableResId;
    }

    public SubtitleTextConfig(int textResId, int drawableResId, Context context) {
        this(context.getString(textResId), drawableResId, context);
    }

    public String getText() {
        return mText;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }
}
