/*
 * Shows an exhibitor's logo, name and booth from an ExhibitorDetailsViewModel. init inflates the
 * layout into this vertical LinearLayout and caches the three child views, and setData then sets
 * their text and visibility. setData needs those cached views, so it only works after
 * construction. Each branch sets visibility both ways, so the same view can be filled again with a
 * different model.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Top of the exhibitor screen: logo, name and booth; an exhibitor that could not be read shows
 * the error text in place of the name.
 */
public class ExhibitorDetailsHeaderView extends LinearLayout {

    private ImageView mLogoView;
    private TextView mNameView;
    private TextView mBoothView;

    public ExhibitorDetailsHeaderView(Context context) {
        super(context);
        init(context);
    }

    public ExhibitorDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.exhibitor_details_header, this);
        mLogoView = (ImageView) findViewById(R.id.exhibitor_header_logo);
        mNameView = (TextView) findViewById(R.id.exhibitor_header_name);
        mBoothView = (TextView) findViewById(R.id.exhibitor_header_booth);
    }

    public void setData(ExhibitorDetailsViewModel data) {
        // Any nonzero status takes this branch, so a model built from a status alone, whose name
        // and booth are unset, never reaches the lines below.
        if (data.status != 0) {
            mNameView.setText(R.string.unable_to_get_data);
            mBoothView.setVisibility(GONE);
            mLogoView.setVisibility(GONE);
            return;
        }
        mNameView.setText(data.name);
        if (data.isLinkedToBooth()) {
            mBoothView.setVisibility(VISIBLE);
            mBoothView.setText(getContext().getString(R.string.booth_x, data.boothIdentifier));
        } else {
            mBoothView.setVisibility(GONE);
        }
        // A blank URL hides the logo rather than leaving an earlier image in place; otherwise
        // Picasso scales the image to fit inside the view's bounds.
        if (StringUtils.isNotBlank(data.imageUrl)) {
            mLogoView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(data.imageUrl).fit().centerInside().into(mLogoView);
        } else {
            mLogoView.setVisibility(GONE);
        }
    }
}
