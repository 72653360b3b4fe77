/*
 * Image button showing an arrow that toggles between expanded and collapsed when clicked, rotating
 * the arrow and telling an optional listener. It starts expanded, so the first click collapses.
 * collapse and expand may also be called directly; they always animate and notify, even when
 * already in that state.
 */
package me.welretor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public class CollapseButton extends ImageView {

    private Context mContext;
    /**
     * Only expandOrCollapse reads this flag, to decide which way a click goes.
     */
    private boolean mIsExpanded = true;
    private OnCollapseListener mOnCollapseListener;

    public CollapseButton(Context context) {
        this(context, null);
    }

    public CollapseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public interface OnCollapseListener {
        public void onCollapse();

        public void onExpand();
    }

    public void setOnCollapseListener(OnCollapseListener onCollapseListener) {
        mOnCollapseListener = onCollapseListener;
    }

    public void collapse() {
        // Rotates the arrow from normal to inverted; the listener is optional, so it is
        // null-checked before each call.
        startAnimation(UIUtils.getNormalToInvertedRotationAnimation());
        mIsExpanded = false;

        if (mOnCollapseListener != null) {
            mOnCollapseListener.onCollapse();
        }
    }

    public void expand() {
        startAnimation(UIUtils.getInvertedToNormalRotationAnimation());
        mIsExpanded = true;

        if (mOnCollapseListener != null) {
            mOnCollapseListener.onExpand();
        }
    }

    private void setup() {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));

        // 8dp is converted to pixels so the touch padding keeps the same physical size on every
        // screen density; removePadding can zero it.
        int padding = UIUtils.convertDPtoPX(8, mContext);
        setPadding(padding, padding, padding, padding);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapse();
            }
        });
    }

    public void removePadding() {
        setPadding(0, 0, 0, 0);
    }

    private void expandOrCollapse() {
        if (mIsExpanded) {
            collapse();
        } else {
            expand();
        }
    }
}
