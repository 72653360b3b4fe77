/*
 * Holds the state and behaviour shared by profile screens: four text views (first name, last name,
 * title, company), a photo view, a PhotoPicker and a SigninAccountHelper, all acting on one User.
 * A host sets the views and, optionally, a menu, then calls initialize or initializeForFragment to
 * create the picker, then setupUI. setupUI wires metric watchers and the photo click, prefills the
 * user from device sign-in accounts and updates the done menu item. Cropped or downloaded photos
 * go through uploadImage, and registerPhotoReceiver and unRegisterPhotoReceiver bracket a local
 * broadcast listener that saves an uploaded photo's URL on the user.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.SigninAccount;
import me.welretor.SigninAccountHelper;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ImageUploadService;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.DownloadImageTask;
import me.welretor.image.IImageDownloadedCallback;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * class to manage common method calls of the profile screens
 */
public class ProfileDetailsUtils {
    /**
     * These substrings are searched for in the lowercased cloud-config list of fields required for
     * registration.
     */
    private static final String TITLE_FIELD_SETTING = "title";
    private static final String COMPANY_FIELD_SETTING = "company";
    /**
     * initialize builds the picker from mActivity and initializeForFragment from mFragment.
     * mActivity is also the context for broadcasts, toasts, config reads and state updates.
     */
    private Activity mActivity;
    private Fragment mFragment;

    private TextView mFirstName;
    private TextView mLastName;
    private TextView mTitle;
    private TextView mCompany;

    /**
     * Stays null until one of the initialize methods runs, so getPhotoPicker returns null before
     * then.
     */
    private PhotoPicker mPhotoPicker;

    private CircularPersonView mProfilePhotoImageView;

    private BroadcastReceiver mPhotoUploadedReceiver;

    private SigninAccountHelper mSigninAccountHelper;

    private User mUser;

    /**
     * Optional. When it is null, setupUI adds no text watchers and setUpMenu does nothing.
     */
    private Menu mMenu;
    /**
     * When true, the photo-button and field-fill metrics get InitialLogin metadata.
     */
    private boolean mFromLogin;

    public SigninAccountHelper getSigninAccountHelper() {
        return mSigninAccountHelper;
    }

    /**
     * Only stores its arguments. The views and picker must be supplied later through the setters
     * and initialize.
     */
    public ProfileDetailsUtils(User user, Activity activity, Fragment fragment, boolean fromLogin) {
        mUser = user;
        mFragment = fragment;
        mActivity = activity;
        mFromLogin = fromLogin;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setMenu(Menu menu) {
        this.mMenu = menu;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(@NonNull User user) {
        this.mUser = user;
    }

    public PhotoPicker getPhotoPicker() {
        return mPhotoPicker;
    }

    public void setPhotoPicker(@NonNull PhotoPicker photoPicker) {
        this.mPhotoPicker = photoPicker;
    }

    public TextView getFirstName() {
        return mFirstName;
    }

    public void setFirstName(@NonNull TextView firstName) {
        this.mFirstName = firstName;
    }

    public TextView getLastName() {
        return mLastName;
    }

    public void setLastName(@NonNull TextView lastName) {
        this.mLastName = lastName;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setTitle(@NonNull TextView title) {
        this.mTitle = title;
    }

    public TextView getCompany() {
        return mCompany;
    }

    public void setCompany(@NonNull TextView company) {
        this.mCompany = company;
    }

    public CircularPersonView getProfilePhotoImageView() {
        return mProfilePhotoImageView;
    }

    public void setProfilePhotoImageView(@NonNull CircularPersonView profilePhotoImageView) {
        this.mProfilePhotoImageView = profilePhotoImageView;
    }

    /**
     * initialize photoPicker class
     * The cropped photo is uploaded as the profile photo
     */
    public void initialize() {
        // Must run before the setupUI photo click or handleOnActivityResult, since both call
        // mPhotoPicker.
        mPhotoPicker = new PhotoPicker(mActivity, new PhotoPicker.CroppedPhotoHandler() {
            @Override
            public void handleCroppedPhoto(Uri imageUri) {
                uploadImage(imageUri);
            }
        });
    }

    /**
     * initialize photoPicker class for  Fragment
     */
    public void initializeForFragment() {
        mPhotoPicker = new PhotoPicker(mFragment, new PhotoPicker.CroppedPhotoHandler() {
            @Override
            public void handleCroppedPhoto(Uri imageUri) {
                uploadImage(imageUri);
            }
        });
    }

    /**
     * The views, and the menu if one is used, must be set before this call. The photo view is
     * always dereferenced, and with a menu all four text views are too.
     */
    public void setupUI() {
        String firstNameText = null;
        String lastNameText = null;
        String titleText = null;
        String companyText = null;

        //if data is already filled up, keep it
        //it is restored after fetching the accounts
        if (mFirstName != null)
            firstNameText = mFirstName.getText().toString();

        if (mLastName != null)
            lastNameText = mLastName.getText().toString();

        if (mTitle != null)
            titleText = mTitle.getText().toString();

        if (mCompany != null)
            companyText = mCompany.getText().toString();

        // Watchers are added only when a menu exists, because afterTextChanged calls
        // mMenu.findItem without a null check.
        if (mMenu != null) {
            mFirstName.addTextChangedListener(new ProfileTextWatcher("enterFirstNameTextField"));

            mLastName.addTextChangedListener(new ProfileTextWatcher("enterLastNameTextField"));

            mTitle.addTextChangedListener(new ProfileTextWatcher("enterTitleTextField"));

            mCompany.addTextChangedListener(new ProfileTextWatcher("enterCompanyTextField"));
        }


        // The click is wired only if the view is clickable. initUI later switches off the view's
        // own click handling after a prefill.
        if (mProfilePhotoImageView.isClickable()) {
            mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action").setIdentifier("changeProfilePhotoButton")
                            .addMetadata("View", "profileFiller");
                    addInitialLoginMetric(metricBuilder);
                    metricBuilder.track();
                    // The picker receives the metric name to send on cancel, plus a builder
                    // already tagged with the view name.
                    mPhotoPicker.showSelectPhotoDialog("cancelProfilePhotoAction", MetricBuilder.create().addMetadata("View", "profileFiller"));
                }
            });
        }

        // Runs between capturing the current field text and writing it back.
        fetchAccounts();

        if (firstNameText != null)
            mFirstName.setText(firstNameText);

        if (lastNameText != null)
            mLastName.setText(lastNameText);

        if (titleText != null)
            mTitle.setText(titleText);

        if (companyText != null)
            mCompany.setText(companyText);

        // The done item's state here depends only on the first and last names.
        setUpMenu(areRequiredFieldsFilled());
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    public void registerPhotoReceiver() {
        // Each call replaces the stored receiver, so every registration should be paired with one
        // unRegisterPhotoReceiver.
        mPhotoUploadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("photoUploadResult")) {
                    Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
                    if (profilePhoto != null) {
                        mUser.setImageUrl(profilePhoto.getUrl());
                        // The updated user is saved together with the current password token.
                        StateManager.updateUser(mActivity, mUser, StateManager.getPasswordToken(mActivity));
                    }
                }
                // Runs even when the broadcast has no photo extra or a null photo, so the view is
                // refreshed either way.
                mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
            }
        };
        IntentFilter filter = new IntentFilter("me.welretor.photo_uploaded");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mPhotoUploadedReceiver, filter);
    }

    public void unRegisterPhotoReceiver(){
        // If no receiver was ever registered, this does nothing.
        if (mPhotoUploadedReceiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mPhotoUploadedReceiver);
        }
    }

    /**
     * Unlike initUI, this writes all four values even when they are blank.
     */
    public void updateProfileDetails() {
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getLastName());
        mTitle.setText(mUser.getTitle());
        mCompany.setText(mUser.getCompany());
    }

    /**
     * returns whether Title field is a required field in create profile screen (as in the Cloud Configs)
     *
     * @return isRequired
     **/
    public boolean isTitleFieldRequired() {
        return isFieldRequired(TITLE_FIELD_SETTING);
    }

    /** returns whether company field is a required field in create  profile screen (as in the Cloud Configs)
     * @return isRequired
     **/
    public boolean isCompanyFieldRequired() {
        return isFieldRequired(COMPANY_FIELD_SETTING);
    }

    /**
     * @param fieldName
     * @return returns whether the given field is a required field in create profile screen (as in the cloud configs)
     */
    public boolean isFieldRequired(String fieldName) {
        // Example: a setting of "Title, Company" lowercases to "title, company", which contains
        // "title", so the result is true. Any setting text containing the substring counts.
        // Locale.US avoids locale-specific casing, such as the Turkish dotted and dotless i.
        String requiredFields = CloudConfigFileManager.getSetting(mActivity, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION);
        //lowercase need to be set in english
        requiredFields = requiredFields.toLowerCase(Locale.US);
        return requiredFields.contains(fieldName);
    }

    /**
     * checks whether the required fields are filled
     *
     * @return true if required fields are filled , else false
     */
    public boolean areRequiredFieldsFilled() {
        // Only the first and last names are checked. For example, "Ann" and "   " give false,
        // because the trimmed last name is empty.
        if ((mFirstName.getText().toString().trim().length() > 0) &&
                (mLastName.getText().toString().trim().length() > 0)) {
            return true;
        }
        return false;
    }

    /**
     * Visibility and enabled state always change together.
     */
    private void setUpMenu(boolean enableDoneOption) {
        if (mMenu != null) {
            MenuItem menuitem = mMenu.findItem(R.id.action_done);
            menuitem.setVisible(enableDoneOption);
            menuitem.setEnabled(enableDoneOption);
        }
    }

    private void uploadImage(Uri imageUri) {
        Uri uri = imageUri;
        // A content URI is turned into a file path. If that fails, or the URI was null to begin
        // with, a toast is shown and nothing is uploaded.
        if (uri != null && uri.getScheme() != null && ContentResolver.SCHEME_CONTENT
                .equalsIgnoreCase(uri.getScheme())) {
            uri = Utils.getRealPathFromURI(mActivity, uri);
        }
        if (uri == null) {
            Toast.makeText(mActivity, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        // The id is made into a string by concatenation, and the resolved URI is what gets
        // uploaded. The user's image URL is then set from the original URI so the photo view can
        // show it right away.
        ImageUploadService.uploadProfilePhotos(mActivity, mUser.getId() + "", uri);
        mUser.setImageUrl(imageUri.toString());
        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
    }

    private void fetchAccounts() {
        //create an instance of SigninAccountHelper
        mSigninAccountHelper = new SigninAccountHelper(mActivity, mActivity, new SigninAccountHelper.SigninAccountsListListener() {
            @Override
            public void onAccountsRetrieved(List<SigninAccount> userAccounts) {
                // A null or empty list leaves the user unchanged and skips initUI.
                if (userAccounts != null && !userAccounts.isEmpty()) {
                    //Get the details for the top match
                    SigninAccount matchingUser = userAccounts.get(0);

                    //get the details
                    String firstNameMatch = matchingUser.getFirstName();
                    String lastNameMatch = matchingUser.getLastName();
                    String titleMatch = matchingUser.getTitle();
                    String companyMatch = matchingUser.getCompany();
                    Uri imageUrlMatch = matchingUser.getProfilePictureUri();

                    // Each non-blank match moves focus on to the next field in the chain: last
                    // name (or title if there is no last-name view), then title, then company.
                    if (StringUtils.isNotBlank(firstNameMatch)) {
                        mUser.setFirstName(firstNameMatch);
                        if (mLastName != null)
                            mLastName.requestFocus();
                        else
                            mTitle.requestFocus();
                    }

                    if (mLastName != null && StringUtils.isNotBlank(lastNameMatch)) {
                        mUser.setLastName(lastNameMatch);
                        //next is title
                        mTitle.requestFocus();
                    }

                    if (StringUtils.isNotBlank(titleMatch)) {
                        mUser.setTitle(titleMatch);
                        //next is company
                        mCompany.requestFocus();
                    }

                    if (StringUtils.isNotBlank(companyMatch)) {
                        mUser.setCompany(companyMatch);
                    }

                    // The account photo is used only if the user has no image or has one that
                    // Utils flags as a no-face image.
                    if (imageUrlMatch != null &&
                            (StringUtils.isBlank(mUser.getImageUrl()) || Utils.isUrlNoFaceImage(mUser.getImageUrl()))) {
                        mUser.setImageUrl(imageUrlMatch.toString());
                    }

                    //get the ui to reflect the latest
                    initUI();
                }
            }

        });

        // get user accounts
        mSigninAccountHelper.getUserAccounts();

    }


    /**
     * Only non-blank user values overwrite the views, so fields the accounts did not supply keep
     * their text.
     */
    private void initUI() {
        //set data to the various fields
        if (StringUtils.isNotBlank(mUser.getFirstName())) {
            mFirstName.setText(mUser.getFirstName());
        }

        if (StringUtils.isNotBlank(mUser.getLastName())) {
            mLastName.setText(mUser.getLastName());
        }

        if (StringUtils.isNotBlank(mUser.getTitle())) {
            mTitle.setText(mUser.getTitle());
        }

        if (StringUtils.isNotBlank(mUser.getCompany())) {
            mCompany.setText(mUser.getCompany());
        }

        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
        // After a prefill, the photo view stops handling its own clicks.
        mProfilePhotoImageView.shouldHandleClicks(false);

        setUpMenu(areRequiredFieldsFilled());
    }

    private void updateProfilePic() {
        // Downloads the user's current image URL and, if a URI comes back, sends it through
        // uploadImage.
        DownloadImageTask downloadImageTask = new DownloadImageTask(mActivity,
                mActivity.getString(R.string.downloading_image_), false);

        downloadImageTask.setImageDownloadedCallback(new IImageDownloadedCallback() {
            @Override
            public void imageDownloaded(Uri uri) {
                if (uri != null) {
                    uploadImage(uri);
                }
            }
        });

        downloadImageTask.execute(mUser.getImageUrl());
    }

    private void addInitialLoginMetric(MetricBuilder metricBuilder){
        // InitialLogin metadata is added only for the login flow.
        if(mFromLogin){
            metricBuilder.addMetadata("InitialLogin", LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mActivity).getInitialLogin());
        }
    }

    private class ProfileTextWatcher implements TextWatcher {
        /**
         * Set per watcher, so each field sends at most one fill metric per setupUI call.
         */
        private boolean isTracked = false;
        private String mAction;

        public ProfileTextWatcher(String action) {
            mAction = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing "Bob" fires onTextChanged three times but sends one metric.
            if (!isTracked && StringUtils.isNotBlank(mAction)) {
                trackProfileFillAction();
                isTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            MenuItem menuItem = mMenu.findItem(R.id.action_done);
            if (menuItem != null) {
                // setUpMenu is called only when the state flips. For example, clearing the last
                // name while the item is enabled hides and disables it.
                if (areRequiredFieldsFilled() && !menuItem.isEnabled()) {
                    setUpMenu(true);
                } else if (areRequiredFieldsFilled() == false && menuItem.isEnabled()) {
                    setUpMenu(false);
                }
            }
        }

        private void trackProfileFillAction() {
            MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action").setIdentifier(mAction).addMetadata("View", "profileFiller");
            addInitialLoginMetric(metricBuilder);
            metricBuilder.track();
        }
    }

}
