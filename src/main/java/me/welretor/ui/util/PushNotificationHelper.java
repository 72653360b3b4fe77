/*
 * Turns a JSON push payload into an Android notification. The constructor parses the payload and
 * forces type 7 for meeting routes. It runs side effects for type 4, then builds mBuilder unless
 * the push is a direct message for the room already open. Direct messages (5) and channel messages
 * (6) are posted from AsyncTasks after unread counts are stored, so showNotification posts only
 * the other types. The builder exists only after buildNotificationBuilder. mCheckinId is set while
 * the tap intent is chosen and read later when the icon is picked, so that order is required.
 */
package me.welretor.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.lang3.repacked.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.api.model.v2.channels.ChannelNotificationRoom;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.image.Utils;
import me.welretor.model.Payload;
import me.welretor.model.Route;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.ui.CheckinCommentsFragment;
import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.channels.TopicListActivity;
import me.welretor.ui.onboarding.OnboardingFlowActivity;
import me.welretor.util.ChannelUnreadMessageHandler;

public class PushNotificationHelper {

  /**
   * Ordinary pushes share this id, so each one replaces the last. It is also passed to the
   * comments screen intent.
   */
  private static final int NOTIFY_ME_ID=2601;
  //Fake notification number for god notifications
  private static final int GOD_NOTIFY_ME_ID=2602;
  /**
   * Fixed id for the channel summary, so a newer summary replaces the older one.
   */
  private static final int CHANNEL_NOTIFY_ME_ID=2603;
  private static final String GROUP_KEY_CHANNELS = "group_key_channels";

  private Payload mPayload;
  /**
   * Null until getPendingIntentForOtherCases runs. isGodNotification reads it afterwards.
   */
  private String mCheckinId;
  private Context mContext;
  /**
   * Null until buildNotificationBuilder runs. The async tasks then add to this one builder and
   * post it.
   */
  private NotificationCompat.Builder mBuilder;

  public PushNotificationHelper(Context context, String payLoad) {
    mContext = context;
    Gson gson = Utils.createGsonParser();
    mPayload =  gson.fromJson(payLoad,
                    new TypeToken<Payload>() {
                    }.getType()
    );
    // The route is read only when mPayload parsed, so a payload string that parses to null skips
    // it.
    Route routeModel = mPayload == null ? null : RouteHelper.getRouteModelFromRoute(mPayload.getRoute());

    //IGNORE THE PUSH NOTIFICATION TYPE IF ROUTE SAYS MEETINGS
    if(routeModel != null && routeModel.getType() == Route.RouteType.MEETINGS){
      // Type 7 makes the tap follow the route and gives each meeting push its own id.
      mPayload.setPushNotificationType(7);
    }
    handleProcessingForNotificationType();
  }

  /**
   * Also called from the constructor. Calling it again starts a fresh builder and, for types 5 and
   * 6, another async task.
   */
  public void buildNotificationBuilder() {
    mBuilder = new NotificationCompat.Builder(mContext);
    if (mPayload != null) {
      // This must run before the small icon is set. It assigns mCheckinId, which
      // getIconForPushMessage reads through isGodNotification.
      handleNotificationTap();
      if (!isChannelNotificationType()) {
        mBuilder.setContentTitle(getNotificationTitle())
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
                .setSmallIcon(getIconForPushMessage())
                .setColor(UIUtils.getPrimaryColor(mContext))
                .setContentText(mPayload.getAps())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getNotificationContentString()));

        if (isDMNotificationType()) {
          // The direct message is posted by this task once the room count is stored, not by
          // showNotification.
          new UpdateRoomCountTask().execute();
        }
      } else {
        // A channel push shows nothing when the room's notifications are off or that room is the
        // one currently open.
        if (ChannelStateManager.getNotificationSettingForRoomid(mContext, mPayload.getRoomId()) && !StringUtils.equals(
                ChannelStateManager.getCurrentActiveRoom(mContext), mPayload.getRoomId())) {
          new UnreadMessageTask().execute();
        }
      }
    }
  }

  public void showNotification() {
    // Types 5 and 6 are skipped here because their async tasks post them.
    if (mPayload != null && !isChannelNotificationType() && !isDMNotificationType()) {
      buildNotification();
    }
  }


  private boolean isChannelNotificationType() {
    return mPayload != null && mPayload.getPushNotificationType() == 6;
  }

  private boolean isDMNotificationType(){
    return mPayload != null && mPayload.getPushNotificationType() == 5;
  }

  private void buildNotification() {
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                                                    Context.NOTIFICATION_SERVICE);
    if (mBuilder != null) { //Shouldn't want for this to be null, but adding this just to be safe
      if(isGodNotification()){
        notificationManager.notify(GOD_NOTIFY_ME_ID, mBuilder.build());
      } else {
        notificationManager.notify(getNotifyId(), mBuilder.build());

        // Reached only through UpdateRoomCountTask, because showNotification skips type 5. It
        // records that a new direct message arrived.
        if (mPayload.getPushNotificationType() == 5) {
          ChannelStateManager.setNewMessageReceive(mContext, true);
        }
      }
    }
  }


  private int getNotifyId(){
    if (mPayload.getPushNotificationType() == 7) {
      // The current time in milliseconds is narrowed to int, so each meeting push gets a new id
      // and they stack.
      return (int) System.currentTimeMillis();
    } else if (mPayload.getPushNotificationType() == 5) {
      // Gives one notification per room, so a newer message replaces the older one. The room id
      // must parse as an int.
      return Integer.parseInt(mPayload.getRoomId());
    } else if (isChannelNotificationType()) {
      return CHANNEL_NOTIFY_ME_ID;
    } else {
      return NOTIFY_ME_ID;
    }
  }

  private void buildNotificationForChannel(ChannelNotificationDetails channelNotificationDetails) {
    // With no unread rooms to list, no summary is posted.
    if (channelNotificationDetails.mChannelNotificationMessages.size() > 0) {
      String title;
      // Picks the plural summary string when the unread total exceeds one, e.g. 3 rooms gives
      // "5 messages" when totals sum to 5.
      if (channelNotificationDetails.mTotalNotifications > 1) {
        title = mContext.getString(R.string.channel_notification_summary_messages);
      } else {
        title = mContext.getString(R.string.channel_notification_summary_message);
      }
      NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
      for (String message : channelNotificationDetails.mChannelNotificationMessages) {
        style.addLine(message);
      }
      style.setBigContentTitle(channelNotificationDetails.mTotalNotifications + " " + title);
      // The user name appears as the summary line under the inbox lines.
      style.setSummaryText(StateManager.getUsername(mContext));

      // For channel pushes, the earlier setup set only the content intent, so everything else
      // shown comes from here.
      mBuilder.setContentTitle(channelNotificationDetails.mTotalNotifications + " " + title)
              .setLargeIcon(UIUtils.getAppIconAsBitmap(mContext))
              .setSmallIcon(getIconForPushMessage())
              .setStyle(style)
              .setColor(UIUtils.getPrimaryColor(mContext))
              .setAutoCancel(true)
              .setGroup(GROUP_KEY_CHANNELS)
              .setGroupSummary(true)
              .setDefaults(Notification.DEFAULT_ALL);

      buildNotification();
    }
  }


  //Calculate the notification title based on the notification type.
  private String getNotificationTitle(){
    // Example: type 5 with fromUserName "x" gives "x " plus the sent_a_message string, and a null
    // name gives new_message. Other types with a null title fall back to the app name.
    return mPayload.getPushNotificationType() == 5
                    ? (mPayload.getFromUserName() == null ? mContext.getString(
                    R.string.new_message) : mPayload.getFromUserName() + " " + mContext.getString(R.string.sent_a_message))
                    : (mPayload.getTitle() == null ? mContext.getString(R.string.app_name) : mPayload.getTitle());
  }

  //Calculate notification content based on the notification type.
  private String getNotificationContentString(){
    String contentString;

    // For direct messages, the expanded text is just the sender name.
    if (mPayload.getPushNotificationType() == 5) {
      contentString = mPayload.getFromUserName();
    } else {
      String  details = mPayload.getDetails();
      contentString = mPayload.getAps();
      if (org.apache.commons.lang3.repacked.StringUtils.isNotBlank(details)) {
        // Example: aps "New like" with details "on your post" gives two lines. Blank details add
        // nothing.
        contentString = contentString + "\n" + details;
      }
    }

    return contentString;
  }

  //Dynamically configure the icon based on notification titles.
  @DrawableRes
  private int getIconForPushMessage() {
    // The checks run in order: chat types first, then exact title matches, then the god check. So
    // a titled alert never gets the god icon.
    return mPayload.getPushNotificationType() == 5 || mPayload.getPushNotificationType() == 6
            ? R.drawable.channel_chat_white
            : ("Mention Alert".equals(mPayload.getTitle()) || "Update Alert".equals(mPayload.getTitle())
            ? R.drawable.ic_stat_follow_checkin
            : ("Like Alert".equals(mPayload.getTitle())
            ? R.drawable.ic_stat_like
            : ("Comment Alert".equals(mPayload.getTitle())
            ? R.drawable.ic_stat_comment
            : (isGodNotification() ? R.drawable.ic_stat_godnotification : R.drawable.notifications_icon))));
  }

  private boolean isGodNotification(){
    // Depends on mCheckinId, which is set only in getPendingIntentForOtherCases, so it is true for
    // any payload with no checkin other than a meeting (7), a direct message (5) or a channel
    // summary (6), including route pushes.
    return StringUtils.isEmpty(mCheckinId) && mPayload.getPushNotificationType() != 7 && !isDMNotificationType()
            && !isChannelNotificationType();
  }

  // Extract the checkinId from the message so that the intent can grab the CommentFragment.
  private void handleNotificationTap() {
    PendingIntent pI;
    // Types outside 0 to 7 get no content intent.
    switch (mPayload.getPushNotificationType()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
        pI = getPendingIntentForOtherCases();
        mBuilder.setContentIntent(pI);
        break;
      case 5:
        if (StateManager.isLoggedIn(mContext)) {
          Intent chatFragmentIntent = MessagingActivity.createIntentForPush(mContext, mPayload.getRoomId(),
                  mPayload.getFromUserId(), mPayload.getMessageIndex());

          Intent roomListIntent = ChannelsRoomListActivity.createIntent(mContext);
          // The room list sits below the chat screen, so Back from the chat lands on it. Using the
          // room id as the request code keeps one pending intent per room. FLAG_CANCEL_CURRENT
          // replaces the extras of an older one.
          pI = TaskStackBuilder.create(mContext).addNextIntentWithParentStack(
                  roomListIntent).addNextIntent(chatFragmentIntent).getPendingIntent(Integer.parseInt(
                  mPayload.getRoomId()), PendingIntent.FLAG_CANCEL_CURRENT);
          mBuilder.setContentIntent(pI);
        } else {
          Intent loginIntent = OnboardingFlowActivity.createIntent(mContext);
          // Logged-out users are sent to onboarding instead of the chat.
          pI = PendingIntent.getActivity(mContext.getApplicationContext(), 1, loginIntent, PendingIntent.FLAG_CANCEL_CURRENT);
          mBuilder.setContentIntent(pI);
        }

        break;
      case 6:
        Intent channelIntent = TopicListActivity.createIntent(mContext);
        pI = PendingIntent.getActivity(mContext.getApplicationContext(), 1, channelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pI);
        break;
      default:
        break;
    }
  }

  private PendingIntent getPendingIntentForOtherCases() {
    PendingIntent pIntent;
    Intent intent;
    // A route takes priority over a checkin id, and then mCheckinId stays unset.
    if (StringUtils.isNotBlank(mPayload.getRoute())) {
      intent = RouteHelper.getIntentFromRoute(mPayload.getRoute(), mContext, null);
      pIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    } else {
      mCheckinId = String.valueOf(mPayload.getCheckinId());
      // A checkin id of 0 means there is no checkin to open, so the tap goes to onboarding.
      if (!"0".equals(mCheckinId)) {
        // The comments screen gets the activity-id form, and that form is what stays in
        // mCheckinId.
        mCheckinId = ActivityFeedItem.createActivityIdFromCheckinId(mCheckinId);
        intent = CheckinCommentsFragment.createIntent(mContext, mCheckinId, null, true, NOTIFY_ME_ID);
        pIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The Comment action reuses the tap's pending intent.
        mBuilder.addAction(R.drawable.comment, "Comment", pIntent);
      } else {
        intent = OnboardingFlowActivity.createIntent(mContext);
        pIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      }
    }

    return pIntent;
  }


  private void handleProcessingForNotificationType() {
    if (mPayload != null) {
      // Type 4 forces a user data sync and records a waitlist checkpoint before any builder
      // exists.
      if (mPayload.getPushNotificationType() == 4) {
        doUserSync(true);
        trackWaitlistCheckpoint();
      }

      if (mPayload.getPushNotificationType() == 5) {
        String activeRoomId = ChannelStateManager.getCurrentActiveRoom(
                WelreTorApplication.getInstance());
        // The open room already shows this message, so no builder is made and mBuilder stays null.
        if (StringUtils.isNotBlank(activeRoomId) && activeRoomId.equals(mPayload.getRoomId())) {
          return;
        }
      }
      buildNotificationBuilder();
    }
  }

  private void doUserSync(boolean forceSync) {
    UserDumpFetcher.fetchDump(null, forceSync);
  }

  private void trackWaitlistCheckpoint() {
    if (mPayload.getRoute() != null) {
      // The item id is the last segment, so "sessions/42" gives "42". A route of "/" splits into
      // an empty array, which the length check covers.
      String[] routeParts = mPayload.getRoute().split("/");
      if (routeParts.length > 0) {
        String itemId = routeParts[routeParts.length - 1];
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("waitListSessionAdded")
                .addMetadata("ItemId", itemId)
                .track();
      }
    }
  }


  private class UnreadMessageTask extends AsyncTask<Void, Void, ChannelNotificationDetails> {

    @Override
    protected ChannelNotificationDetails doInBackground(Void... params) {
      List<String> channelNotificationMessages = new ArrayList<>();
      int totalNotications = 0;
      ChannelUnreadMessageHandler channelUnreadMessageHandler = new ChannelUnreadMessageHandler(
              mContext);
      // Loads every room's unread count first, then adds this push's message, so the map covers
      // all rooms including this one.
      channelUnreadMessageHandler.getAllChannelUnreadMessageCount();
      channelUnreadMessageHandler.updateRoomMessageCount(mPayload.getRoomId(),
              mPayload.getMessageIndex());
      HashMap<String, ChannelNotificationRoom> unreadMessageMap =
              channelUnreadMessageHandler.getRoomUnreadMessageMap();
      Set<String> roomids = unreadMessageMap.keySet();
      for (String roomId : roomids) {
        ChannelNotificationRoom channelModel = unreadMessageMap.get(roomId);
        // Only rooms with unread messages and notifications switched on count toward the total and
        // get a line.
        if (channelModel.getUnreadMessage() > 0 && ChannelStateManager.getNotificationSettingForRoomid(
                mContext, roomId)) {
          totalNotications = totalNotications + channelModel.getUnreadMessage();
          if (channelModel.getUnreadMessage() > 1) {
            // Example: room "General" with 3 unread gives "General: 3 " plus the plural string. A
            // count of 1 uses the singular string.
            channelNotificationMessages.add(channelModel.getTitle()
                    + ": "
                    + channelModel.getUnreadMessage()
                    + " "
                    + mContext.getString(R.string.individual_channel_notification_messages));
          } else if (channelModel.getUnreadMessage() == 1) {
            channelNotificationMessages.add(channelModel.getTitle()
                    + ": "
                    + channelModel.getUnreadMessage()
                    + " "
                    + mContext.getString(R.string.individual_channel_notification_message));
          }
        }
      }
      ChannelNotificationDetails channelNotificationDetails = new ChannelNotificationDetails();
      channelNotificationDetails.mTotalNotifications = totalNotications;
      channelNotificationDetails.mChannelNotificationMessages = channelNotificationMessages;
      return channelNotificationDetails;
    }

    @Override
    protected void onPostExecute(ChannelNotificationDetails channelNotificationDetails) {
      // Runs on the main thread after counting finishes, so it can use the builder safely.
      buildNotificationForChannel(channelNotificationDetails);
    }
  }

  private class UpdateRoomCountTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      ChannelUnreadMessageHandler channelUnreadMessageHandler = new ChannelUnreadMessageHandler(
              mContext);
      channelUnreadMessageHandler.updateRoomMessageCount(mPayload.getRoomId(),
              mPayload.getMessageIndex());
      return null;
    }

    @Override
    protected void onPostExecute(Void arg) {
      // Posts the direct message only after the room count update has finished.
      buildNotification();
    }
  }

  /**
   * Holds UnreadMessageTask's result. It starts with no lines and a zero total.
   */
  private class ChannelNotificationDetails {
    List<String> mChannelNotificationMessages = new ArrayList<>();
    int mTotalNotifications = 0;
  }
}
