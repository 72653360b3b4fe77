/*
 * Builds a card of tappable link rows under an optional title, each row either an icon-and-name
 * link or a person avatar that fires its own Intent when clicked. Each add call inflates a row,
 * styles its name in setupNameView, then passes it to addViewToCard. addViewToCard puts a divider
 * and the row in the main container or, past the cutoff, in an overflow container that the
 * collapse button shows and hides. The styling and collapsing flags are read when a row is added,
 * so their setters must run before the rows they should affect.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.ui.CollapseButton;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class CollapsableLinksCardView extends BaseCardView {

    /**
     * Context from the constructor, used to inflate rows, read strings and start the row intents.
     */
    private Context mContext;
    private TextView mTitle;
    private CollapseButton mCollapseButton;
    private LinearLayout mLinksContainer;
    private LinearLayout mCollapsableLinksContainer;
    private boolean mColorLinkText = true;
    private boolean mBoldLinkText = false;
    private boolean mCollapsable = true;
    /**
     * Rows kept in the main container before later rows go to the overflow container; it is
     * compared against child counts that include one divider per row.
     */
    private int mCollapseCutoff = 3;

    public CollapsableLinksCardView(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public CollapsableLinksCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    /**
     * A null, empty or whitespace-only title hides the title view instead of showing blank text.
     */
    public void setTitle(String title) {
        if(StringUtils.isNotBlank(title)) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        } else {
            mTitle.setVisibility(View.GONE);
        }
    }

    public void setColorLinkText(boolean shouldColor) {
        mColorLinkText = shouldColor;
    }

    public void setBoldLinkText(boolean shouldBold) {
        mBoldLinkText = shouldBold;
    }

    /**
     * Only affects rows added afterwards; rows already placed stay in their containers.
     */
    public void setCollapsable(boolean collapsable) {
        mCollapsable = collapsable;
    }

    public void setCollapseCutoff(int cutoff) {
        mCollapseCutoff = cutoff;
    }

    public void addConnectionItem(String name, final Intent action, Drawable icon) {
        addConnectionView(name, action, icon);
    }

    public void addConnectionItem(int nameResId, final Intent action, Drawable icon) {
        addConnectionView(mContext.getResources().getString(nameResId), action, icon);
    }

    public void addPersonView(String name, final Intent action, String imageUrl) {
        View view = inflate(mContext, R.layout.links_card_person_item, null);
        setupNameView(view, name);
        CircularPersonView personView = (CircularPersonView) view.findViewById(R.id.links_card_item_person_view);
        personView.setGenericData(imageUrl, name);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(action);
            }
        });
        addViewToCard(view);
    }

    private void setup() {
        // The layout must be attached before the findViewById calls below, which would otherwise
        // return null.
        addView(inflate(mContext, R.layout.links_card, null));
        setPadding(0,0,0,0);

        mTitle = (TextView) findViewById(R.id.links_card_title);
        mLinksContainer = (LinearLayout) findViewById(R.id.links_card_list_container);
        mCollapsableLinksContainer = (LinearLayout) findViewById(R.id.links_card_collapsable_list_container);

        mCollapseButton = (CollapseButton) findViewById(R.id.links_card_collapse_button);
        // The button only toggles the overflow container; rows in the main container stay visible.
        mCollapseButton.setOnCollapseListener(new CollapseButton.OnCollapseListener() {
            @Override
            public void onCollapse() {
                mCollapsableLinksContainer.setVisibility(View.GONE);
            }

            @Override
            public void onExpand() {
                mCollapsableLinksContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addConnectionView(String name, final Intent action, Drawable icon) {
        View view = inflate(mContext, R.layout.links_card_item, null);
        setupNameView(view, name);
        ImageView imageView = (ImageView) view.findViewById(R.id.links_card_item_image);
        if(icon == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(icon);
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent starts only when something can handle it; otherwise a short toast is
                // shown and nothing launches.
                if (Utils.canIntentBeHandled(mContext, action)){
                    String fileId = action.getStringExtra("item_file_id");
                    String itemId = action.getStringExtra("item_file_item_id");

                    // Both file extras must be present for the click to be tracked; intents
                    // without them still launch.
                    if (fileId != null && itemId != null){
                        trackFileClickMetric(fileId, itemId);
                    }

                    mContext.startActivity(action);
                }
                else {
                    Toast.makeText(mContext, mContext.getString(R.string.action_cannot_be_handled), Toast.LENGTH_SHORT).show();
                }
            }
        });
        addViewToCard(view);
    }

    private void addViewToCard(View view) {
        // Each row adds two children, a divider then the row, so the cutoff is doubled. With the
        // default cutoff of 3, the first three rows bring the main container to 6 children. The
        // fourth sees 6 >= 6, reveals the collapse button and goes to the overflow container, as
        // does every later row.
        if(mCollapsable && mLinksContainer.getChildCount() >= mCollapseCutoff*2) {
            mCollapseButton.setVisibility(View.VISIBLE);
            LayoutInflater.from(mContext).inflate(R.layout.card_divider,
                    mCollapsableLinksContainer);
            mCollapsableLinksContainer.addView(view);
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.card_divider, mLinksContainer);
            mLinksContainer.addView(view);
        }
    }

    private void setupNameView(View view, String name) {
        TextView nameView = (TextView) view.findViewById(R.id.links_card_item_text);
        int primaryColor = UIUtils.getPrimaryColor(mContext);
        nameView.setText(name);
        // The color and bold flags are read here when the row is built, so changing them later
        // does not restyle existing rows.
        if (mColorLinkText) {
            nameView.setTextColor(primaryColor);
        }
        if (mBoldLinkText) {
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
    private void trackFileClickMetric(String fileId, String itemId) {
        // Both ids go through Integer.parseInt, so they must be decimal integer strings; anything
        // else throws NumberFormatException inside the click handler.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("attachmentButton")
                .addMetadata("ItemId", Integer.parseInt(itemId))
                .addMetadata("FileId", Integer.parseInt(fileId))
                .addMetadata("Type", "file")
                .track();
    }
}
