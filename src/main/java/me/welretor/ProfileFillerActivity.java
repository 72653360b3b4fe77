/*
 * Collects a signed-in user's first name, last name, title, company, profile photo and, for guest
 * users, an email address, then saves them to the server. onCreate closes the screen if no user
 * with a non-blank id is stored; otherwise it builds a PhotoPicker whose cropped photos go to
 * uploadImage, and then calls setupUI. setupUI inflates the layout and fills it first from the
 * stored user through initUI and then from device accounts through fetchAccounts. While the screen
 * is resumed, a local broadcast receiver writes uploaded photo URLs into mUser and the stored
 * state. The Continue button, or Done on the company field, runs updateProfile, which finishes
 * with RESULT_OK once the server accepts the update.
 */
package me.welretor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ImageUploadService;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.model.Image;
import me.welretor.model.User;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.PhotoPicker;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

public class ProfileFillerActivity extends ActionBarActivity {

    /**
     * Both setting keys are matched as lowercase substrings of cloud config strings in
     * isFieldRequired, so they must stay lowercase.
     */
    private static final String COMPANY_FIELD_SETTING = "company";
    private static final String TITLE_FIELD_SETTING = "title";
    /**
     * Results for this code go to SigninAccountHelper; codes 123 and 124 go to the photo picker
     * instead.
     */
    private static final int REQUEST_CODE_ASK_CONTACTS_PERMISSIONS = 125;

    public static Intent createIntent(Context context) {
        return new Intent(context, ProfileFillerActivity.class);
    }

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mTitleEditText;
    private EditText mCompanyEditText;
    private EditText mEmailAddressText;
    private CircularPersonView mProfilePhotoImageView;
    private Button mContinueButton;

    /**
     * Reloaded from StateManager on every setupUI call; the photo broadcast receiver writes the
     * new image URL into this object before persisting it.
     */
    private User mUser;
    private PhotoPicker mPhotoPicker;
    private SigninAccountHelper mSignInAccountHelper;
    private MetricSessionHandler mMetricSessionHandler;

    /**
     * Set once in onCreate; when true, stored names are not prefilled or restored, and the email
     * field is shown and required.
     */
    private boolean mGuestModeEnabled;
    /**
     * Assigned in setupUI and used by the broadcast receiver to persist the updated user.
     */
    private Context mAppContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMetricSessionHandler = MetricSessionHandler.getInstance(this);
        User user = StateManager.getUser(this);

        // No logged-in user, so close this screen
        if (user == null || StringUtils.isBlank(user.getUserId())) {
            WelreTorApplication.getInstance().setLoggedOut(false);
            finish();
        } else {
            mGuestModeEnabled = user.isGuest();
            mPhotoPicker = new PhotoPicker(this, new PhotoPicker.CroppedPhotoHandler() {

                @Override
                public void handleCroppedPhoto(Uri imageUri) {
                    uploadImage(imageUri);
                }
            });
            setupUI();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The whole layout is rebuilt here; setupUI reads the old fields before inflating, so
        // typed text survives the rebuild.
        super.onConfigurationChanged(newConfig);
        setupUI();
    }

    private BroadcastReceiver mPhotoUploadedReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created on each resume and unregistered in onPause, so at most one is
        // registered at a time.
        mPhotoUploadedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // An Image in the extra has its URL stored in mUser and saved together with the
                // current password token; the photo view is redrawn either way.
                if (intent.hasExtra("photoUploadResult")) {
                    Image profilePhoto = (Image) intent.getSerializableExtra("photoUploadResult");
                    if (profilePhoto != null) {
                        mUser.setImageUrl(profilePhoto.getUrl());
                        StateManager.updateUser(mAppContext, mUser, StateManager.getPasswordToken(mAppContext));
                    }
                }
                mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
            }
        };
        IntentFilter filter = new IntentFilter("me.welretor.photo_uploaded");
        LocalBroadcastManager.getInstance(this).registerReceiver(mPhotoUploadedReceiver, filter);
        mMetricSessionHandler.onAppReturnedToForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPhotoUploadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPhotoUploadedReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The background event is reported only when Utils.isApplicationBroughtToBackground()
        // returns true, not on every stop.
        if (Utils.isApplicationBroughtToBackground()) {
            mMetricSessionHandler.onAppInBackGround();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button leaves without saving and reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the photo picker, which checks the request code itself;
        // super is not called.
        mPhotoPicker.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Both of these codes belong to the photo picker's permission requests.
            case 123:
            case 124:
                mPhotoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_CODE_ASK_CONTACTS_PERMISSIONS:
                mSignInAccountHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * setContentView below replaces every view, so the current field text is captured first; on
     * the first call the fields are null and nothing is captured.
     */
    private void setupUI() {
        String existingFirstName = null;
        String existingLastName = null;
        String existingTitle = null;
        String existingCompany = null;
        if (mFirstNameEditText != null) {
            existingFirstName = mFirstNameEditText.getText().toString();
        }
        if (mLastNameEditText != null) {
            existingLastName = mLastNameEditText.getText().toString();
        }
        if (mTitleEditText != null) {
            existingTitle = mTitleEditText.getText().toString();
        }
        if (mCompanyEditText != null) {
            existingCompany = mCompanyEditText.getText().toString();
        }

        setContentView(R.layout.signin_fill_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The bar colour comes from the stored primary colour, with action_bar_background supplied
        // as the fallback resource.
        int appColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background, this);
        ColorDrawable colorDrawable = new ColorDrawable(appColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle(EventConfigManager.getInstance(this).getEventConfig().getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mFirstNameEditText = (EditText) findViewById(R.id.profile_first_name_editText);
        mLastNameEditText = (EditText) findViewById(R.id.profile_last_name_editText);
        mTitleEditText = (EditText) findViewById(R.id.profile_title_editText);
        mCompanyEditText = (EditText) findViewById(R.id.profile_company_editText);
        mEmailAddressText = (EditText) findViewById(R.id.profile_email_editText);
        TextView guestModeText = (TextView) findViewById(R.id.profile_guest_mode_text);
        mProfilePhotoImageView = (CircularPersonView) findViewById(R.id.profile_image_imageView);
        mContinueButton = (Button) findViewById(R.id.profile_continueButton);

        // Watchers are attached before initUI fills the fields, so programmatic setText also fires
        // them and can log a field's metric. The email watcher has a null action, so it only
        // updates the button.
        mFirstNameEditText.addTextChangedListener(new ProfileTextWatcher("enterFirstNameTextField"));
        mLastNameEditText.addTextChangedListener(new ProfileTextWatcher("enterLastNameTextField"));
        mTitleEditText.addTextChangedListener(new ProfileTextWatcher("enterTitleTextField"));
        mCompanyEditText.addTextChangedListener(new ProfileTextWatcher("enterCompanyTextField"));
        mEmailAddressText.addTextChangedListener(new ProfileTextWatcher(null));

        mAppContext = getApplicationContext();

        mProfilePhotoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("changeProfilePhotoButton")
                        .addMetadata("View", "profileFiller")
                        .track();

                // The identifier and metadata builder are handed to the picker so it can log its
                // own cancel metric.
                mPhotoPicker.showSelectPhotoDialog("cancelProfilePhotoAction",
                        MetricBuilder.create().addMetadata("View", "profileFiller"));
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier("submitProfileButton")
                        .addMetadata("View", "profileFiller")
                        .track();

                updateProfile();
            }
        });

        // start with existing data
        mUser = StateManager.getUser(this);
        // initUI applies stored values first; the captured text is applied below it, so text typed
        // before a rebuild overrides the stored profile.
        initUI();

        // Each call creates a new SigninAccountHelper, and onRequestPermissionsResult uses the
        // most recent one.
        fetchAccounts();

        // In guest mode only title and company are carried over; names are left as initUI set
        // them.
        if (existingFirstName != null && !mGuestModeEnabled) {
            mFirstNameEditText.setText(existingFirstName);
        }
        if (existingLastName != null && !mGuestModeEnabled) {
            mLastNameEditText.setText(existingLastName);
        }
        if (existingTitle != null) {
            mTitleEditText.setText(existingTitle);
        }
        if (existingCompany != null) {
            mCompanyEditText.setText(existingCompany);
        }
        // Recomputed here because the restored text may have changed which required fields are
        // filled.
        mContinueButton.setEnabled(areRequiredFieldsFilled());

        if (mGuestModeEnabled) {
            mEmailAddressText.setVisibility(View.VISIBLE);
            guestModeText.setVisibility(View.VISIBLE);
            if (isUsingUserName()) {
                guestModeText.setText(getString(R.string.you_re_currently_logged_in_as_a_guest_enter_your_username_to_continue_));
            }
            // This runs after initUI has set IME_ACTION_DONE, so the company field now shows Next.
            // The listener from setDoneAction submits only on IME_ACTION_DONE.
            mCompanyEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
    }

    /**
     * Called from setupUI and again after accounts are retrieved. On the second call, any
     * non-empty stored value replaces what the account put in that field.
     */
    private void initUI() {
        mLastNameEditText.setNextFocusDownId(R.id.profile_title_editText);
        mTitleEditText.setNextFocusDownId(R.id.profile_company_editText);
        setDoneAction(mCompanyEditText);
        String titleHint = getString(R.string.title);

        // The optional marker is appended only when the cloud config does not list the field, e.g.
        // the title hint becomes the title string, a space, then the _optional_ string.
        if (!isTitleFieldRequired()) {
            titleHint = titleHint + " " + getString(R.string._optional_);
        }
        mTitleEditText.setHint(titleHint);

        String companyHint = getString(R.string.company);
        if (!isCompanyFieldRequired()) {
            companyHint = companyHint + " " + getString(R.string._optional_);
        }
        mCompanyEditText.setHint(companyHint);

        if (!StringUtils.isEmpty(mUser.getFirstName()) && !mGuestModeEnabled) {
            mFirstNameEditText.setText(mUser.getFirstName());
        }
        if (!StringUtils.isEmpty(mUser.getLastName()) && !mGuestModeEnabled) {
            mLastNameEditText.setText(mUser.getLastName());
        }
        if (!StringUtils.isEmpty(mUser.getTitle())) {
            mTitleEditText.setText(mUser.getTitle());
        }
        if (!StringUtils.isEmpty(mUser.getCompany())) {
            mCompanyEditText.setText(mUser.getCompany());
        }
        mProfilePhotoImageView.setUserData(mUser, 1, "profileFiller");
        // Taps on the photo are served by the click listener set in setupUI.
        mProfilePhotoImageView.shouldHandleClicks(false);
        mContinueButton.setEnabled(areRequiredFieldsFilled());
    }

    /**
     * Submits from the keyboard only when Done is pressed and the required fields are filled.
     */
    private void setDoneAction(EditText editText) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (areRequiredFieldsFilled() && actionId == EditorInfo.IME_ACTION_DONE) {
                    updateProfile();
                }
                // Returning false leaves the action unconsumed, so the keyboard's default Done
                // handling still runs.
                return false;
            }
        });
    }


    /**
     * Only the first account is used. Each non-blank value fills its field and moves focus to the
     * next field, so focus ends after the last value filled. initUI then reapplies stored values,
     * so a stored title "Engineer" beats an account title "Manager".
     */
    private void fetchAccounts() {
        mSignInAccountHelper = new SigninAccountHelper(this, this, new SigninAccountHelper.SigninAccountsListListener() {

            @Override
            public void onAccountsRetrieved(List<SigninAccount> accounts) {
                // A null or empty account list leaves the form unchanged.
                if (accounts != null && !accounts.isEmpty()) {
                    SigninAccount account = accounts.get(0);
                    String firstName = account.getFirstName();
                    String lastName = account.getLastName();
                    String title = account.getTitle();
                    String company = account.getCompany();
                    Uri pictureUri = account.getProfilePictureUri();
                    if (!StringUtils.isBlank(firstName)) {
                        mFirstNameEditText.setText(firstName);
                        mLastNameEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(lastName)) {
                        mLastNameEditText.setText(lastName);
                        mTitleEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(title)) {
                        mTitleEditText.setText(title);
                        mCompanyEditText.requestFocus();
                    }
                    if (!StringUtils.isBlank(company)) {
                        mCompanyEditText.setText(company);
                    }

                    // The contact picture is uploaded only when the user has no image URL or the
                    // URL contains "noface" in any letter case.
                    if (pictureUri != null && (StringUtils.isBlank(mUser.getImageUrl()) || mUser.getImageUrl().toLowerCase(Locale.US).contains("noface"))) {
                        // The id is turned into a string by concatenation before it is passed to
                        // the upload service.
                        ImageUploadService.uploadContactProfilePhoto(ProfileFillerActivity.this, mUser.getId() + "", pictureUri);
                    }

                    initUI();
                }
            }
        });

        // Starts the lookup; results arrive in onAccountsRetrieved, and a permission prompt under
        // code 125 comes back through onRequestPermissionsResult.
        mSignInAccountHelper.getUserAccounts();
    }

    /**
     * Both names must be non-empty after trimming, e.g. "  " fails. Email counts only in guest
     * mode; title and company are not checked.
     */
    private boolean areRequiredFieldsFilled() {
        return mFirstNameEditText.getText().toString().trim().length() > 0 && mLastNameEditText.getText().toString().trim().length() > 0 && ((mGuestModeEnabled && mEmailAddressText.getText().toString().trim().length() > 0) || !mGuestModeEnabled);
    }

    private void uploadImage(Uri imageUri) {
        if (imageUri != null) {
            // Content URIs are converted with Utils.getRealPathFromURI before upload, and that
            // conversion can return null.
            if (imageUri.getScheme() != null && "content".equalsIgnoreCase(imageUri.getScheme())) {
                imageUri = Utils.getRealPathFromURI(this, imageUri);
            }
        }

        // A null URI, whether passed in or produced by the conversion, shows an error toast
        // instead of uploading.
        if (imageUri == null) {
            Toast.makeText(this, R.string.error_uploading_photo, Toast.LENGTH_SHORT).show();
        } else {
            ImageUploadService.uploadProfilePhotos(this, mUser.getId() + "", imageUri);
        }
    }

    /**
     * Builds a new User instead of editing mUser, taking the id and username from StateManager and
     * copying only the LinkedIn id from mUser. The image URL is not set here, because photos go
     * through their own upload.
     */
    private void updateProfile() {
        String userId = StateManager.getUserId(this);
        String userName = StateManager.getUsername(this);
        String firstName = mFirstNameEditText.getText().toString().trim();
        String lastName = mLastNameEditText.getText().toString().trim();
        String title = mTitleEditText.getText().toString().trim();
        String company = mCompanyEditText.getText().toString().trim();
        String email;

        // Email is sent only for guests; regular users send null.
        if (mGuestModeEnabled) {
            email = mEmailAddressText.getText().toString().trim();
        } else {
            email = null;
        }

        mUser.isProfileSetup();
        User user = new User();
        user.setId(userId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setUserName(userName);
        user.setTitle(title);
        user.setCompany(company);
        user.setEmailAddress(email);
        user.setAllowMessaging(false);
        user.setLinkedInId(mUser.getLinkedInId());

        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(this, R.string.profile_updating) {

            @Override
            public void onResult(ApiResponse<User> response) {
                // On success the returned user is pushed to the application and written by
                // UserUpdateContentProviderTask. A guest's email is also kept as the username
                // before the screen closes with RESULT_OK.
                User result = response.getValue();

                ((WelreTorApplication) getApplication()).updateUser(result);

                if (mGuestModeEnabled) {
                    StateManager.keepUsername(getApplicationContext(), email);
                }
                new UserUpdateContentProviderTask(getApplicationContext()).execute(result);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ResponseException exception) {
                // Only error code 316 shows a toast, and the message depends on use_username; this
                // method shows nothing for any other code.
                if (exception.getErrorCode() == 316) {
                    Toast.makeText(ProfileFillerActivity.this, getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private String getErrorMessage() {
        String result;
        if (isUsingUserName()) {
            result = getString(R.string.this_username_is_registered_to_another_account);
        } else {
            result = getString(R.string.this_email_address_is_registered_to_another_account);
        }
        return result;
    }

    /**
     * Read from a boolean resource; it also chooses the guest prompt text in setupUI.
     */
    private boolean isUsingUserName() {
        return getResources().getBoolean(R.bool.use_username);
    }

    private boolean isTitleFieldRequired() {
        boolean result = isFieldRequired(TITLE_FIELD_SETTING);
        return result;
    }

    private boolean isCompanyFieldRequired() {
        boolean result = isFieldRequired(COMPANY_FIELD_SETTING);
        return result;
    }

    private boolean isFieldDisplayed(String field) {
        String displayedFields = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_SETTINGS).toLowerCase(Locale.US);
        boolean result = displayedFields.contains(field);
        return result;
    }

    /**
     * Plain substring test on the lowercased setting, e.g. "FirstName,Title" becomes
     * "firstname,title", which contains "title" but not "company".
     */
    private boolean isFieldRequired(String field) {
        String requiredFields = CloudConfigFileManager.getSetting(this, CloudConfigSetting.REQUIRED_FIELDS_FOR_REGISTRATION).toLowerCase(Locale.US);
        boolean result = requiredFields.contains(field);
        return result;
    }

    /**
     * One instance per field, created in each setupUI. It logs its action metric at most once per
     * instance and keeps the Continue button in step with areRequiredFieldsFilled.
     */
    private class ProfileTextWatcher implements TextWatcher {

        String action;
        boolean isTracked = false;

        public ProfileTextWatcher(String action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // A blank or null action turns off tracking, and isTracked stops repeat logging after
            // the first change.
            if (!isTracked && StringUtils.isNotBlank(action)) {
                MetricBuilder.create()
                        .setMetricType("action")
                        .setIdentifier(action)
                        .addMetadata("View", "profileFiller")
                        .track();
                isTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The button is changed only when its enabled state differs from the required-fields
            // result.
            if (areRequiredFieldsFilled() && !mContinueButton.isEnabled()) {
                mContinueButton.setEnabled(true);
            } else if (!areRequiredFieldsFilled() && mContinueButton.isEnabled()) {
                mContinueButton.setEnabled(false);
            }
        }
    }
}
