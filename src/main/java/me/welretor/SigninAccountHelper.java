/*
 * Collects sign-in account candidates and passes them to a SigninAccountsListListener. On platform
 * levels from Ice Cream Sandwich up, getUserAccounts first asks for READ_CONTACTS through
 * PermissionsManager. The permission result comes back to takeAction or takeCancelAction, and a
 * grant starts GetProfileTask. That task merges the device owner's profile data with the device's
 * Google accounts off the main thread, then reports on the main thread. On older levels the Google
 * accounts are converted and reported at once, each carrying only an email.
 */
package me.welretor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Helper to obtain SigninAccounts
 */
public class SigninAccountHelper implements PermissionsManager.PermissionGrantedCallback {

    /**
     * Request code for the contacts permission request, also passed back into takeAction and
     * takeCancelAction.
     */
    public static final int REQUEST_CODE_ASK_CONTACT_PERMISSIONS = 125;
    private SigninAccountsListListener mSigninAccountsListListener;
    private Activity mActivity;
    private Context mContext;

    /**
     * The activity hosts the permission prompt and snackbar. The context supplies resources, the
     * content resolver and AccountManager. The listener receives the final list.
     */
    public SigninAccountHelper(Activity activity, Context context, SigninAccountsListListener signinAccountsListListener) {
        this.mActivity = activity;
        this.mContext = context;
        this.mSigninAccountsListListener = signinAccountsListListener;
    }

    /**
     * Below Ice Cream Sandwich the list is delivered synchronously from this call, with only each
     * Google account's email set. Otherwise delivery is asynchronous and happens only after the
     * permission flow reaches takeAction.
     */
    public void getUserAccounts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            askContactPermission();
        } else {
            mSigninAccountsListListener.onAccountsRetrieved(convertAccountToSigninAccount(new ArrayList<>(
                    Arrays.asList(AccountManager.get(mContext).getAccountsByType(
                    "com.google")))));
        }
    }

    /**
     * Receives the finished list; it gets null when the profile query returns no cursor.
     */
    public interface SigninAccountsListListener {
        void onAccountsRetrieved(List<SigninAccount> accounts);
    }

    /**
     * Only the first grant result is checked. An empty array counts as a denial, which shows the
     * snackbar instead of loading accounts.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takeAction(REQUEST_CODE_ASK_CONTACT_PERMISSIONS);
        } else {
            takeCancelAction(REQUEST_CODE_ASK_CONTACT_PERMISSIONS);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void takeAction(int requestCode) {
        // A new task is created for each grant because an AsyncTask instance can execute only
        // once.
        new GetProfileTask(mContext, mSigninAccountsListListener).execute();
    }

    @Override
    public void takeCancelAction(int requestCode) {
        // A denial only shows a message, and the listener is not called on this path.
        UIUtils.showSnackBar(mContext.getResources().getString(R.string.contact_permission_denied),
                mActivity);
    }

    /**
     * Wraps each Account in a SigninAccount whose email is the account name; all other fields stay
     * unset. An empty input gives an empty list.
     */
    private static List<SigninAccount> convertAccountToSigninAccount(List<Account> accounts) {
        List<SigninAccount> signinAccounts = new ArrayList<SigninAccount>();
        for (Account account : accounts) {
            SigninAccount signinAccount = new SigninAccount();
            signinAccount.setEmail(account.name);
            signinAccounts.add(signinAccount);
        }
        return signinAccounts;
    }

    private void askContactPermission() {
        // Maps each permission to the label shown for it; here the only entry is READ_CONTACTS.
        Map<String, String> permissionMessageMap = new HashMap<String, String>();

        permissionMessageMap.put(Manifest.permission.READ_CONTACTS, mContext.getResources()
                .getString(R.string.contacts));

        // Passes this object as the callback, so a grant or denial comes back to takeAction or
        // takeCancelAction.
        PermissionsManager.askMultiplePermissions(permissionMessageMap,
                null, REQUEST_CODE_ASK_CONTACT_PERMISSIONS,
                this, mActivity, mContext.getResources().getString(R.string.request_contact_permission));
    }

    /**
     * Static, so the task holds no reference to the helper, only the context and listener it
     * needs.
     */
    @SuppressLint("NewApi")
    private static class GetProfileTask extends AsyncTask<Void, Void, List<SigninAccount>> {

        private SigninAccountsListListener listener;
        private Context context;

        public GetProfileTask(Context context, SigninAccountsListListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Reads the owner's profile data rows of the email, structured name, photo and
         * organization types, then appends Google accounts that are not already present. Every
         * result entry shares the same name, company, title and picture and differs only in its
         * email.
         */
        protected List<SigninAccount> doInBackground(Void... params) {

            String firstName = null;
            String lastName = null;
            String title = null;
            String company = null;
            List<String> emails = new ArrayList<String>();
            List<String> emailsLowerCase = new ArrayList<String>();
            Uri picture = null;

            // Columns are read according to MIME type below. DATA1 is the email address or the
            // company, DATA2 and DATA3 are the given and family names, and DATA4 is the job title.
            final String[] selection = new String[]{Data.DATA1, Data.DATA3, Data.DATA2, Data.PHOTO_URI, Data.DATA1, Data.DATA4,Data.MIMETYPE};
            final String[] whereArgs = new String[]{Email.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE};

            // Rows are sorted by IS_PRIMARY descending, so a primary email is added before the
            // others and comes first in the result.
            Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY), selection, Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?", whereArgs, Email.IS_PRIMARY + " DESC");
            // With no cursor, the listener gets null rather than an empty list.
            if (c == null) {
                return null;
            }
            try {
                while (c.moveToNext()) {
                    String mime_type = c.getString(c.getColumnIndex(Data.MIMETYPE));
                    if (!StringUtils.isBlank(mime_type)) {
                        if (mime_type.equals(Email.CONTENT_ITEM_TYPE)) {
                            String email = c.getString(c.getColumnIndex(Data.DATA1));
                            if (!StringUtils.isBlank(email) && !emailsLowerCase.contains(email.toLowerCase(Locale.getDefault()))) {
                                emails.add(email);
                                emailsLowerCase.add(email.toLowerCase(Locale.getDefault()));
                            }

                        } else if (mime_type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                            // A later name row overwrites an earlier one, so the last structured
                            // name read wins; the organization branch works the same way.
                            firstName = c.getString(c.getColumnIndex(Data.DATA2));
                            lastName = c.getString(c.getColumnIndex(Data.DATA3));
                        } else if (mime_type.equals(Organization.CONTENT_ITEM_TYPE)) {
                            title = c.getString(c.getColumnIndex(Data.DATA4));
                            company = c.getString(c.getColumnIndex(Data.DATA1));
                        }
                    }

                    // The first row with a non-blank photo URI sets the picture, whatever that
                    // row's MIME type; later rows are ignored.
                    if (picture == null) {
                        String uri = c.getString(c.getColumnIndex(Data.PHOTO_URI));
                        if (!StringUtils.isBlank(uri)) {
                            picture = Uri.parse(uri);
                        }
                    }


                }
            } finally {
                // Closed in finally so the cursor is released even if a column lookup throws.
                c.close();

            }


            // then go through the accounts on the phone and add in the ones that aren't already in the profile.
            List<SigninAccount> normalAccounts = convertAccountToSigninAccount(new ArrayList<>(
                    Arrays.asList(AccountManager.get(context).getAccountsByType(
                          "com.google"))));

            for (SigninAccount account : normalAccounts) {
                if (!emailsLowerCase.contains(account.getEmail().toLowerCase(Locale.getDefault()))) {
                    emails.add(account.getEmail());
                }
            }

            //then loop through the list of all emails!
            List<SigninAccount> result = new ArrayList<SigninAccount>();

            for (String e : emails) {

                SigninAccount account = new SigninAccount();
                account.setFirstName(firstName);
                account.setLastName(lastName);
                account.setEmail(e);
                account.setCompany(company);
                account.setTitle(title);
                account.setProfilePictureUri(picture);

                result.add(account);
            }
            return result;

        }

        /**
         * Runs on the main thread, so the listener may update the UI directly.
         */
        protected void onPostExecute(List<SigninAccount> result) {
            super.onPostExecute(result);
            listener.onAccountsRetrieved(result);
        }
    }
}
