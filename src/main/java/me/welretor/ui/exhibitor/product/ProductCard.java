/*
 * Card for one product: setup stores the product, item id and view label and shows the name and
 * first image. A tap then opens the product pager and records an action metric, and
 * trackImpression records an impression with the same metadata. getImageUrls is shared with
 * ProductDetailsCard and turns the stored image field into a list.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.spec.Product;
import me.welretor.ui.cards.BaseCardView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A product's first image and name; a tap opens the exhibitor's products at this one.
 */
public class ProductCard extends BaseCardView {

    private Context mContext;
    private ImageView mImageView;
    private TextView mNameView;

    private Product mProduct;
    private String mItemId;
    /**
     * Sent as the "View" metadata on both the action and impression metrics, telling apart the
     * screens that show the card.
     */
    private String mTrackerConst;

    public ProductCard(Context context) {
        super(context);
        init(context);
    }

    public ProductCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProductCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.card_product, this);
        mImageView = (ImageView) findViewById(R.id.product_card_image);
        mNameView = (TextView) findViewById(R.id.product_card_name);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setup has run do nothing, because no product is set yet.
                if (mProduct != null) {
                    mContext.startActivity(ProductDetailsViewPagerFragmentActivity.createIntent(mContext, mItemId, mProduct.getProductID(), mProduct.getExhibitorID()));
                    MetricBuilder.create()
                            .setMetricType("action")
                            .setIdentifier("exhibitorProduct")
                            .addMetadata("ItemId", mItemId)
                            .addMetadata("View", mTrackerConst)
                            .addMetadata("Product", new TrackerHelper.TrackedProduct(mProduct))
                            .track();
                }
            }
        });
    }

    /**
     * Must run before the card is tapped or trackImpression is called, since both read the fields
     * set here.
     */
    public void setup(Product product, String itemId, String trackerConst) {
        mProduct = product;
        mItemId = itemId;
        mTrackerConst = trackerConst;
        mNameView.setText(product.getName());
        List<String> images = getImageUrls(product);
        // Only the first URL is shown. The placeholder covers the time while Picasso loads, and
        // the same drawable is used when there is no image.
        if (!images.isEmpty()) {
            Picasso.with(mContext).load(images.get(0)).fit().centerCrop().placeholder(R.drawable.ic_default_prod_image).into(mImageView);
        } else {
            mImageView.setImageResource(R.drawable.ic_default_prod_image);
        }
    }

    /**
     * Callers call this once the card is set up; ProductListCard calls it straight after setup.
     */
    public void trackImpression() {
        if (mProduct != null) {
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("exhibitorProduct")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("View", mTrackerConst)
                    .addMetadata("Product", new TrackerHelper.TrackedProduct(mProduct))
                    .track();
        }
    }

    /**
     * The product's image URLs, stored as a JSON array of strings.
     */
    static List<String> getImageUrls(Product product) {
        // Blank text gives an empty list. Text starting with "[" is read by Gson as a string
        // array, so ["a.png","b.png"] gives two URLs. Any other text is taken as one URL. Each
        // result is a new ArrayList, so callers may change it.
        String images = product.getImages();
        if (StringUtils.isBlank(images)) {
            return new ArrayList<>();
        }
        if (images.trim().startsWith("[")) {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(images, String[].class)));
        }
        return new ArrayList<>(Arrays.asList(images));
    }
}
