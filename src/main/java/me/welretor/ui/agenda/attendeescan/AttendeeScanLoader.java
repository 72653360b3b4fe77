/*
 * Loads the scanned-attendee rows for one session of the current event on a background thread.
 * loadInBackground reads the session's scans from the DAO and collects their distinct non-blank
 * user ids. It resolves names and images for those ids from the local user provider in one query,
 * asks the server for ids with no local row, and builds one view model per scan. A static set
 * shared by every loader instance stops an id being requested again while it stays marked. One
 * content observer on the scan and user URIs forces a reload when either changes.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.EventConfigManager;
import me.welretor.api.ServerApi;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.spec.AttendeeScan;
import me.welretor.db.tables.UserTable;
import me.welretor.model.User;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class AttendeeScanLoader extends AsyncTaskLoader<List<AttendeeScanViewModel>> {
  private List<AttendeeScanViewModel> mAttendeeScanViewModelList;
  private Context mContext;
  private String mEventId;
  private String mSessionId;
  /**
   * Static and concurrent because it outlives each loader and is used both on the loader's worker
   * thread and inside ResultReceiver callbacks; an id stays here after its request unless that
   * request reports result code 2.
   */
  private static Set<String> mUsersNetworkFetched = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /**
   * A single observer serves both URIs: it is registered in onStartLoading and unregistered in
   * onReset.
   */
  private Loader<List<AttendeeScanViewModel>>.ForceLoadContentObserver mObserver;

  public AttendeeScanLoader(Context context, String sessionId) {
    super(context);
    mContext = context;
    // The event id is read once here, so a blank id makes every load return null.
    mEventId = EventConfigManager.getInstance(mContext).getEventConfig().getId();
    mSessionId = sessionId;
  }

  @Override
  public List<AttendeeScanViewModel> loadInBackground() {
    ContentResolver contentResolver = mContext.getContentResolver();
    Set<String> uniqueUserIds = new HashSet<>();
    Set<String> requiredToFetchUserIds = new HashSet<>();
    mAttendeeScanViewModelList = new ArrayList<>();
    // Returns null rather than an empty list; the fragment hides the list for both.
    if (StringUtils.isBlank(mEventId) || StringUtils.isBlank(mSessionId)) return null;
    AttendeeScanDAO attendeeScanDAO = new AttendeeScanDAO();
    List<AttendeeScan> attendeeScanList = attendeeScanDAO
        .getAllAttendeesBySession(mSessionId, mEventId);
    // Adding all scanned user's to a uniqueUsersIds set
    for (AttendeeScan attendeeScan : attendeeScanList) {
      if (StringUtils.isNotBlank(attendeeScan.getScannedUserId())) {
        uniqueUserIds.add(attendeeScan.getScannedUserId());
      }
    }
    // Starts as every distinct id; the loop below strips the ids found locally, leaving only those
    // with no local row.
    requiredToFetchUserIds.addAll(uniqueUserIds);
    Map<String, User> userDetailMap = new HashMap<>();
    // Skips the provider query when no scan carries a user id.
    if (!uniqueUserIds.isEmpty()) {
      userDetailMap = getScannedUserDetails(uniqueUserIds, contentResolver);
    }
    // Remove all locally found users from requiredToFetchUserIds
    for (String userId : uniqueUserIds) {
      if (userDetailMap.containsKey(userId)) {
        requiredToFetchUserIds.remove(userId);
      }
    }
    // The network requests are not awaited. Any rows they add to the user table can only show on a
    // later load, such as one forced by the observer.
    fetchUsersFromNetwork(requiredToFetchUserIds);
    // One model per scan, not per user, so a user scanned twice gives two rows. A blank id leaves
    // userId unset and finds no user in the map.
    for (AttendeeScan attendeeScan : attendeeScanList) {
      AttendeeScanViewModel attendeeScanViewModel = new AttendeeScanViewModel(mContext,
          attendeeScan.getUpdatedAt(), attendeeScan.getSyncStatus());
      String scannedUserId = attendeeScan.getScannedUserId();
      if (StringUtils.isNotBlank(scannedUserId)) {
        attendeeScanViewModel.userId = scannedUserId;
      }
      User user = userDetailMap.get(scannedUserId);
      int syncStatus = attendeeScan.getSyncStatus();
      // setValues looks at the scan's sync status first and uses the user only for statuses
      // without a placeholder.
      attendeeScanViewModel.setValues(user, syncStatus);
      mAttendeeScanViewModelList.add(attendeeScanViewModel);
    }
    return mAttendeeScanViewModelList;
  }

  @Override
  protected void onStopLoading() {
    super.onStopLoading();
    // Cancels any background load still running when the loader stops.
    cancelLoad();
  }

  @Override
  protected void onStartLoading() {
    super.onStartLoading();
    // Hands back the cached list straight away so a restarted screen shows data without waiting
    // for a new load.
    if (mAttendeeScanViewModelList != null) {
      deliverResult(mAttendeeScanViewModelList);
    }
    // Registered once until reset; passing true means changes to any descendant URI also trigger a
    // reload.
    if (mObserver == null) {
      mObserver = new ForceLoadContentObserver();
      getContext().getContentResolver().registerContentObserver(AttendeeScan.CONTENT_URI, true,
          mObserver);
      getContext().getContentResolver().registerContentObserver(UserTable.CONTENT_URI, true,
          mObserver);
    }
    // takeContentChanged is true when the observer fired while the loader was stopped; a null
    // cache means nothing has loaded yet.
    if (takeContentChanged() || mAttendeeScanViewModelList == null) {
      forceLoad();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Cancels work, drops the cache so the next start reloads, and unregisters the observer so it
    // is not left attached to the resolver.
    onStopLoading();
    mAttendeeScanViewModelList = null;
    if (mObserver != null) {
      getContext().getContentResolver().unregisterContentObserver(mObserver);
      mObserver = null;
    }
  }

  @Override
  public void deliverResult(List<AttendeeScanViewModel> data) {
    // Keeps the data unless the loader is reset while still holding a cache; it is passed on only
    // while started, otherwise onStartLoading redelivers it later.
    if (!isReset() || mAttendeeScanViewModelList == null) {
      mAttendeeScanViewModelList = data;
      if (isStarted()) {
        super.deliverResult(mAttendeeScanViewModelList);
      }
    }
  }

  private Map<String, User> getScannedUserDetails(Set<String> userIdsTofetch,
      ContentResolver contentResolver) {
    Map<String, User> scannedAttendees = new HashMap<>();
    // All ids go into one list URI. Columns come back in PROJECTION order, which the index
    // constants below rely on.
    Cursor userCursor = contentResolver.query(UserTable
            .buildUserListApi(new ArrayList<>(userIdsTofetch)),
        AttendeeScanViewModel.AttendeeScanUserColumn.PROJECTION, null, null, null);
    try {
      if (userCursor != null && userCursor.moveToFirst()) {
        do {
          User user = new User();
          String userId = userCursor.getString(AttendeeScanViewModel.AttendeeScanUserColumn.USER_ID);
          String imageUrl = userCursor.getString(AttendeeScanViewModel.AttendeeScanUserColumn.IMAGE_URL);
          String firstName = userCursor.getString(AttendeeScanViewModel.AttendeeScanUserColumn.FIRST_NAME);
          String lastName = userCursor.getString(AttendeeScanViewModel.AttendeeScanUserColumn.LAST_NAME);
          user.setUserId(userId);
          user.setImageUrl(imageUrl);
          user.setFirstName(firstName);
          user.setLastName(lastName);
          // Keyed by user id, so a repeated row for the same id overwrites the earlier one.
          scannedAttendees.put(userId, user);
        } while (userCursor.moveToNext());
      }
    } catch (Exception e) {
      // A failure while reading is logged and the users read so far are returned; any ids not
      // reached count as missing and go to the network fetch.
      DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
    } finally {
      // The cursor is closed on success and on failure.
      if (userCursor != null) {
        userCursor.close();
      }
    }
    return scannedAttendees;
  }

  private void fetchUsersFromNetwork(Set<String> toFetchUsers) {
    for (final String id : toFetchUsers) {
      // Skips ids that any loader instance has already requested and not yet released.
      if (!mUsersNetworkFetched.contains(id)) {
        mUsersNetworkFetched.add(id);
        // With a null handler, onReceiveResult runs on whichever thread sends the result, not on
        // the main thread.
        ResultReceiver callback = new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Failed fetches may be retried on a later load
            if (resultCode == 2) {
              mUsersNetworkFetched.remove(id);
            }
          }
        };
        ServerApi.getUserById(id, callback);
      }
    }
  }
}
