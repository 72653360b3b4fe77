/*
 * Turns grid entries from the event's cloud configuration into navigation config maps and handles
 * taps on menu entries. The constructor loads the grid list and refreshes the shared
 * people-matching flag. A tap resolves the position to its grid and builds the map with
 * getMicroAppConfig. It then lets the host activity reset its UI, passes the map to the callback
 * and saves the position as the selected menu item. For each micro app type, getMicroAppConfig
 * sets exactly one of a fragment instance or an activity class and leaves the other null.
 */
package me.welretor.views.microappnavigation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.MicroApps;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Admin;
import me.welretor.model.Grid;
import me.welretor.model.MicroAppsProperty;
import me.welretor.ui.AboutFragment;
import me.welretor.ui.ActivityFeedFragment;
import me.welretor.ui.BadgesFragment;
import me.welretor.ui.ConnectionsTabFragment;
import me.welretor.ui.DDPreferencesFragmentActivity;
import me.welretor.ui.LeadScannerActivity;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.ListRouterFragment;
import me.welretor.ui.MapsActivity;
import me.welretor.ui.MicroAppErrorFragment;
import me.welretor.ui.PeopleMatchingFragment;
import me.welretor.ui.QRCodeActivity;
import me.welretor.ui.SurveyListFragment;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.VenueMapFragment;
import me.welretor.ui.ViewPagerCallbacks;
import me.welretor.ui.WebSiteFragment;
import me.welretor.ui.agenda.AgendaViewFragment;
import me.welretor.ui.attendeebadge.AttendeeBadgeFragment;
import me.welretor.ui.bookmarks.BookmarksListFragment;
import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.TopicListActivity;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.FileLinksListFragment;
import me.welretor.ui.itemlists.SubjectListFragment;
import me.welretor.ui.meetings.MeetingActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.photofeed.PhotoFeedFragment;
import me.welretor.ui.poll.PollListFragment;
import me.welretor.ui.targetedoffers.TargetedOfferListFragmentActivity;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class MicroappNavigationClickHandler implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Called after a tap has been handled, with the built config map and the tapped view.
	 */
	public static interface MicroAppSelectedCallback
	{
		void onItemSelected(Map<String, Object> config, View v);
	}
	/**
	 * Static, so every instance and getMicroAppConfig share it; each constructor overwrites it,
	 * and the USERS case reads whatever value the latest constructor stored.
	 */
	private static boolean isPeopleMactingEnabled;
	/**
	 * -1 means there is no fixed position, and then onClick does nothing.
	 */
	int mPosition = -1;
	/**
	 * Starts empty, so a missing event config sends every tap to the error branch instead of
	 * throwing.
	 */
	List<Grid> mGridList = new ArrayList<Grid>();
	private Context mContext;
	/**
	 * Holds the map built for the most recent valid tap.
	 */
	Map<String,Object> config;
	MicroAppSelectedCallback callback;

	public MicroappNavigationClickHandler(Context context, MicroAppSelectedCallback callback)
	{
		this(context, -1, callback);
	}

	public MicroappNavigationClickHandler(Context context, int position, MicroAppSelectedCallback callback)
	{
		isPeopleMactingEnabled = CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.ENABLE_PEOPLE_MATCHING);
		mPosition = position;
		this.callback = callback;
		mContext = context;
		// This local Admin hides the field of the same name; the grid list is replaced only when
		// both the config and its configuration are present.
		Admin config = CloudConfigFileManager.getEventConfig(mContext);
		if (config != null && config.getConfiguration() != null)
		{
			mGridList = config.getConfiguration().getGrid();
		}
	}

	/**
	 * Each case sets only the values it needs, and the map is assembled once after the switch, so
	 * a new micro app type only needs a case here.
	 */
	public static Map<String, Object> getMicroAppConfig(Grid currentGrid, Context context)
	{
		Map<String,Object> configHashMap = new LinkedHashMap<String,Object>();
		List<Map<String, Fragment>> fragmentListMap = null;
		// Defaults to true, so the cases that never set it (POLL, SURVEY, CHANNELS, MESSAGES,
		// QRCODESCANNER, MEETINGS, TARGETEDOFFERS) require login.
		boolean loginRequired = true;
		String args = null;
		String activityTitle = currentGrid.getTitle();
		Fragment frag = null;
		Class activityName = null;
		boolean isListNavigation = false;
		String icon = currentGrid.getIcon();
		MicroAppsProperty property = currentGrid.getMicroAppsProperty();

		// The grid must carry a property with a non-null type, because switching on a null enum
		// throws NullPointerException; types with no case get the error fragment.
		switch (property.getMicroApps())
		{

			case ABOUT:
				loginRequired = false;
				frag = new AboutFragment();
				break;
			case TOPIC:
				loginRequired = true;
				args = property.getId();
				// Topics titled agenda or schedule, in any letter case, open the agenda screen;
				// all other topics go through the list router with the topic id and title.
				if(StringUtils.equalsIgnoreCase(activityTitle, "agenda") || StringUtils.equalsIgnoreCase(activityTitle, "schedule"))
				{
					frag = new AgendaViewFragment();
				}
				else
				{
					frag = ListRouterFragment.createInstance(args, activityTitle);
				}
				break;
			case PROFILE:
				loginRequired = true;
				frag = new ProfileV2Fragment();
				// args is the user-table URI for the current user, built from the stored user id.
				args = UserTable.buildGetByUserId(StateManager.getUserId(context).toString()).toString();
				break;
			case AGENDA:
				loginRequired = true;
				args = property.getId();
				frag = new AgendaViewFragment();
				break;
			case AGENDAGROUP:
			case SUBJECTS:
				loginRequired = true;
				frag = new SubjectListFragment();
				args = property.getId();
				break;
			case USERS:
				// With people matching on and no group chosen yet, the matching screen comes first
				// and then continues to the user list.
				if(isPeopleMactingEnabled && !StateManager.hasUserSelectedGroup(context))
				{
					frag = PeopleMatchingFragment.createFragment(false);
					((PeopleMatchingFragment) frag).setContinueToFragment(CUsersListFragment.createFragment());
				}
				else
				{
					frag = CUsersListFragment.createFragment();
				}
				loginRequired = true;
				break;
			case FRIENDS:
				loginRequired = true;
				frag = ConnectionsTabFragment.createInstance(StateManager.getUserId(context) + "", 0);
				break;

			case WEB:
				// An Android URL containing templates/eventbadge.aspx, in any case, opens the
				// badge screen; a blank URL skips this test and goes to the web fragment.
				if (StringUtils.isNotBlank(currentGrid.getUrl().getAndroid())
						&& currentGrid.getUrl().getAndroid().toLowerCase().contains("templates/eventbadge.aspx"))
				{
					frag = AttendeeBadgeFragment.createInstance(currentGrid.getUrl().getAndroid());
				}
				else
				{
					frag = WebSiteFragment.createFragment(currentGrid.getUrl().getAndroid(), true);
				}
				loginRequired = false;
				break;

			case ITEM:
				activityName = ItemDetailsFragmentActivity.class;
				args = property.getId();
				loginRequired = true;
				break;
			case LEADS:
				loginRequired = true;
				activityName = LeadScannerActivity.class;
				break;

			case LEADERBOARD:
				frag = new LeaderBoardFragment();
				loginRequired = true;
				break;

			case PHOTOFEED:
				frag = new PhotoFeedFragment();
				loginRequired = false;
				break;

			case SETTINGS:
				loginRequired = true;
				activityName = DDPreferencesFragmentActivity.class;
				break;

			case FAVORITES:
				loginRequired = true;
				frag = new BookmarksListFragment();
				break;

			case UPDATE:
				loginRequired = true;
				activityName = UpdateFragmentActivity.class;
				break;

			case ACTIVITYFEED:
			case UNIVERSALFEED:
				loginRequired = true;
				// Both feed types pass the activity-group content URI as args.
				args = ActivityGroupTable.CONTENT_URI.toString();
				frag = new ActivityFeedFragment();
				break;
			case POLL:
				frag = new PollListFragment();
				break;
			case BADGES:
				frag = BadgesFragment.createFragment(StateManager.getUserId(context), false);
				loginRequired = true;
				break;

			case SURVEY:
				frag = new SurveyListFragment();
				break;
			case TOPICINFO:
				args = property.getId();
				frag = new FileLinksListFragment();
				loginRequired = true;
				break;

			case MAP:
				// The older venue map fragment is used only when USE_OLD_MAP is set (default
				// false); otherwise the maps activity opens.
				if (CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.USE_OLD_MAP, false))
				{
					frag = new VenueMapFragment();
				} else {
					activityName = MapsActivity.class;
				}
				loginRequired = true;
				break;

			case CHANNELS:
				activityName = TopicListActivity.class;
				break;
			case MESSAGES:
				activityName = ChannelsRoomListActivity.class;
				break;

			case QRCODESCANNER:
				activityName = QRCodeActivity.class;
				break;

			case MEETINGS:
				activityName = MeetingActivity.class;
				break;

			case TARGETEDOFFERS:
				activityName = TargetedOfferListFragmentActivity.class;
				break;

			default:
				frag = new MicroAppErrorFragment();
		}
		configHashMap.put("activityName", activityName);
		configHashMap.put("ARGS", args);
		// Stored as the string "true" or "false", not as a Boolean, so readers must parse it.
		configHashMap.put("loginRequired", loginRequired+"");
		configHashMap.put("TITLE", activityTitle);
		configHashMap.put("fragment", frag);
		configHashMap.put("isListNavigation", isListNavigation);
		configHashMap.put("icon",icon);
		configHashMap.put("grid",currentGrid);

		if(isListNavigation)
		{
			configHashMap.put("fragmentListConfig", fragmentListMap);
		}
		return configHashMap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// Positions outside the grid list log an error and show a generic toast instead of
		// navigating; with five grids, position 5 fails, and any position fails when the list is
		// empty.
		if (position >= 0 && mGridList.size() > position)
		{
			config = getMicroAppConfig(mGridList.get(position),mContext);
			handleMicroAppClick(config);
			// The host UI is reset before the callback runs, and the selected menu item is saved
			// after it.
			if (callback != null)
			{
				callback.onItemSelected(config, v);
			}
			StateManager.setMenuSelectedItem(mContext, position);
		}
		else
		{
			DDLog.e(DDLog.DEFAULT_TAG, "Menu position "+position+" does not exist");
			Toast.makeText(mContext, mContext.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (mPosition != -1)
		{
			// Reuses the list path with no adapter view, which onItemClick never reads.
			onItemClick(null, v, mPosition, 0);
		}
	}

	/**
	 * Resets whichever host UI the context supports and leaves other contexts alone; the config
	 * argument is not read.
	 */
	private void handleMicroAppClick(Map<String, Object> config)
	{
		if (mContext instanceof ViewPagerCallbacks)
		{
			ViewPagerCallbacks activity = (ViewPagerCallbacks) mContext;
			activity.hideViewPager();
		}

		if(mContext instanceof LeadListFragmentActivity)
		{
			LeadListFragmentActivity leadListFragmentActivity = (LeadListFragmentActivity) mContext;
			leadListFragmentActivity.clearLeadActivityUI();
		}
	}
}
