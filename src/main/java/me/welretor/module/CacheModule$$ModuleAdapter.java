/*
 * Describes CacheModule to Dagger's runtime: the classes it may inject, its flags, and three
 * bindings, one each for the chat manager, the cache manager and the database. getBindings
 * registers each binding under the fully qualified name of its type. Each binding's get simply
 * calls the matching method of the module instance passed in. None of the three needs attach or
 * getDependencies, because the module's methods take no arguments.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.cache.channels.MessagingManager;
import me.welretor.cache.service.CacheManager;
import me.welretor.db.DDSquidDatabase;

/**
 * A manifest of {@link me.welretor.module.CacheModule}, in the form Dagger's code generator
 * writes (the build runs no generator).
 */
public final class CacheModule$$ModuleAdapter extends ModuleAdapter<CacheModule> {
  /**
   * Each entry is "members/" plus a fully qualified class name. It lists the classes whose fields
   * Dagger may inject through this module and must name the same classes as the annotation's
   * injects, or their injection fails to resolve.
   */
  private static final String[] INJECTS = { "members/me.welretor.cache.channels.MessagingManager", "members/me.welretor.ui.channels.MessagingActivity", "members/me.welretor.ui.channels.ChannelRoomNetworkAdapter", "members/me.welretor.ui.channels.ChannelMessagingFragment", "members/me.welretor.ui.channels.SessionMessagingFragment", "members/me.welretor.ui.channels.DirectMessagingFragment", "members/me.welretor.ui.channels.ChannelsRoomListFragment", "members/me.welretor.ui.channels.ChannelJoinButton", "members/me.welretor.ui.channels.ChannelAdapter", "members/me.welretor.ui.channels.BaseChatAdapter", "members/me.welretor.views.SocialAutoCompleteTextView", "members/me.welretor.views.activityfeed.FavoriteActivityInfoView", "members/me.welretor.db.dao.MeetingDAO", "members/me.welretor.db.dao.SessionNoteDAO", "members/me.welretor.db.dao.AttendeeScanDAO", "members/me.welretor.db.dao.CollateralDao", "members/me.welretor.db.dao.ProductDao", "members/me.welretor.db.dao.TargetedOfferDAO", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * The INCLUDES and STATIC_INJECTIONS arrays are empty, so this module brings in no other modules
   * and injects no static fields.
   */
  public CacheModule$$ModuleAdapter() {
    // overrides false, complete false, library true, as on CacheModule.
    super(CacheModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * The string keys must equal the fully qualified names of the provided types. A class asking for
   * DDSquidDatabase, for instance, is matched through the key "me.welretor.db.DDSquidDatabase".
   */
  @Override public void getBindings(BindingsGroup map, CacheModule module) {
    map.contributeProvidesBinding("me.welretor.cache.channels.MessagingManager", new ProvideMessagingManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.cache.service.CacheManager", new ProvideCacheManagerProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.db.DDSquidDatabase", new ProvideDDSquidDatabaseProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.CacheModule#provideMessagingManager()}.
   */
  public static final class ProvideMessagingManagerProvidesAdapter extends ProvidesBinding<MessagingManager>
      implements Provider<MessagingManager> {
    private final CacheModule module;

    public ProvideMessagingManagerProvidesAdapter(CacheModule module) {
      // Passing true for singleton, together with setLibrary, mirrors the @Singleton and library
      // settings of the module method.
      super("me.welretor.cache.channels.MessagingManager", true, "me.welretor.module.CacheModule", "provideMessagingManager");
      this.module = module;
      setLibrary(true);
    }

    /**
     * get calls the module on every call. Sharing a single instance comes from the singleton flag
     * given to super, which the linker honours when it scopes the binding.
     */
    @Override public MessagingManager get() {
      return module.provideMessagingManager();
    }
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.CacheModule#provideCacheManager()}.
   */
  public static final class ProvideCacheManagerProvidesAdapter extends ProvidesBinding<CacheManager>
      implements Provider<CacheManager> {
    private final CacheModule module;

    public ProvideCacheManagerProvidesAdapter(CacheModule module) {
      super("me.welretor.cache.service.CacheManager", true, "me.welretor.module.CacheModule", "provideCacheManager");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns whatever provideCacheManager builds. With the singleton flag, the graph keeps and
     * reuses the first instance.
     */
    @Override public CacheManager get() {
      return module.provideCacheManager();
    }
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.CacheModule#provideDDSquidDatabase()}.
   */
  public static final class ProvideDDSquidDatabaseProvidesAdapter extends ProvidesBinding<DDSquidDatabase>
      implements Provider<DDSquidDatabase> {
    private final CacheModule module;

    public ProvideDDSquidDatabaseProvidesAdapter(CacheModule module) {
      super("me.welretor.db.DDSquidDatabase", true, "me.welretor.module.CacheModule", "provideDDSquidDatabase");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Delegates to the module, which opens the database with the context that the module holds.
     */
    @Override public DDSquidDatabase get() {
      return module.provideDDSquidDatabase();
    }
  }
}
