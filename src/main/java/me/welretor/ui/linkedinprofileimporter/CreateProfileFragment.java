/*
 * Fills in the event profile form. onCreate loads the stored user and builds a ProfileDetailsUtils
 * helper, and the view and menu setup then hand it the fields, photo view and menu; photo,
 * permission and activity results are forwarded to it. When the arguments ask for it, the LinkedIn
 * sign-in opens on first creation, and the user it returns refills the form. Tapping done with the
 * required fields filled sends a new User built from the trimmed fields to the server. On success
 * the application and the content provider get the returned user, and the activity finishes with
 * RESULT_OK.
 */
package me.welretor.ui.linkedinprofileimporter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.User;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.UserUpdateContentProviderTask;
import me.welretor.views.CircularPersonView;

/**
 * The person's event profile: name, title, company and photo, filled in by hand or imported from
 * LinkedIn, and saved to the server with "done".
 */
public class CreateProfileFragment extends BaseFragment {

    /**
     * Request code of the LinkedIn sign-in; results under any other code go to the helper.
     */
    private static final int LINKEDIN_REQUEST_CODE = 7;

    private ProfileDetailsUtils mProfileDetailsUtils;
    private User mUser;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mTitle;
    private EditText mCompany;
    private CircularPersonView mProfilePhoto;
    /**
     * Set once the helper's setupUI has run, so a recreated options menu does not wire the form a
     * second time.
     */
    private boolean mUiSetUp;

    public static CreateProfileFragment createInstance() {
        return new CreateProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Missing arguments read as an empty bundle, so both flags default to false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mUser = StateManager.getUser(getActivity());
        mProfileDetailsUtils = new ProfileDetailsUtils(mUser, getActivity(), this, args.getBoolean(CreateProfileActivity.FROM_LOGIN));
        mProfileDetailsUtils.initializeForFragment();
        // Only on first creation: after a recreation the sign-in result still arrives through
        // onActivityResult, and starting it again would open a second sign-in.
        if (savedInstanceState == null && args.getBoolean(CreateProfileActivity.PROVISION_LINKEDIN_EXTRA)) {
            startActivityForResult(WebOAuthActivity.createIntent(getActivity(), WebOAuthActivity.MODE_LINKEDIN), LINKEDIN_REQUEST_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_profile_fragment, container, false);
        setFlockActionBarTitle(R.string.create_profile);
        mProfilePhoto = (CircularPersonView) root.findViewById(R.id.create_profile_photo);
        mFirstName = (EditText) root.findViewById(R.id.create_profile_first_name);
        mLastName = (EditText) root.findViewById(R.id.create_profile_last_name);
        mTitle = (EditText) root.findViewById(R.id.create_profile_title);
        mCompany = (EditText) root.findViewById(R.id.create_profile_company);
        // Fields the helper does not require get a hint marked optional; required ones keep the
        // layout's hint.
        if (!mProfileDetailsUtils.isTitleFieldRequired()) {
            mTitle.setHint(getString(R.string.title) + " " + getString(R.string._optional_));
        }
        if (!mProfileDetailsUtils.isCompanyFieldRequired()) {
            mCompany.setHint(getString(R.string.company) + " " + getString(R.string._optional_));
        }
        mProfileDetailsUtils.setFirstName(mFirstName);
        mProfileDetailsUtils.setLastName(mLastName);
        mProfileDetailsUtils.setTitle(mTitle);
        mProfileDetailsUtils.setCompany(mCompany);
        mProfileDetailsUtils.setProfilePhotoImageView(mProfilePhoto);
        mProfileDetailsUtils.updateProfileDetails();
        mProfilePhoto.setUserData(mUser, CircularPersonView.TYPE_ATTENDEE, "profileFiller");
        mProfilePhoto.shouldHandleClicks(false);
        mProfilePhoto.setClickable(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_create_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mProfileDetailsUtils.setMenu(menu);
        // The field watchers need the menu, so the form is wired once the menu exists.
        if (!mUiSetUp) {
            mUiSetUp = true;
            mProfileDetailsUtils.setupUI();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // With a required field empty nothing is sent, but the tap is still consumed by
            // returning true.
            if (mProfileDetailsUtils.areRequiredFieldsFilled()) {
                updateProfile();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the photo receiver listens only while
        // the fragment is in the foreground.
        mProfileDetailsUtils.registerPhotoReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        mProfileDetailsUtils.unRegisterPhotoReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LINKEDIN_REQUEST_CODE) {
            // The LinkedIn import stored the imported details on the signed-in user.
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(WebOAuthActivity.INTENT_RESULT_USER)) {
                mUser = (User) data.getSerializableExtra(WebOAuthActivity.INTENT_RESULT_USER);
                mProfileDetailsUtils.setUser(mUser);
                // mFirstName is null until onCreateView has run. In that case the helper already
                // holds the new user, and onCreateView fills the form from it.
                if (mFirstName != null) {
                    mProfileDetailsUtils.updateProfileDetails();
                    mProfilePhoto.setUserData(mUser, CircularPersonView.TYPE_ATTENDEE, "profileFiller");
                }
            }
        } else {
            // All other results, whatever their request code, go to the helper.
            mProfileDetailsUtils.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 123 and 124 go to the helper's photo picker and 125 to its sign-in account helper;
        // any other code goes to the base class.
        switch (requestCode) {
            case 123:
            case 124:
                mProfileDetailsUtils.getPhotoPicker().onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 125:
                mProfileDetailsUtils.getSigninAccountHelper().onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void updateProfile() {
        final Activity activity = getActivity();
        // A fresh User carries only the id and user name from StateManager, the four trimmed
        // fields, and the LinkedIn id of mUser, which a LinkedIn import may have replaced.
        User user = new User();
        user.setId(StateManager.getUserId(activity));
        user.setUserName(StateManager.getUsername(activity));
        user.setFirstName(mFirstName.getText().toString().trim());
        user.setLastName(mLastName.getText().toString().trim());
        user.setTitle(mTitle.getText().toString().trim());
        user.setCompany(mCompany.getText().toString().trim());
        user.setLinkedInId(mUser.getLinkedInId());

        ServerApi.updateUser(user, new NetworkRequestProgressDialogCallback<User>(activity, R.string.profile_updating) {
            @Override
            public void onResult(ApiResponse<User> response) {
                User result = response.getValue();
                ((WelreTorApplication) activity.getApplication()).updateUser(result);
                new UserUpdateContentProviderTask(activity.getApplicationContext()).execute(result);
                // RESULT_OK tells the caller that the profile was saved before the screen closes.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            @Override
            public void onError(ResponseException exception) {
            }
        });
    }
}
