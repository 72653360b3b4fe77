package me.welretor.views;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The My Agenda panel that slides up over the agenda; it tells the fragment inside it when it
 * has been slid all the way up.
 */
public class MyAgendaSlidingUpPanelView extends SlidingUpPanelLayout {

    public interface FragmentListener {
        void onSlidingUp();
    }

    private FragmentListener mListener;

    public MyAgendaSlidingUpPanelView(Context context) {
        super(context);
    }

    public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAgendaSlidingUpPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

    public void sendSlideUpEvent() {
        if (mListener != null) {
            mListener.onSlidingUp();
        }
    }
}
