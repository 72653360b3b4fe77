/*
 * Profile card that previews up to MAX_PRODUCTS products side by side and can open the full grid.
 * setup clears earlier content, then picks one of three states: hidden with no exhibitor UID,
 * empty text with no products, or product cards with a View all button when more products exist.
 * The button's click reads the item id and UID that setup stored, so setup must run first.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.spec.Product;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The first products of an exhibitor on its profile, side by side, with a button to the full grid.
 * An exhibitor without a portal has no products and the card is hidden; one with a portal and no
 * products shows the empty text.
 */
public class ProductListCard extends BaseCardView {

    /**
     * Number of equal-width slots in the row; it also sets the count above which the View all
     * button appears.
     */
    private static final int MAX_PRODUCTS = 2;

    private Context mContext;
    private LinearLayout mProductsLayout;
    private TextView mEmptyView;
    private Button mViewAllButton;

    private String mItemId;
    private String mExhibitorUID;

    public ProductListCard(Context context) {
        super(context);
        init(context);
    }

    public ProductListCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProductListCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.card_product_list, this);
        mProductsLayout = (LinearLayout) findViewById(R.id.product_list_card_products);
        mEmptyView = (TextView) findViewById(R.id.product_list_card_empty);
        mViewAllButton = (Button) findViewById(R.id.product_list_card_view_all_button);
        mViewAllButton.setTextColor(UIUtils.getPrimaryColor(mContext));
        mViewAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(ProductGridFragmentActivity.createIntent(mContext, mItemId, mExhibitorUID));
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("exhibitorProfileButton")
                        .addMetadata("ItemId", mItemId)
                        .addMetadata("Type", "productCardViewAll")
                        .track();
            }
        });
    }

    public void setup(List<Product> products, String itemId, String exhibitorUID, String trackerConst) {
        mItemId = itemId;
        mExhibitorUID = exhibitorUID;
        // Clearing happens before the early returns, so a reused card never keeps cards from an
        // earlier exhibitor.
        mProductsLayout.removeAllViews();

        if (StringUtils.isBlank(exhibitorUID)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        if (products == null || products.isEmpty()) {
            mEmptyView.setVisibility(VISIBLE);
            mProductsLayout.setVisibility(GONE);
            mViewAllButton.setVisibility(GONE);
            return;
        }
        mEmptyView.setVisibility(GONE);
        mProductsLayout.setVisibility(VISIBLE);
        // getDimension returns pixels, cast down to an int for the layout height.
        int cardHeight = (int) getResources().getDimension(R.dimen.product_card_grid_height);
        // Always MAX_PRODUCTS slots, each with weight 1 and width 0. With one product the row
        // holds the card and a blank View, so the card takes half the width.
        for (int i = 0; i < MAX_PRODUCTS; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, cardHeight, 1f);
            if (i < products.size()) {
                ProductCard card = new ProductCard(mContext);
                card.setup(products.get(i), itemId, trackerConst);
                card.trackImpression();
                mProductsLayout.addView(card, params);
            } else {
                // keeps a lone product at half the width
                mProductsLayout.addView(new View(mContext), params);
            }
        }
        // Three products show two cards and the button; exactly two show both cards and no button.
        mViewAllButton.setVisibility(products.size() > MAX_PRODUCTS ? VISIBLE : GONE);
    }
}
