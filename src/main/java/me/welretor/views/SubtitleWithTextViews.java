/*
 * Inflates a title and a row container into itself and tints the title with the primary colour. It
 * rebuilds the rows from a map each time configureTextViews is called. Each map entry becomes one
 * inflated row whose text and left icon come from the SubtitleTextConfig key and whose click
 * listener is the value.
 */
package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * A titled block of tappable rows, each an icon with a text, as on an item's details.
 */
public class SubtitleWithTextViews extends LinearLayout {

    private final TextView mTitle;
    private final LinearLayout mRows;

    public SubtitleWithTextViews(Context context) {
        this(context, null);
    }

    public SubtitleWithTextViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true places the layout's views under this LinearLayout, which is what lets
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.subtitle_with_text_views, this, true);
        mTitle = (TextView) findViewById(R.id.subtitle_title);
        mRows = (LinearLayout) findViewById(R.id.subtitle_rows);
        mTitle.setTextColor(UIUtils.getPrimaryColor(context));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Replaces the rows: one per entry, in the map's order, each calling its listener on a tap.
     */
    public void configureTextViews(Map<SubtitleTextConfig, View.OnClickListener> textConfig) {
        // Clearing first makes each call replace the rows rather than append to them; an empty map
        // leaves no rows at all.
        mRows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int iconColor = UIUtils.getPrimaryColor(getContext());
        for (Map.Entry<SubtitleTextConfig, View.OnClickListener> entry : textConfig.entrySet()) {
            // Inflating against mRows with attachToRoot false gives the row layout params from
            // that parent; addView below attaches it.
            View row = inflater.inflate(R.layout.subtitle_text_row, mRows, false);
            TextView text = (TextView) row.findViewById(R.id.textView);
            text.setText(entry.getKey().getText());
            // The icon goes on the left of the text and is tinted with the same primary colour as
            // the title.
            text.setCompoundDrawablesWithIntrinsicBounds(
                    UIUtils.colorImageDrawablesAndMutate(entry.getKey().getDrawableResId(), getContext(), iconColor),
                    null, null, null);
            row.setOnClickListener(entry.getValue());
            mRows.addView(row);
        }
    }
}
