/*
 * Shows a session's speakers as a card of person rows on top of PeopleCard, and adds a view-all
 * link when there are more speakers than the styled item limit. setup must run before the card is
 * used, because it stores the speaker ids, list id and session id that the click listeners read
 * later. Each row opens that speaker's details, and each tap on a row or on the view-all link
 * records an action metric tagged with the session id.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.User;
import me.welretor.ui.itemlists.SessionSpeakerListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.speaker.details.SpeakerViewModel;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class SessionSpeakerCard extends PeopleCard {
    public static final String ARG_SESSION_SPEAKER_LIST = "sessionSpeakerList";
    public static final String ARG_SESSION_ID = "sessionId";

    /**
     * Speaker ids in the order the data list gives them; the view-all listener hands this whole
     * list to the full speaker list screen.
     */
    private List<String> mSessionSpeakerList = new ArrayList<>();
    /**
     * Limit read from styled attributes; with the default 0, any non-empty speaker list counts as
     * exceeding it.
     */
    private int mSpeakerCardMaxItem;
    private String mListId;
    private String mSessionId;

    public SessionSpeakerCard(Context context) {
        this(context, null);
    }

    public SessionSpeakerCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SessionSpeakerCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The limit is read once at construction, so later calls to setup all compare against the
        // same value.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ListCardView);
        // max item limit attribute of ListCardView
        mSpeakerCardMaxItem = attr.getInt(2, 0);
        // The TypedArray must be recycled after reading, and it is only done after the limit has
        // been copied into the field.
        attr.recycle();
    }

    /**
     * Ids, list id and session id are stored before setData so the listeners it installs find them
     * filled in; a null data list skips the id and subtitle work and passes null on.
     */
    public void setup(List<User> data, String viewTrackerConstant, String listId, String sessionId) {
        boolean showViewAll = false;

        if (data != null) {
            for (User u : data) {
                mSessionSpeakerList.add(u.getId());
            }

            // With a limit of 3 and 5 speakers, the plural resource is picked for quantity 5, gets
            // 5 as its format argument, and view-all is turned on; with exactly 3 speakers neither
            // happens.
            if (data.size() > mSpeakerCardMaxItem) {
                mSubtitleMessage = getResources().getQuantityString(R.plurals.speakers, data.size(), data.size());
                showViewAll = true;
            }
        }

        mListId = listId;
        mSessionId = sessionId;
        setData(data, viewTrackerConstant, showViewAll);
    }

    @Override
    public View.OnClickListener createViewAllOnClickListener(List<User> data) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                trackViewAll();
                // The intent carries the stored speaker ids plus list and session ids, so setup
                // must have run before this listener fires.
                mContext.startActivity(SessionSpeakerListFragmentActivity.createIntent(mContext, mSessionSpeakerList, mListId, mSessionId));
            }
        };
    }

    @Override
    public View createRowView(final User user, int pos) {
        View view = inflate(mContext, R.layout.user_list_item, null);

        CircularPersonView userImg = (CircularPersonView) ButterKnife.findById(view, R.id.user_list_item_profile_image);
        TextView userName = (TextView) ButterKnife.findById(view, R.id.user_list_item_text);
        TextView userDescription = (TextView) ButterKnife.findById(view, R.id.user_list_item_description);
        ImageButton followButton = (ImageButton) ButterKnife.findById(view, R.id.user_list_item_follow_button);

        followButton.setVisibility(GONE);
        // Keeps each name on a single line so rows stay uniform.
        userName.setMaxLines(1);
        userImg.setUserData(user, 1, getViewTrackerConstant());
        userName.setText(user.getName());

        String title = user.getTitle();
        String company = user.getCompany();
        userDescription.setText(user.getCompany());

        // Title and company are combined by the speaker view model; if both are blank, the
        // description line is hidden rather than left empty.
        if(StringUtils.isNotBlank(title) || StringUtils.isNotBlank(company)) {
            userDescription.setVisibility(VISIBLE);
            userDescription.setText(SpeakerViewModel.createSpeakerTitleText(title, company));
        } else {
            userDescription.setVisibility(GONE);
        }
        followButton.setVisibility(GONE);
        // The row and its image both get the same listener, so a tap on either tracks the row and
        // opens the speaker.
        setupRowOnClickListener(view, user, pos);
        setupRowOnClickListener(userImg, user, pos);

        return view;
    }

    @Override
    public void trackUserRowAction(@NonNull User user, int pos) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("sessionDetailButton")
                .addMetadata("Type", "speakerCardItemButton")
                .addMetadata("ItemId", mSessionId)
                .addMetadata("Index", pos)
                .addMetadata("TargetItemId", user.getId())
                .track();
    }

    @Override
    public void trackCardImpression() {
    }

    private void trackViewAll() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("sessionDetailButton")
                .addMetadata("Type", "speakerCardViewAll")
                .addMetadata("ItemId", mSessionId)
                .track();
    }

    private void setupRowOnClickListener(View view, final User user, final int pos) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackUserRowAction(user, pos);
                // Details open by the user's getUserId value, while the view-all list is built
                // from getId values.
                Intent i = ItemDetailsFragmentActivity.createItemDetailsIntent(user.getUserId(), getContext());
                getContext().startActivity(i);
            }
        });
    }
}
