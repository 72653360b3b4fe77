package me.welretor.ui;

import android.content.Context;
import android.os.AsyncTask;

import me.welretor.db.dao.UserDAO;
import me.welretor.model.User;
import me.welretor.util.DDLog;

/**
 * Writes users that the server has just returned, e.g. after a profile edit, into the local
 * database off the main thread, so every screen reading users shows the new values.
 */
public class UserUpdateContentProviderTask extends AsyncTask<User, Void, Void> {

    private final Context mContext;

    /**
     * Pass the application context: caching the signed-in user updates the application's copy.
     */
    public UserUpdateContentProviderTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(User... users) {
        UserDAO userDAO = new UserDAO();
        for (User user : users) {
            if (user == null) {
                continue;
            }
            try {
                userDAO.cache(mContext, user);
            } catch (Exception e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }
        }
        return null;
    }
}
