package me.welretor.module;

import android.content.Context;

import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.api.RequestExecutor;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.job.channels.BlockUserJob;
import me.welretor.job.channels.ChannelJoinJob;
import me.welretor.job.channels.ChannelSendMessageJob;
import me.welretor.job.channels.RoomCreationJob;
import me.welretor.job.channels.SessionChannelCreationJob;

/**
 * The server's services: the ServiceProvider that ServerApi calls through, and the channel jobs
 * that get the ChannelService injected. complete = false because ServiceInfo comes from
 * AppModule. A class added to injects needs its "members/" key in the adapter's INJECTS too.
 */
@dagger.Module(complete = false, injects = {
        ServiceProvider.class,
        BlockUserJob.class,
        ChannelJoinJob.class,
        ChannelSendMessageJob.class,
        RoomCreationJob.class,
        SessionChannelCreationJob.class
        }, library = true)
public class ApiModule {

    /**
     * Takes the context like the other modules of Modules.list; none of its bindings needs it.
     */
    public ApiModule(Context context) {
    }

    @Provides
    @Singleton
    ServiceProvider provideServiceProvider(RequestExecutor requestExecutor, ServiceInfo serviceInfo) {
        return new JsonServiceProvider(requestExecutor, serviceInfo);
    }
}
