/*
 * Renders one product in full: its name, an optional HTML description and a pager of its images.
 * setup reuses ProductCard.getImageUrls and builds a SwipeableImageGalleryPagerAdapter outside
 * gallery mode, so a tap opens the full screen gallery. ProductImageGalleryTracker holds only the
 * item and product identifiers and name, so it can travel with that gallery's intent and record
 * image views and closes there too.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.spec.Product;
import me.welretor.ui.cards.BaseCardView;
import me.welretor.ui.image.swipeable.ImageGalleryTracker;
import me.welretor.ui.image.swipeable.SwipeableImageGalleryPagerAdapter;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * A product in full: its images to swipe through (a tap opens them full screen), its name and its
 * description.
 */
public class ProductDetailsCard extends BaseCardView {

    private ViewPager mImagePager;
    private TextView mNameView;
    private TextView mDescriptionView;

    public ProductDetailsCard(Context context) {
        super(context);
        init(context);
    }

    public ProductDetailsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProductDetailsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.card_product_details, this);
        mImagePager = (ViewPager) findViewById(R.id.product_details_image_pager);
        mNameView = (TextView) findViewById(R.id.product_details_name);
        mDescriptionView = (TextView) findViewById(R.id.product_details_description);
    }

    public void setup(Product product, String itemId, FragmentManager fragmentManager) {
        mNameView.setText(product.getName());
        // The description is read as HTML, so its tags become formatting instead of literal text.
        if (StringUtils.isNotBlank(product.getDescription())) {
            mDescriptionView.setVisibility(VISIBLE);
            mDescriptionView.setText(Html.fromHtml(product.getDescription()));
        } else {
            mDescriptionView.setVisibility(GONE);
        }

        List<String> images = ProductCard.getImageUrls(product);
        if (images.isEmpty()) {
            // With no URLs the pager is hidden rather than shown empty.
            mImagePager.setVisibility(GONE);
        } else {
            mImagePager.setVisibility(VISIBLE);
            // Passing false keeps the pager outside gallery mode, so a tap on an image opens the
            // full screen gallery at that image, taking this tracker along.
            SwipeableImageGalleryPagerAdapter adapter = new SwipeableImageGalleryPagerAdapter(fragmentManager, images, false,
                    new ProductImageGalleryTracker(itemId, product.getProductID(), product.getName()));
            mImagePager.setAdapter(adapter);
            // The adapter is also the page listener, which is how each swipe reaches the tracker.
            mImagePager.addOnPageChangeListener(adapter);
        }
    }

    /**
     * Tracks the product images seen on the card and in the full screen gallery.
     */
    private static class ProductImageGalleryTracker implements ImageGalleryTracker {
        private final String mItemId;
        private final String mProductId;
        private final String mProductName;

        /**
         * Only strings are kept, which keeps the tracker serializable as ImageGalleryTracker
         * requires.
         */
        ProductImageGalleryTracker(String itemId, String productId, String productName) {
            mItemId = itemId;
            mProductId = productId;
            mProductName = productName;
        }

        @Override
        public void trackImageViewFromPager(int imageIndex, boolean isGalleryMode) {
            MetricBuilder.create()
                    .setMetricType("impression")
                    .setIdentifier("exhibitorProductImage")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("Product", new TrackerHelper.TrackedProduct(mProductName, mProductId))
                    .addMetadata("Index", imageIndex)
                    .addMetadata("View", isGalleryMode ? "gallery" : "exhibitorProductDetail")
                    .track();
        }

        @Override
        public void trackCloseAction() {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("exhibitorProductImage")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("Product", new TrackerHelper.TrackedProduct(mProductName, mProductId))
                    .addMetadata("Type", "close")
                    .track();
        }
    }
}
