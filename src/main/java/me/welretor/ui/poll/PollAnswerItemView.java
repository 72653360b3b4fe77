/*
 * Builds one poll answer row from the poll_answer_item layout, tints its bar and check with the
 * event's primary color, and starts it in select mode. A caller sets the name and option id, then
 * either marks the pick with setAnswerSelected or turns select mode off and fills in the result
 * with setPercent. The option id is only stored here, for the caller to read back when a row is
 * picked.
 */
package me.welretor.ui.poll;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

/**
 * One answer of a poll. In select mode it can be picked and shows a check when picked; out of it,
 * it shows the share of responses the answer got as a bar and a percentage.
 */
public class PollAnswerItemView extends LinearLayout {

    private TextView mNameView;
    private TextView mPercentView;
    private ProgressBar mPercentBar;
    private ImageView mSelectedView;

    /**
     * Held only to be handed back by getOptionId; the view itself never reads it.
     */
    private String mOptionId;

    public PollAnswerItemView(Context context) {
        super(context);
        init(context);
    }

    public PollAnswerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // The layout is inflated into this LinearLayout itself, so the findViewById calls below
        // search its children and must come after this line.
        inflate(context, R.layout.poll_answer_item, this);
        mNameView = (TextView) findViewById(R.id.poll_answer_name);
        mPercentView = (TextView) findViewById(R.id.poll_answer_percent);
        mPercentBar = (ProgressBar) findViewById(R.id.poll_answer_percent_bar);
        mSelectedView = (ImageView) findViewById(R.id.poll_answer_selected);
        int primaryColor = UIUtils.getPrimaryColor(context);
        // SRC_IN keeps the drawable's shape but replaces its color, so the bar fill takes the
        // primary color.
        mPercentBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mSelectedView.setColorFilter(primaryColor);
        // Every row starts pickable, with the bar and percent hidden; a results screen has to call
        // setSelectMode(false) to show them.
        setSelectMode(true);
    }

    public void setName(String name) {
        mNameView.setText(name);
    }

    public String getOptionId() {
        return mOptionId;
    }

    public void setOptionId(String optionId) {
        mOptionId = optionId;
    }

    public void setAnswerSelected(boolean selected) {
        setSelected(selected);
        // INVISIBLE rather than GONE keeps the check's space, so the name does not shift when a
        // row is picked or unpicked.
        mSelectedView.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    public void setSelectMode(boolean selectMode) {
        setClickable(selectMode);
        mPercentBar.setVisibility(selectMode ? GONE : VISIBLE);
        mPercentView.setVisibility(selectMode ? GONE : VISIBLE);
    }

    public void setPercent(int percent) {
        // The bar shows percent against the ProgressBar's maximum, which is 100 unless the layout
        // sets another; the text formats the same number through the n_percent string.
        mPercentBar.setProgress(percent);
        mPercentView.setText(getContext().getString(R.string.n_percent, percent));
    }
}
