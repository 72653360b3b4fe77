/*
 * Supplies the app's background job manager and event queue manager as singletons, both built from
 * the Context passed to the constructor. It also lists the many UI and service classes whose
 * fields this graph may inject. The module is marked incomplete because the event queue manager
 * needs a ServiceInfo that this module doesn't provide. It therefore only works inside a graph
 * that also holds AppModule or another source of that binding.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.action.Reviewer;
import me.welretor.analytics.DDTrackerService;
import me.welretor.api.impl.base.BaseService;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.EventQueueManager;
import me.welretor.api.network.NetworkRequester;
import me.welretor.job.ApiJobManager;
import me.welretor.ui.BaseUserListFragment;
import me.welretor.ui.CheckinCommentsFragment;
import me.welretor.ui.ItemInfoFragment;
import me.welretor.ui.LeaderBoardFragment;
import me.welretor.ui.activityfeed.HashtagFeedFragmentActivity;
import me.welretor.ui.agenda.AgendaCursorAdapter;
import me.welretor.ui.agenda.MyAgendaAdapter;
import me.welretor.ui.agenda.NestedAgendaAdapter;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.agenda.details.ContextualButtonManager;
import me.welretor.ui.cards.SatisfactionCardActivityInfoView;
import me.welretor.ui.channels.ChannelsAttendeeListFragment;
import me.welretor.ui.channels.ChannelsProfileCardDialogFragment;
import me.welretor.ui.channels.FollowRecommendationListAdapter;
import me.welretor.ui.dialog.CommentDialogFragment;
import me.welretor.ui.exhibitor.boothstaff.BoothStaffListFragment;
import me.welretor.ui.exhibitor.collateral.CollateralItemRow;
import me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment;
import me.welretor.ui.exhibitor.details.SendMessageFragment;
import me.welretor.ui.image.GalleryImageFragment;
import me.welretor.ui.itemlists.CUsersListFragment;
import me.welretor.ui.itemlists.ConnectionsListFragmnet;
import me.welretor.ui.map.MapsBoothHeaderView;
import me.welretor.ui.notes.NoteCard;
import me.welretor.ui.speaker.details.SpeakerDetailsFragment;
import me.welretor.ui.user.profilev2.ProfileHeroShotView;
import me.welretor.ui.user.profilev2.ProfileV2Fragment;
import me.welretor.views.activityfeed.CheckinInfoView;
import me.welretor.views.activityfeed.FollowingActivityInfoView;

/**
 * complete = false lets the module link while ServiceInfo is missing here, and library = true
 * stops Dagger from reporting bindings that none of the listed classes use. Each class added to
 * injects also needs a matching members/ key in the adapter's INJECTS list.
 */
@dagger.Module(complete = false, injects = { 
		NetworkRequester.class, 
		BaseService.class, 
		HashtagFeedFragmentActivity.class,
		AgendaCursorAdapter.class,
		ContextualButtonManager.class,
		CheckinInfoView.class,
		GalleryImageFragment.class,
		CheckinCommentsFragment.class,
		BaseUserListFragment.class,
		FollowingActivityInfoView.class,
		CUsersListFragment.class,
		ConnectionsListFragmnet.class,
		ItemInfoFragment.class,
		Reviewer.class,
		MapsBoothHeaderView.class,
		CommentDialogFragment.class,
		DDTrackerService.class,
		LeaderBoardFragment.class,
		SpeakerDetailsFragment.class,
		ProfileHeroShotView.class,
		ProfileV2Fragment.class,
		SatisfactionCardActivityInfoView.class,
		SendMessageFragment.class,
		ExhibitorDetailsFragment.class,
		ChannelsProfileCardDialogFragment.class,
		ChannelsAttendeeListFragment.class,
		BoothStaffListFragment.class,
		CollateralItemRow.class,
		NoteCard.class,
		AttendeeScanActivity.class,
		FollowRecommendationListAdapter.class,
		NestedAgendaAdapter.class,
		MyAgendaAdapter.class
		}, library = true)
public class NetworkModule {
	// Kept for the provide methods, and handed unchanged to both getInstance calls.
	private final Context appContext;

	public NetworkModule(Context context) {
		this.appContext = context;

	}

	@Provides
	@Singleton
	ApiJobManager provideJobManager() {
		// @Singleton makes Dagger call this at most once per graph and reuse the returned manager.
		return ApiJobManager.getInstance(appContext);
	}

	@Provides
	@Singleton
    EventQueueManager provideEventQueueManager(ServiceInfo info) {
		// info comes from the ServiceInfo binding in AppModule. It is null when the properties
		// asset could not be read, and that null is passed straight to getInstance.
		return EventQueueManager.getInstance(appContext, info);
	}

}
