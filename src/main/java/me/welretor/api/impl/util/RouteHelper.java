/*
 * Turns an in-app route string into a Route model and then into an Android Intent for the screen
 * that shows it. getIntentFromRoute always parses first through getRouteModelFromRoute, then
 * switches on the resulting type. Parsing treats an http or https first segment as a web link, and
 * takes the second segment of a tt or dd route as the type, with later segments as ids.
 */
package me.welretor.api.impl.util;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import me.welretor.StateManager;
import me.welretor.ibeacon.ShowupAndShowItemActionActivity;
import me.welretor.model.ListConfig;
import me.welretor.model.Route;
import me.welretor.ui.AboutConfirmationFragmentActivity;
import me.welretor.ui.ActivityFeedFragmentActivity;
import me.welretor.ui.AgendaListFragmentActivity;
import me.welretor.ui.BookmarksFragmentActivity;
import me.welretor.ui.LeaderboardActivity;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.StartSurveyFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.channels.TopicListActivity;
import me.welretor.ui.meetings.MeetingActivity;
import me.welretor.ui.meetings.MeetingDetailsFragmentActivity;
import me.welretor.ui.phone.CheckinCommentsFragmentActivity;
import me.welretor.ui.phone.ConnectionsFragmentActivity;
import me.welretor.ui.phone.FileLinksListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.ItemsWithDescriptionFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.phone.MicroAppErrorFragmentActivity;
import me.welretor.ui.phone.PhotoFeedFragmentActivity;
import me.welretor.ui.phone.ProfileDisplayFragmentActivity;
import me.welretor.ui.phone.UsersFragmentActivity;
import me.welretor.ui.phone.WebsiteFragmentActivity;
import me.welretor.ui.poll.PollFragmentActivity;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class RouteHelper {

    public static Route getRouteModelFromRoute(String route) {
        Route routeModel = new Route();
        if (route != null && route.length() > 0) {
            String[] splitRoute = route.split("/+");
            if (splitRoute.length >= 2) {
                try {
                    // For a web link the whole original string, not a segment, is kept as the item
                    // id, so the full URL, query included, is what the web screen receives.
                    if (splitRoute[0].toLowerCase(Locale.US).startsWith("http")) {
                        routeModel.setType(Route.RouteType.WEB);
                        routeModel.setItemId(route);
                    } else if (splitRoute[0].toLowerCase(Locale.US).startsWith("tt")
                            || splitRoute[0].toLowerCase(Locale.US).startsWith("dd")) {
                        // The second segment is passed as text to Route's string type setter. A
                        // first segment starting with anything other than http, tt or dd leaves
                        // the type null, so the route ends as ERROR.
                        routeModel.setType(splitRoute[1]);

                        if ("survey".equals(splitRoute[1].toLowerCase(Locale.US))) {
                            if (StringUtils.isBlank(splitRoute[2]) || "0".equalsIgnoreCase(splitRoute[2])) {
                                throw new MalformedDDUrlException();
                            }

                            // The check runs over the whole route, ignoring case, so "v2"
                            // anywhere, even inside an id, makes the route an ERROR.
                            if (StringUtils.containsIgnoreCase(route, "v2")) {
                                throw new MalformedDDUrlException();
                            }

                            routeModel.setSurveyId(splitRoute[2]);

                            if (splitRoute.length == 4 && !"0".equalsIgnoreCase(splitRoute[3])) {
                                routeModel.setItemId(splitRoute[3]);
                            } else {
                                routeModel.setItemId(null);
                            }
                        }  else if (splitRoute.length >= 3) {
                            if ("channels".equals(splitRoute[1].toLowerCase(Locale.US))) {
                                routeModel.setRoomId(splitRoute[2]);
                            } else if ("meetings".contains(splitRoute[1].toLowerCase(Locale.US))) {
                                routeModel.setType("meetings");

                                routeModel.setMeetingId(splitRoute[2]);
                            } else {
                                routeModel.setItemId(splitRoute[2]);
                            }
                        }

                    }
                } catch (Exception e) {
                    // Errors from the Route setters and from the checks above all land here. Any
                    // ids already set stay on the model, but its type is forced to ERROR.
                    DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
                    routeModel.setType(Route.RouteType.ERROR);
                }
            }
        }
        if (routeModel.getType() == null) {
            routeModel.setType(Route.RouteType.ERROR);
        }
        return routeModel;
    }


    /**
     * activityId is forwarded only to the survey and item screens. Routes without an id segment
     * hand null ids to the screens below.
     */
    public static Intent getIntentFromRoute(String route, Context context, String activityId) {
        Intent intent;
        Route routeModel = getRouteModelFromRoute(route);
        switch (routeModel.getType()) {
            case WEB:
                intent = new Intent(context, WebsiteFragmentActivity.class);
                // The full URL goes in under ARGS together with the embed flag. CLEAR_TOP closes
                // any activities above an existing instance of this screen in the task.
                intent.putExtra("ARGS", routeModel.getItemId());
                intent.putExtra("embedGoogleDocUrl", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case SURVEY:
                intent = StartSurveyFragmentActivity.createIntent(context, routeModel.getSurveyId(), routeModel.getItemId(), activityId);
                break;

            case POLL:
                intent = PollFragmentActivity.createIntent(context, routeModel.getItemId());
                break;

            case AGENDA:
                intent = AgendaListFragmentActivity.createIntent(context, routeModel.getItemId());
                break;

            case ITEM:
                intent = ItemDetailsFragmentActivity.createItemDetailsIntent(routeModel.getItemId(), context, activityId);
                break;


            case PROFILE:
                intent = ProfileDisplayFragmentActivity.createProfileActivityIntent(routeModel.getItemId(), context);
                break;

            // CHECKIN and ACTIVITY build the same comments intent from the item id.
            case CHECKIN:
                intent = CheckinCommentsFragmentActivity.createIntent(context, null, routeModel.getItemId(), null, false);
                break;

            case ACTIVITY_FEED:
                intent = ActivityFeedFragmentActivity.createIntent(context);
                break;

            case ACTIVITY:
                intent = CheckinCommentsFragmentActivity.createIntent(context, null, routeModel.getItemId(), null, false);
                break;

            case TOPICINFO:
                intent = FileLinksListFragmentActivity.createIntent(context, routeModel.getItemId());
                break;

            case UPDATE:
                intent = UpdateFragmentActivity.createIntent(context, routeModel.getItemId());
                break;

            case SHOWUP:
                intent = ShowupAndShowItemActionActivity.createIntent(context, routeModel.getItemId());
                break;

            case HASHTAG:
                intent = HashtagFeedFragmentActivity.createIntent(context, routeModel.getItemId());
                break;
            case ERROR:
                // The raw route string, not the parsed model, goes to the error screen.
                intent = MicroAppErrorFragmentActivity.createIntent(context, route);
                break;

            case ABOUT:
                intent = AboutConfirmationFragmentActivity.createIntent(context);
                break;

            case MAP:
                intent = MapsActivity.createIntent(context, routeModel.getItemId());
                break;
            case LEADERBOARD:
                intent = LeaderboardActivity.createIntent(context);
                break;
            case FRIENDS:
                // Any id in the route is ignored; the connections screen opens for the user id
                // StateManager holds for this context.
                intent = ConnectionsFragmentActivity.createConnectionsActivityIntent(StateManager.getUserId(context), context);
                break;

            case LEADS:
                intent = new Intent(context, LeadListFragmentActivity.class);
                break;

            case QRCODESCANNER:
                intent = new Intent(context, QRCodeActivity.class);
                break;

            case USERS:
                intent = UsersFragmentActivity.createUserListIntent(context);
                break;

            case TOPIC:
                ListConfig listConfig = new ListConfig();
                listConfig.setId(routeModel.getItemId());
                intent = ItemsWithDescriptionFragmentActivity.createIntent(context, listConfig, null);
                break;

            case PHOTOFEED:
                intent = new Intent(context, PhotoFeedFragmentActivity.class);
                break;

            case FAVORITES:
                intent = BookmarksFragmentActivity.createIntent(context);

                break;

            case MESSAGES:
                intent = ChannelsRoomListActivity.createIntent(context);
                break;

            case CHANNELS:
                // A room id from a channels route opens that room directly; without one, the topic
                // list is shown.
                if (StringUtils.isNotBlank(routeModel.getRoomId())) {
                    intent = MessagingActivity.createIntentChannelRoom(context, routeModel.getRoomId());
                } else {
                    intent = TopicListActivity.createIntent(context);
                }
                break;

            case MEETINGS:
                if (StringUtils.isNotEmpty(routeModel.getMeetingId())) {
                    intent = MeetingDetailsFragmentActivity.createIntent(context, routeModel.getMeetingId(), true);
                } else {
                    intent = new Intent(context, MeetingActivity.class);
                }

                // A timestamp action makes each meetings intent differ under Intent.filterEquals,
                // so the system does not treat it as identical to an earlier one.
                intent.setAction(Long.toString(System.currentTimeMillis()));
                break;

            default:
                intent = ActivityFeedFragmentActivity.createIntent(context);
                break;
        }

        return intent;
    }
}
