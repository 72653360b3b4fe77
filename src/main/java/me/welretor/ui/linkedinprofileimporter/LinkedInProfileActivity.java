/*
 * Shows the signed-in user's profile summary and offers two ways to build a profile, an import
 * flow or manual entry. Each way opens CreateProfileActivity for a result, which this screen
 * passes back to its caller before closing. The profile fields, photo picking, photo-upload
 * broadcasts and sign-in account lookup are handed to a ProfileDetailsUtils built in onCreate, and
 * the lifecycle methods drive it from there. The metric session is told when the app comes back to
 * the foreground or goes to the background, and the screen view and each button press are tracked.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.image.Utils;
import me.welretor.model.User;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class LinkedInProfileActivity extends Activity {
    @InjectView(R.id.hero_shot_first_name)
    TextView mFirstName;

    @InjectView(R.id.hero_shot_last_name)
    TextView mLastName;

    @InjectView(R.id.hero_shot_title)
    TextView mTitle;

    @InjectView(R.id.hero_shot_company)
    TextView mCompany;

    @InjectView(R.id.profile_pic_view)
    CircularPersonView mProfilePhotoImageView;

    private ProfileDetailsUtils mProfileDetailsUtils;

    @InjectView(R.id.linkedin_button)
    Button linkedInbutton;

    @InjectView(R.id.manual_create_textview)
    TextView manualCreate;

    private Context mContext;

    private User mUser;

    private MetricSessionHandler mMetricSessionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        setContentView(R.layout.linkedin_layout);

        mUser = StateManager.getUser(this);
        if (mUser != null && !StringUtils.isBlank(mUser.getUserId())) {
            mContext = this;
            // Passing a null fragment and calling initialize rather than initializeForFragment
            // ties the photo picker to this activity. The true flag marks the flow as coming from
            // login, so photo and field metrics carry InitialLogin metadata.
            mProfileDetailsUtils = new ProfileDetailsUtils(mUser, this, null, true);
            mProfileDetailsUtils.initialize();

            // Injection has to come after setContentView and before the listeners and setters
            // below, because they use the injected views.
            ButterKnife.inject(this);

            linkedInbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CreateProfileActivity.createProfileActivityLinkedInIntent(mContext, true);
                    // Both buttons use request code 4, and onActivityResult ignores the code, so a
                    // result from either flow closes this screen.
                    startActivityForResult(intent, 4);
                    trackImportAction("linkedIn");
                }
            });

            manualCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = CreateProfileActivity.createProfileActivityIntent(mContext, true);
                    startActivityForResult(intent, 4);
                    trackImportAction("manual");
                }
            });

            // No menu is given to the helper here, so setupUI adds no text watchers and its
            // done-item update has no effect.
            mProfileDetailsUtils.setFirstName(mFirstName);
            mProfileDetailsUtils.setLastName(mLastName);
            mProfileDetailsUtils.setTitle(mTitle);
            mProfileDetailsUtils.setCompany(mCompany);
            mProfileDetailsUtils.setProfilePhotoImageView(mProfilePhotoImageView);
            mProfileDetailsUtils.setupUI();

            trackView();
        } else {
            //If the user is invalid, then logout
            Utils.logout(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the child screen's result code on to whoever started this activity, then closes,
        // whatever the request code was.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so upload broadcasts update the
        // photo view only while the screen is in front.
        mProfileDetailsUtils.registerPhotoReceiver();
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    public void onPause() {
        super.onPause();
        mProfileDetailsUtils.unRegisterPhotoReceiver();
    }

    @Override
    public void onBackPressed() {
        // A back press tells the caller the flow was cancelled rather than leaving the default
        // result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Background tracking fires only when the whole application, not just this activity, has
        // left the foreground.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 123 and 124 go to the photo picker and 125 to the sign-in account helper. Both
            // objects are created during onCreate, and these cases depend on that.
            case 123:
            case 124: {
                mProfileDetailsUtils.getPhotoPicker().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            case 125: {
                mProfileDetailsUtils.getSigninAccountHelper().onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
            //super call needed for fragments
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void trackView() {
        MetricBuilder.create().setIdentifier("eventProfileChoice").setMetricType("view").track();
    }

    private void trackImportAction(String action) {
        // The Type metadata is "linkedIn" or "manual", and the View value matches the identifier
        // sent by trackView, which links the action to that screen view.
        MetricBuilder.create().setMetricType("action").setIdentifier("createProfileButton").addMetadata("Type", action)
                .addMetadata("View", "eventProfileChoice").track();
    }
}
