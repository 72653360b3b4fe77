/*
 * Registers AppModule with the Dagger 1 object graph at runtime. The constructor gives Dagger the
 * members-injection keys, the included modules and the module flags, and getBindings adds one
 * binding for each @Provides method. Each nested binding keeps the AppModule instance it was built
 * with. When Dagger asks it for a value, it calls the matching provide method directly, so no
 * reflection is needed to reach those methods.
 */
package me.welretor.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.cache.UserContextCache;

/**
 * A manifest of {@link me.welretor.module.AppModule}.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  private static final String[] INJECTS = { "members/me.welretor.ui.poll.PollFragment", "members/me.welretor.util.OldEventPlumber", "members/me.welretor.api.impl.base.ApiRequest", "members/me.welretor.WebOAuthActivity", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { CacheModule.class, ApiModule.class, NetworkModule.class, };

  public AppModule$$ModuleAdapter() {
    // The arguments follow ModuleAdapter's order: no overrides, the included modules, then
    // complete set to true so Dagger checks that every dependency can be satisfied, then library
    // set to true so unused bindings are not reported.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup map, AppModule module) {
    // Dagger looks bindings up by these strings, so each key must equal the fully qualified name
    // of the provided type.
    map.contributeProvidesBinding("me.welretor.cache.UserContextCache", new ProvideUserContextCacheProvidesAdapter(module));
    map.contributeProvidesBinding("me.welretor.api.impl.base.ServiceInfo", new ProvideServiceInfoProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.AppModule#provideServiceInfo()}.
   * Used internally.
   */
  public static final class ProvideServiceInfoProvidesAdapter extends ProvidesBinding<ServiceInfo>
      implements Provider<ServiceInfo> {
    private final AppModule module;

    public ProvideServiceInfoProvidesAdapter(AppModule module) {
      // The true argument marks the binding as a singleton, matching @Singleton on
      // provideServiceInfo, so Dagger keeps the first result instead of calling get again.
      super("me.welretor.api.impl.base.ServiceInfo", true, "me.welretor.module.AppModule", "provideServiceInfo");
      this.module = module;
      setLibrary(true);
    }

    @Override public ServiceInfo get() {
      return module.provideServiceInfo();
    }
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.AppModule#provideUserContextCache()}.
   * Used internally.
   */
  public static final class ProvideUserContextCacheProvidesAdapter extends ProvidesBinding<UserContextCache>
      implements Provider<UserContextCache> {
    private final AppModule module;

    public ProvideUserContextCacheProvidesAdapter(AppModule module) {
      super("me.welretor.cache.UserContextCache", true, "me.welretor.module.AppModule", "provideUserContextCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public UserContextCache get() {
      return module.provideUserContextCache();
    }
  }
}
