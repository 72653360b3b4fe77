/*
 * Describes ApiModule to Dagger's runtime: the classes it may inject, its module flags, and a
 * single binding that builds the ServiceProvider. Dagger first calls getBindings to register that
 * binding under its type key. attach then links the binding to the RequestExecutor and ServiceInfo
 * bindings, and get calls the module's method with their current values.
 */
package me.welretor.module;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;

/**
 * A manifest of {@link me.welretor.module.ApiModule}, in the form Dagger's code generator writes
 * (the build runs no generator).
 */
public final class ApiModule$$ModuleAdapter extends ModuleAdapter<ApiModule> {
  /**
   * Each entry is "members/" followed by a fully qualified class name, which is the key Dagger
   * uses for members injection of that class. The set must match the classes named in the module
   * annotation.
   */
  private static final String[] INJECTS = { "members/me.welretor.api.impl.ServiceProvider", "members/me.welretor.job.channels.BlockUserJob", "members/me.welretor.job.channels.ChannelJoinJob", "members/me.welretor.job.channels.ChannelSendMessageJob", "members/me.welretor.job.channels.RoomCreationJob", "members/me.welretor.job.channels.SessionChannelCreationJob", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ApiModule$$ModuleAdapter() {
    // overrides false, complete false, library true, as on ApiModule.
    super(ApiModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public void getBindings(BindingsGroup map, ApiModule module) {
    map.contributeProvidesBinding("me.welretor.api.impl.ServiceProvider", new ProvideServiceProviderProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding : {@link me.welretor.module.ApiModule#provideServiceProvider(RequestExecutor, ServiceInfo)}.
   */
  public static final class ProvideServiceProviderProvidesAdapter extends ProvidesBinding<ServiceProvider>
      implements Provider<ServiceProvider> {
    private final ApiModule module;
    private Binding<RequestExecutor> requestExecutor;
    private Binding<ServiceInfo> serviceInfo;

    public ProvideServiceProviderProvidesAdapter(ApiModule module) {
      // The arguments are the provided key, true for singleton to match @Singleton, and the module
      // and method names that Dagger shows in its messages.
      super("me.welretor.api.impl.ServiceProvider", true, "me.welretor.module.ApiModule", "provideServiceProvider");
      this.module = module;
      // Marks the binding as library, matching library = true on the module, so it is not reported
      // when nothing in the graph uses it.
      setLibrary(true);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      // attach must run before get. Until it runs, both dependency fields are null and get would
      // throw.
      requestExecutor = (Binding<RequestExecutor>) linker.requestBinding("me.welretor.api.RequestExecutor", ApiModule.class, getClass().getClassLoader());
      serviceInfo = (Binding<ServiceInfo>) linker.requestBinding("me.welretor.api.impl.base.ServiceInfo", ApiModule.class, getClass().getClassLoader());
    }

    /**
     * Reporting both bindings lets Dagger's graph check see that this binding depends on them.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(requestExecutor);
      getBindings.add(serviceInfo);
    }

    @Override public ServiceProvider get() {
      return module.provideServiceProvider(requestExecutor.get(), serviceInfo.get());
    }
  }
}
