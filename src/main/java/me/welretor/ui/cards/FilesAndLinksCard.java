/*
 * Shows a session's files and links as a list card whose rows open each file's URL in any app that
 * can view it. The constructor reads the per-card item limit from the ListCardView styleable.
 * setup compares the list size with that limit to decide on a subtitle and footer, then hands the
 * data to setData. Row taps and the view-all tap each send an action metric before launching.
 * View-all opens a full list screen for the stored item and session ids.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.image.Utils;
import me.welretor.model.ItemFile;
import me.welretor.ui.itemlists.SessionFileLinksListFragmentActivity;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class FilesAndLinksCard extends ListCardView<ItemFile> {

    private String mItemFileItemId;
    private String mSessionId;
    private int mCardMaxItem;

    public FilesAndLinksCard(Context context) {
        this(context, null);
    }

    public FilesAndLinksCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilesAndLinksCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ListCardView);
        // The limit defaults to 0 when the attribute is absent, in which case any non-empty list
        // gets a footer in setup.
        mCardMaxItem = attr.getInt(R.styleable.ListCardView_max_items_allowed_per_card, 0);
        attr.recycle();
    }

    public void setup(List<ItemFile> data, String itemFileItemId, String viewTrackerConstant, String sessionId) {
        boolean addFooter = false;
        mItemFileItemId = itemFileItemId;
        mSessionId = sessionId;
        // Example: with a limit of 3 and five files, 5 > 3, so the subtitle becomes the plural
        // string for 5 and a footer is requested. A null list skips this and is passed to setData
        // as is.
        if (data != null && data.size() > mCardMaxItem) {
            mSubtitleMessage = getResources().getQuantityString(R.plurals.files, data.size(), data.size());
            addFooter = true;
        }
        setData(data, viewTrackerConstant, addFooter);
    }

    @Override
    public View createRowView(final ItemFile itemFile, final int pos) {
        View rowView = inflate(mContext, R.layout.list_card_simple_item, null);
        TextView fileNameTextView = (TextView) ButterKnife.findById(rowView, R.id.list_card_simple_item_text);

        // A null, empty or whitespace-only name falls back to the file's URL as the row label.
        String displayName = StringUtils.isBlank(itemFile.getName()) ? itemFile.getUrl() : itemFile.getName();
        fileNameTextView.setMaxLines(2);
        fileNameTextView.setText(displayName);

        // Row text always takes the primary color, shown on at most two lines.
        fileNameTextView.setTextColor(UIUtils.getPrimaryColor(mContext));

        setupRowOnClickListener(rowView, itemFile, pos);
        return rowView;
    }

    @Override
    public void trackCardImpression() {

    }

    @Override
    public OnClickListener createViewAllOnClickListener(List<ItemFile> data) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackViewAll();
                mContext.startActivity(SessionFileLinksListFragmentActivity.createIntent(mContext, mItemFileItemId, mSessionId));
            }
        };
    }

    private void trackViewAll() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("sessionDetailButton")
                .addMetadata("Type", "linkAndFileCardViewAll")
                .addMetadata("ItemId", mItemFileItemId)
                .track();
    }

    private void setupRowOnClickListener(View view, final ItemFile itemFile, final int pos) {
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = itemFile.getUrl();
                // With a null or empty URL, the ACTION_VIEW intent carries no data.
                if (!StringUtils.isEmpty(url)) {
                    intent.setData(Uri.parse(url));
                }
                // The click is tracked before the handler check, so it is recorded even when the
                // long toast is shown instead of a launch.
                trackFileClickedMetrics(mItemFileItemId, itemFile, pos);

                if (Utils.canIntentBeHandled(getContext(), intent)) {
                    getContext().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.action_cannot_be_handled, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Called with mItemFileItemId, which fills both ItemId and AssociatedViewItemId.
     */
    private void trackFileClickedMetrics(String sessionId, ItemFile itemFile, int pos) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("attachmentButton")
                .addMetadata("FileId", itemFile.getId())
                .addMetadata("Type", "file")
                .addMetadata("View", "item")
                .addMetadata("Index", pos)
                .addMetadata("ItemId", sessionId)
                .addMetadata("AssociatedViewItemId", sessionId)
                .track();
    }
}
