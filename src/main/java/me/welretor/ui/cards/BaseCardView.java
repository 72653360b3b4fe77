/*
 * Card base that every constructor sets up alike: a white background and compat padding, which
 * reserves room for the card's shadow inside its bounds.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * The white card that the app's detail and feed cards are drawn on.
 */
public class BaseCardView extends CardView {

    public BaseCardView(Context context) {
        super(context);
        init();
    }

    public BaseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from all three constructors, so cards built in code or inflated from XML look the
     * same.
     */
    private void init() {
        setCardBackgroundColor(Color.WHITE);
        setUseCompatPadding(true);
    }
}
