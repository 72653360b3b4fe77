/*
 * A card that binds an ExhibitorDetailsViewModel to six TextView rows injected by ButterKnife.
 * setData passes each value to bind, which shows the row and installs a click handler that runs
 * the row's own action and then tracks an action metric of that row's type. The results from all
 * six bind calls together decide whether the card is shown. The phone row opens a tel: URI, the
 * email row uses UIUtils.newEmailIntent, and the website and social rows open
 * WebsiteFragmentActivity.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The exhibitor's phone, email, website and social pages; each row is shown only when the
 * exhibitor has it, and the card hides itself when it has none.
 */
public class ExhibitorContactCard extends BaseCardView {

    @InjectView(R.id.exhibitor_contact_phone)
    TextView mPhoneView;
    @InjectView(R.id.exhibitor_contact_email)
    TextView mEmailView;
    @InjectView(R.id.exhibitor_contact_website)
    TextView mWebsiteView;
    @InjectView(R.id.exhibitor_contact_facebook)
    TextView mFacebookView;
    @InjectView(R.id.exhibitor_contact_twitter)
    TextView mTwitterView;
    @InjectView(R.id.exhibitor_contact_linkedin)
    TextView mLinkedInView;

    private Context mContext;
    /**
     * Kept so that click handlers read the model from the most recent setData call.
     */
    private ExhibitorDetailsViewModel mData;

    public ExhibitorContactCard(Context context) {
        super(context);
        init(context);
    }

    public ExhibitorContactCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExhibitorContactCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.card_exhibitor_contact, this);
        // Injection has to follow inflate, because the annotated views only exist once the layout
        // is inside this view.
        ButterKnife.inject(this);
        int primaryColor = UIUtils.getPrimaryColor(mContext);
        // All six rows share the primary colour.
        for (TextView view : new TextView[]{mPhoneView, mEmailView, mWebsiteView, mFacebookView, mTwitterView, mLinkedInView}) {
            view.setTextColor(primaryColor);
        }
    }

    public void setData(ExhibitorDetailsViewModel data) {
        mData = data;
        // Uses |= rather than ||, so every bind call still runs and sets its row's visibility even
        // after an earlier row has already made the card visible.
        boolean isVisible = false;

        isVisible |= bind(mPhoneView, data.phoneNumber, "phone", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mData when the row is clicked, so it always dials the number from the
                // latest model.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + mData.phoneNumber)));
            }
        });
        isVisible |= bind(mEmailView, data.email, "email", new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(UIUtils.newEmailIntent(mData.email, null, null, null));
            }
        });
        isVisible |= bindWebsite(mWebsiteView, data.website, "website");
        isVisible |= bindWebsite(mFacebookView, data.facebook, "facebook");
        isVisible |= bindWebsite(mTwitterView, data.twitter, "twitter");
        isVisible |= bindWebsite(mLinkedInView, data.linkedIn, "linkedIn");

        setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * The url is captured separately for each row, so every row opens its own link.
     */
    private boolean bindWebsite(TextView view, final String url, String type) {
        return bind(view, url, type, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WebsiteFragmentActivity.class);
                intent.putExtra("ARGS", url.startsWith("http") ? url : "http://" + url);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Blank means null, empty or whitespace only. Such a row is hidden and adds false to the
     * card's visibility.
     */
    private boolean bind(TextView view, String value, final String type, final OnClickListener action) {
        if (StringUtils.isBlank(value)) {
            view.setVisibility(GONE);
            return false;
        }
        view.setVisibility(VISIBLE);
        view.setText(value);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own action runs first, and the metric is tracked after it.
                action.onClick(v);
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("exhibitorProfileButton")
                        .addMetadata("ItemId", mData.itemId)
                        .addMetadata("Type", type)
                        .track();
            }
        });
        return true;
    }
}
