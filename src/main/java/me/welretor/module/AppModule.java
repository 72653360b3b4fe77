/*
 * Defines the application-wide Dagger 1 module, which pulls in the cache, API and network modules
 * and supplies two singletons. One is the shared user context cache, and the other is a
 * ServiceInfo built from a properties file read from the app's assets. The file name and Context
 * given to the constructor are only read when Dagger first asks for ServiceInfo.
 */
package me.welretor.module;

import android.content.Context;
import android.content.res.AssetManager;

import dagger.Provides;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

import me.welretor.WebOAuthActivity;
import me.welretor.api.ServiceFactory;
import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.cache.UserContextCache;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.ui.poll.PollFragment;
import me.welretor.util.DDLog;
import me.welretor.util.OldEventPlumber;

@dagger.Module(includes = { CacheModule.class, ApiModule.class, NetworkModule.class }, injects = { PollFragment.class,
		OldEventPlumber.class, ApiRequest.class, WebOAuthActivity.class }, library = true)
public class AppModule {
    private Context context;
    private String propertyFile;

    public AppModule(String propertyFileName, Context context) {
        this.propertyFile = propertyFileName;
        this.context = context;
    }

    @Provides
    @Singleton
    UserContextCache provideUserContextCache() {
        return UserContextCacheImpl.getInstance();
    }

    @Provides
    @Singleton
     ServiceInfo provideServiceInfo() {
        // Stays null if the asset can't be opened or parsed. In that case null is returned and
        // handed to consumers such as NetworkModule's provideEventQueueManager.
        ServiceInfo serviceInfo = null;
        try {
            Properties props = new Properties();
            InputStream in = null;

            AssetManager mg = context.getResources().getAssets();
            in = mg.open(propertyFile);
            // The inner finally closes the stream even when load throws, and the outer catch then
            // logs the failure.
            try {
                props.load(in);
            } finally {
                in.close();
            }
            ServiceFactory factory = new ServiceFactory(props);
            serviceInfo = factory.getServiceInfo();
        } catch (IOException exception) {
            DDLog.e("AppModule", exception.getLocalizedMessage(), exception);
        }

        return serviceInfo;
    }
}
