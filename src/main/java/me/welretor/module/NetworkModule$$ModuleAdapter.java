/*
 * Registers NetworkModule with the Dagger 1 graph. The constructor passes its members-injection
 * keys and flags, and getBindings adds bindings for the job manager and the event queue manager.
 * The job-manager binding only forwards get to the module. The event-queue binding depends on
 * ServiceInfo, which this module does not provide. Dagger must therefore call attach to look that
 * binding up before get runs, and getDependencies reports it so the graph can be linked and
 * validated in order.
 */
package me.welretor.module;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.EventQueueManager;
import me.welretor.job.ApiJobManager;

/**
 * A manifest of {@link me.welretor.module.NetworkModule}.
 */
public final class NetworkModule$$ModuleAdapter extends ModuleAdapter<NetworkModule> {
  /**
   * Each members/ key lets the graph inject the fields of that class, so this list must stay in
   * step with the injects array on NetworkModule.
   */
  private static final String[] INJECTS = { "members/me.welretor.api.network.NetworkRequester", "members/me.welretor.api.impl.base.BaseService", "members/me.welretor.ui.activityfeed.HashtagFeedFragmentActivity", "members/me.welretor.ui.agenda.AgendaCursorAdapter", "members/me.welretor.ui.agenda.details.ContextualButtonManager", "members/me.welretor.views.activityfeed.CheckinInfoView", "members/me.welretor.ui.image.GalleryImageFragment", "members/me.welretor.ui.CheckinCommentsFragment", "members/me.welretor.ui.BaseUserListFragment", "members/me.welretor.views.activityfeed.FollowingActivityInfoView", "members/me.welretor.ui.itemlists.CUsersListFragment", "members/me.welretor.ui.itemlists.ConnectionsListFragmnet", "members/me.welretor.ui.ItemInfoFragment", "members/me.welretor.action.Reviewer", "members/me.welretor.ui.map.MapsBoothHeaderView", "members/me.welretor.ui.dialog.CommentDialogFragment", "members/me.welretor.analytics.DDTrackerService", "members/me.welretor.ui.LeaderBoardFragment", "members/me.welretor.ui.speaker.details.SpeakerDetailsFragment", "members/me.welretor.ui.user.profilev2.ProfileHeroShotView", "members/me.welretor.ui.user.profilev2.ProfileV2Fragment", "members/me.welretor.ui.cards.SatisfactionCardActivityInfoView", "members/me.welretor.ui.exhibitor.details.SendMessageFragment", "members/me.welretor.ui.exhibitor.details.ExhibitorDetailsFragment", "members/me.welretor.ui.channels.ChannelsProfileCardDialogFragment", "members/me.welretor.ui.channels.ChannelsAttendeeListFragment", "members/me.welretor.ui.exhibitor.boothstaff.BoothStaffListFragment", "members/me.welretor.ui.exhibitor.collateral.CollateralItemRow", "members/me.welretor.ui.notes.NoteCard", "members/me.welretor.ui.agenda.attendeescan.AttendeeScanActivity", "members/me.welretor.ui.channels.FollowRecommendationListAdapter", "members/me.welretor.ui.agenda.NestedAgendaAdapter", "members/me.welretor.ui.agenda.MyAgendaAdapter", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public NetworkModule$$ModuleAdapter() {
    // complete is false because ServiceInfo comes from outside this module: AppModule provides it
    // and includes this module. library is true so unused bindings raise no error.
    super(NetworkModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public void getBindings(BindingsGroup map, NetworkModule module) {
    map.contributeProvidesBinding("me.welretor.job.ApiJobManager", new ProvideJobManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.network.EventQueueManager", new ProvideEventQueueManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.NetworkModule#provideEventQueueManager(me.welretor.api.impl.base.ServiceInfo)}.
   * Used internally.
   */
  public static final class ProvideEventQueueManagerProvidesAdapter extends ProvidesBinding<EventQueueManager>
      implements Provider<EventQueueManager> {
    private final NetworkModule module;
    /**
     * Filled in by attach and null until then, so calling get before linking would fail.
     */
    private Binding<ServiceInfo> serviceInfo;

    public ProvideEventQueueManagerProvidesAdapter(NetworkModule module) {
      super("me.welretor.api.network.EventQueueManager", true, "me.welretor.module.NetworkModule", "provideEventQueueManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The binding is requested by key string. NetworkModule.class is recorded as the requester,
      // which Dagger names in its error if no ServiceInfo binding exists. The class loader passed
      // is the one that loaded this adapter.
      serviceInfo = (Binding<ServiceInfo>) linker.requestBinding("me.welretor.api.impl.base.ServiceInfo", NetworkModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // The binding goes into getBindings rather than injectMembersBindings because ServiceInfo is
      // passed as a method argument, not injected into fields.
      getBindings.add(serviceInfo);
    }

    @Override public EventQueueManager get() {
      // Fetches ServiceInfo from its binding and passes it to the module. If provideServiceInfo
      // returned null, that null is passed on.
      return module.provideEventQueueManager(serviceInfo.get());
    }
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.NetworkModule#provideJobManager()}.
   * Used internally.
   */
  public static final class ProvideJobManagerProvidesAdapter extends ProvidesBinding<ApiJobManager>
      implements Provider<ApiJobManager> {
    private final NetworkModule module;

    public ProvideJobManagerProvidesAdapter(NetworkModule module) {
      // Marked as a singleton, like the @Singleton provide method it wraps.
      super("me.welretor.job.ApiJobManager", true, "me.welretor.module.NetworkModule", "provideJobManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ApiJobManager get() {
      return module.provideJobManager();
    }
  }
}
