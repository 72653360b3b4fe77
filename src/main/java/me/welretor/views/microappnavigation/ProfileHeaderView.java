package me.welretor.views.microappnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.CircularPersonView;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * ProfileHeaderView class represents the view associated to the notification icon and the user icon and name
 * in the navigation drawer.
 */
public class ProfileHeaderView extends FrameLayout {
  private Context mContext;
  private TextView mNotificationCount;
  private View mProfileHeader;
  private int mNumberOfNotifications;

  public ProfileHeaderView(Context context) {
    this(context, null);
  }

  public ProfileHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    LayoutInflater.from(getContext()).inflate(R.layout.profile_header_layout, this, true);
    setBackgroundResource(R.drawable.global_nav_profile_background_selector);
    mProfileHeader = findViewById(R.id.global_nav_profile_container);
    CircularPersonView profilePictureImageView = (CircularPersonView) findViewById(R.id.global_nav_profile_picture);
    TextView mProfileTextView = (TextView) findViewById(R.id.global_nav_profile_name);
    mNotificationCount = (TextView) findViewById(R.id.global_nav_notification_count);
    mNotificationCount.setBackgroundDrawable(UIUtils.colorImageDrawablesAndMutate(R.drawable.button_colored_state, context, UIUtils.getPrimaryColor(context)));

    if(!isInEditMode()){
      // Skipped in the layout editor, where no user state is available.
      User user = StateManager.getUser(mContext);
      profilePictureImageView.setUserData(user, 1, null);
      // With both names blank the label is empty; with only a last name it starts with a space,
      // e.g. " Smith".
      String fullName = "";
      if(StringUtils.isNotBlank(user.getFirstName())){
        fullName += user.getFirstName();
      }
      if(StringUtils.isNotBlank(user.getLastName())){
        fullName += " " + user.getLastName();
      }
      mProfileTextView.setText(fullName);
    }
  }

  /**
   * Sets a OnClickListener for the View associated to the notification icon
   * @param navigationItemClickListener
   */
  public void setNotificationOnClickListener(View.OnClickListener navigationItemClickListener) {
    mNotificationCount.setOnClickListener(navigationItemClickListener);
  }

  /**
   * Sets the notification amount to be displayed
   * @param numberOfNotifications
   */
  public void setNotificationAmount(int numberOfNotifications) {
    mNumberOfNotifications = numberOfNotifications;
    // Counts above 99 are capped to "99+" for display, e.g. 150 shows "99+", while the exact
    // number is still kept for the getter.
    if (numberOfNotifications > 99) {
      mNotificationCount.setText("99+");
    }else {
      // Zero and negative values are shown as given.
      mNotificationCount.setText(numberOfNotifications + "");
    }
  }

  /**
   * Sets the OnclickListener of the internal profile container view.
   * @param profileClickListener
   */
  public void setProfileContainerOnClickListener(View.OnClickListener profileClickListener) {
    mProfileHeader.setOnClickListener(profileClickListener);
  }

  /**
   * Gets the amount of notifications to be displayed in the profile header.
   */
  public int getmNumberOfNotifications() {
    return mNumberOfNotifications;
  }
}
