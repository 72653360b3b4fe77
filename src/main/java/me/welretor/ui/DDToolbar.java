package me.welretor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The screen's toolbar, laid over the content so that it can slide up out of view and back.
 */
public class DDToolbar extends Toolbar {

    private static final int ANIMATION_DURATION = 200;

    public interface DDToolBarAnimationListener {
        void onAnimationEnd();
    }

    public DDToolbar(Context context) {
        super(context);
    }

    public DDToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DDToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The theme's action bar height, which the toolbar takes whether it is laid out yet or not.
     */
    public int getToolbarHeight() {
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height;
    }

    public void hide() {
        animate().cancel();
        animate().translationY(-getToolbarHeight()).setDuration(ANIMATION_DURATION).setListener(null).start();
    }

    public void show(final DDToolBarAnimationListener listener) {
        animate().cancel();
        animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        }).start();
    }
}
