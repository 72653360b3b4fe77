/*
 * A row view that binds one Collateral. The name falls back to the file when it is blank, and the
 * preview image is loaded with Picasso or hidden when there is no URL. The email button queues an
 * EmailCollateralJob through the injected ApiJobManager and confirms with a toast. It also sends
 * an action metric carrying the item id, the collateral id and the view constant given to setData.
 */
package me.welretor.ui.exhibitor.collateral;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.spec.Collateral;
import me.welretor.job.ApiJobManager;
import me.welretor.job.EmailCollateralJob;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One collateral file of an exhibitor: its preview, its name and a button that has it emailed to
 * the person.
 */
public class CollateralItemRow extends LinearLayout {

    /**
     * Filled in by the application's injector during init.
     */
    @Inject
    ApiJobManager mApiJobManager;

    private ImageView mPreviewView;
    private TextView mNameView;
    private Button mEmailButton;

    private Collateral mCollateral;
    private String mItemId;
    private String mExhibitorUID;
    private String mTrackerConst;

    public CollateralItemRow(Context context) {
        super(context);
        init(context);
    }

    public CollateralItemRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Injection runs first so that mApiJobManager is set before the email listener can ever
        // fire.
        WelreTorApplication.getInstance().inject(this);
        inflate(context, R.layout.collateral_item_row, this);
        mPreviewView = (ImageView) findViewById(R.id.collateral_row_preview);
        mNameView = (TextView) findViewById(R.id.collateral_row_name);
        mEmailButton = (Button) findViewById(R.id.collateral_row_email_button);
        mEmailButton.setTextColor(UIUtils.getPrimaryColor(context));
        mEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                emailCollateral();
            }
        });
    }

    /**
     * setData keeps the ids for later use by the email job and the metric. Until setData is
     * called, the email button does nothing.
     */
    public void setData(Collateral collateral, String itemId, String exhibitorUID, String trackerConst) {
        mCollateral = collateral;
        mItemId = itemId;
        mExhibitorUID = exhibitorUID;
        mTrackerConst = trackerConst;

        // isNotBlank treats null, empty and whitespace-only strings alike, so a name made only of
        // spaces shows the file value instead.
        mNameView.setText(StringUtils.isNotBlank(collateral.getName()) ? collateral.getName() : collateral.getFile());
        if (StringUtils.isNotBlank(collateral.getPreviewImageUrl())) {
            mPreviewView.setVisibility(VISIBLE);
            // fit() sizes the image to the view's bounds, and centerInside() scales it down so the
            // whole image stays visible.
            Picasso.with(getContext()).load(collateral.getPreviewImageUrl()).fit().centerInside().into(mPreviewView);
        } else {
            mPreviewView.setVisibility(GONE);
        }
    }

    private void emailCollateral() {
        // A tap that comes before setData is ignored.
        if (mCollateral == null) {
            return;
        }
        // The job is queued in the background, so the toast confirms the queuing rather than a
        // completed send.
        mApiJobManager.addJobInBackground(new EmailCollateralJob(mExhibitorUID, mCollateral.getCollateralID()));
        Toast.makeText(getContext(), R.string.collateral_will_be_emailed, Toast.LENGTH_SHORT).show();
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("exhibitorProfileButton")
                .addMetadata("ItemId", mItemId)
                .addMetadata("CollateralId", mCollateral.getCollateralID())
                .addMetadata("Type", "emailCollateral")
                .addMetadata("View", mTrackerConst)
                .track();
    }
}
