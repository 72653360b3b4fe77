/*
 * Holds what one scan row displays: sync status, timestamp, user id, names and image URL. The
 * constructor sets placeholder names from the status, and setValues replaces them once the loader
 * has the matching user; equality and hashing use only userId.
 */
package me.welretor.ui.agenda.attendeescan;

import android.content.Context;

import java.io.Serializable;

import me.welretor.R;
import me.welretor.model.User;

import org.apache.commons.lang3.repacked.StringUtils;

public class AttendeeScanViewModel implements Serializable {

  public long updatedAt;
  public int syncStatus;
  public String id;
  public String imageUrl;
  public String userId;
  public String firstName;
  public String lastName;
  public Context mContext;

  AttendeeScanViewModel(Context context, long updatedAt, int syncStatus) {
    mContext = context;
    // Statuses 4 and 1 start with the unknown placeholder and 3 and 2 with the scanned one. Any
    // other status leaves firstName null, while lastName always starts as the attendee string.
    if (syncStatus == 4 || syncStatus == 1) {
      firstName = context.getString(R.string.unknown);
    } else if (syncStatus == 3 || syncStatus == 2) {
      firstName = context.getString(R.string.scanned);
    }
    lastName = context.getString(R.string.attendee);
    this.syncStatus = syncStatus;
    this.updatedAt = updatedAt;
  }

  public void setValues(User user, int syncStatus) {
    this.syncStatus = syncStatus;
    // Status wins over user data: 4, 3 and 2 keep placeholders even when a user is known. Other
    // statuses such as 1 use the user, and a null user leaves the constructor's values.
    if (syncStatus == 4) {
      firstName = mContext.getString(R.string.unknown);
      lastName = mContext.getString(R.string.attendee);
    } else if (syncStatus == 3 || syncStatus == 2) {
      firstName = mContext.getString(R.string.scanned);
      lastName = mContext.getString(R.string.attendee);
    } else if (user != null) {
      String userFirstName = user.getFirstName();
      String userLastName = user.getLastName();
      // The placeholder is used only when both names are blank; one non-blank name is shown with
      // the other exactly as stored.
      if (StringUtils.isBlank(userFirstName) && StringUtils.isBlank(userLastName)) {
        firstName = mContext.getString(R.string.unknown);
        lastName = mContext.getString(R.string.attendee);
      } else {
        firstName = userFirstName;
        lastName = userLastName;
      }
      imageUrl = user.getImageUrl();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AttendeeScanViewModel that = (AttendeeScanViewModel) o;
    return this.userId.equals(that.userId);
  }

  @Override
  public int hashCode() {
    return userId.hashCode();
  }

  /**
   * The index constants must match positions in PROJECTION, so reordering one requires changing
   * the other.
   */
  protected interface AttendeeScanUserColumn {

    String[] PROJECTION = {
        "user.user_id",
        "user.image_url",
        "user.first_name",
        "user.last_name"};

    int USER_ID = 0;
    int IMAGE_URL = 1;
    int FIRST_NAME = 2;
    int LAST_NAME = 3;
  }
}
