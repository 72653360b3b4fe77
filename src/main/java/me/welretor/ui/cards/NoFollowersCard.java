package me.welretor.ui.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import me.welretor.R;

/**
 * Shown on one's own profile while one follows no one and no one follows one.
 */
public class NoFollowersCard extends BaseCardView {

    public NoFollowersCard(Context context) {
        this(context, null);
    }

    public NoFollowersCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.no_followers_card, this, true);
    }
}
