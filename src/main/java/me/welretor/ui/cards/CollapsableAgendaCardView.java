/*
 * Card that shows one agenda item's details: title, subtitle, parent item with its label,
 * location, a waitlist note, an HTML description in a web view that can collapse, and a bookmark
 * button. The constructors inflate the layout, bind the views, style the web view, and connect the
 * collapse and bookmark buttons to the resize and metric code. The collapse button and web view
 * start hidden until description data arrives. Callers fill the card through the setters.
 * setWebViewData needs setItem or setBookMarkButtonData to have run first when the description and
 * location are blank, because it reads the item's parent id. While the card is registered with
 * EventBus, a completed sync refreshes the bookmark button.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.ApiSyncStatus;
import me.welretor.job.JobStatusEvent;
import me.welretor.model.Item;
import me.welretor.ui.CollapseButton;
import me.welretor.ui.ItemDetailsWebView;
import me.welretor.ui.agenda.BookmarkButton;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringEscapeUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class CollapsableAgendaCardView extends BaseCardView{

    /**
     * Length limit, in characters of the raw description including markup and entities, above
     * which the collapse button is shown.
     */
    public static final int THREE_LINES_OF_TEXT = 110;
    /**
     * Height in pixels that the web view is given while collapsed, set directly on its layout
     * params.
     */
    public static final int COLLAPSED_SIZE = 162;

    /**
     * When false, setWebViewData shows the whole description with fixed margins and no collapse
     * button.
     */
    private boolean useCollapseButton = true;

    /**
     * Container for the parent row; setParent makes it visible.
     */
    @InjectView(R.id.collapsable_about_parent_container)
    public View mLocationParent;
    @InjectView(R.id.collapsable_about_web_card_waitlist_text)
    TextView mWaitlistTextView;
    @InjectView(R.id.collapsable_about_web_card_title)
    TextView mTitle;
    @InjectView(R.id.collapsable_about_web_card_collapse_button)
    CollapseButton mCollapseButton;
    @InjectView(R.id.collapsable_about_web_card_subtitle)
    TextView mSubTitle;
    @InjectView(R.id.collapsable_about_parent_label)
    TextView mParentLabel;
    @InjectView(R.id.collapsable_about_parent)
    TextView mParent;
    @InjectView(R.id.collapsable_about_location)
    TextView mLocation;
    @InjectView(R.id.collapsable_about_web_card_web_view)
    ItemDetailsWebView mWebView;
    @InjectView(R.id.agenda_image)
    BookmarkButton mAgendaButton;

    /**
     * Both rotate about the view's centre, and setup gives each a 300 ms duration and keeps it at
     * its end state.
     */
    private RotateAnimation mDownToUpAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private RotateAnimation mUpToDownAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    private Context mContext;
    /**
     * Supplies the id for the see-more metric and the parent id that setWebViewData reads. It is
     * set by setItem or setBookMarkButtonData.
     */
    private Item item;

    public CollapsableAgendaCardView(Context context) {
        super(context);
        mContext = context;

        setup();
    }

    public CollapsableAgendaCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setup();
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public void setWaitlistStateForItem(@NonNull Item item) {
        // Reads the waitlist status from the user context cache at the moment of the call; a sync
        // event does not refresh it.
        boolean isWaitlisted = UserContextCacheImpl.getInstance().isWaitlisted(item.getId());
        mWaitlistTextView.setVisibility(isWaitlisted ? View.VISIBLE : View.GONE);
    }

    public ItemDetailsWebView getWebView() {
        return mWebView;
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubTitle(String title) {
        mSubTitle.setText(title);
    }

    /**
     * Once shown, the parent container stays visible, because nothing in this class hides it
     * again.
     */
    public void setParent(String parent) {
        mParent.setText(parent);
        mLocationParent.setVisibility(View.VISIBLE);
    }
    public void setParentClickListener(OnClickListener clickListener){
        mParent.setOnClickListener(clickListener);
    }

    public void setUseCollapseButton(boolean useCollapseButton) {
        this.useCollapseButton = useCollapseButton;
    }

    public void setParentLabel(String parentLabel) {
        mParentLabel.setText(parentLabel);
    }

    public void setLocation(String location) {
        mLocation.setText(location);
    }

    public void setLocationVisibility(boolean show) {
        mLocation.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setWebviewClient(WebViewClient webViewClient) {
        mWebView.setWebViewClient(webViewClient);
    }

    /**
     * Handles three cases. With a description, it shows the web view and picks the collapse
     * behaviour. With no description and no location text, it sets the subtitle's bottom margin.
     * Otherwise it gives the location the bottom margin.
     */
    public void setWebViewData(String data) {
        if (StringUtils.isNotBlank(data)) {
            // The text is HTML-unescaped before loading, so escaped tags such as &lt;b&gt; become
            // real <b> markup.
            mWebView.loadDataWithoutDefaultPadding(StringEscapeUtils.unescapeHtml4(data));
            mWebView.setVisibility(View.VISIBLE);

            if(useCollapseButton){
                mCollapseButton.removePadding();
                // A 150-character description is over 110, so the button shows and collapse() is
                // called on it. An 80-character one hides the button.
                if (data.length() > THREE_LINES_OF_TEXT) {
                    mCollapseButton.setVisibility(View.VISIBLE);
                    mCollapseButton.collapse();
                } else {
                    mCollapseButton.setVisibility(View.GONE);
                }
            } else {
                UIUtils.setMargins(mWebView, 16, 12, 16, 12);
                mCollapseButton.setVisibility(View.GONE);
            }
        } else if (StringUtils.isBlank(mLocation.getText())) {
            // item must already be set here, or this call fails. A top-level item with a blank
            // parent id gets a bottom margin of 12 under the subtitle; an item with a parent gets
            // none.
            if (StringUtils.isBlank(item.getParentItemId())) {
                UIUtils.setMargins(mSubTitle, 16, 0, 16, 12);
            } else {
                UIUtils.setMargins(mSubTitle, 16, 0, 16, 0);
            }
        } else {
            UIUtils.setMargins(mLocation, 16, 4, 16, 12);
        }
    }

    /**
     * Only a completed sync refreshes the bookmark's state; other statuses are ignored.
     */
    public void onEventMainThread(JobStatusEvent jobStatusEvent) {
        if (jobStatusEvent.mApiSyncStatus == ApiSyncStatus.SYNC_COMPLETE) {
            mAgendaButton.refreshButtonState();
        }
    }

    /**
     * Also stores item, so calling this can take the place of setItem.
     */
    public void setBookMarkButtonData(Item item, @DrawableRes int addDrawable,
            @DrawableRes int addedDrawable) {
        this.item = item;
        mAgendaButton.setData(item, null);
        mAgendaButton.setDrawables(addDrawable, addedDrawable);
    }

    public void setWebViewUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check prevents a second registration on the first attach, since setup has already
        // registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * PRIVATE
     */

    private void setup() {
        // The layout is added as a child, and ButterKnife binds the fields against this inflated
        // view, so it has to exist before the injection below.
        View view = inflate(mContext, R.layout.collapsable_agenda_card, null);
        addView(view);

        mUpToDownAnim.setDuration(300);
        mUpToDownAnim.setFillAfter(true);

        mDownToUpAnim.setDuration(300);
        mDownToUpAnim.setFillAfter(true);
        // Binding has to come before any use of the annotated fields that follow.
        ButterKnife.inject(this, view);

        mParentLabel.setText(R.string.belongs_to_label);

        mWebView.loadCardBackgroundColor();
        int intColor = getResources().getColor(R.color.darker_gray_text_color);
        // Masking removes the alpha byte to give a six-digit hex colour for the web view, so
        // 0xFF333333 becomes #333333.
        String strColor = String.format("#%06X", 0xFFFFFF & intColor);
        mWebView.setTextColor(strColor);

        // Collapsing shrinks the web view to COLLAPSED_SIZE; expanding restores wrap-content
        // height and records a see-more metric.
        mCollapseButton.setOnCollapseListener(new CollapseButton.OnCollapseListener() {
            @Override
            public void onCollapse() {
                collapseWebView();
            }

            @Override
            public void onExpand() {
                expandWebView();
                trackSeeMoreMetrics();
            }
        });

        mAgendaButton.setMetricButtonClickListener(new BookmarkButton.MetricButtonClickListener() {
            @Override
            public void onButtonClicked(String itemId) {
                trackBookmarkAction(itemId);
            }
        });

        // Both stay hidden until setWebViewData receives a non-blank description.
        mCollapseButton.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);

        // Registered in every constructor and unregistered on detach; a view detached and then
        // reattached registers again on attach.
        EventBus.getDefault().register(this);

    }

    private void expandWebView() {
        ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
        // WRAP_CONTENT lets the web view grow to fit all of its content; invalidate asks for a
        // redraw.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWebView.setLayoutParams(layoutParams);
        mWebView.invalidate();
    }

    private void collapseWebView() {
        ViewGroup.LayoutParams layoutParams = mWebView.getLayoutParams();
        layoutParams.height = COLLAPSED_SIZE;
        mWebView.setLayoutParams(layoutParams);
        mWebView.invalidate();
    }

    private void trackSeeMoreMetrics() {
        // If no item has been set, an empty ItemId is sent instead of failing.
        MetricBuilder.create().setMetricType("action").setIdentifier("sessionDetailButton")
                .addMetadata("Type", "descriptionCardSeeMoreButton")
                .addMetadata("ItemId", item != null ? item.getId() : "")
                .track();
    }

    /**
     * Puts the same id in both ItemId and AssociatedViewItemId, and sends no Index because this
     * card has no rows.
     */
    private void trackBookmarkAction(@NonNull String itemId) {
        MetricBuilder.create().setMetricType("action").setIdentifier("bookmarkButton")
                .addMetadata("View", "item")
                .addMetadata("ItemId", itemId)
                .addMetadata("AssociatedViewItemId", itemId)
                .track();
    }
}
