package me.welretor.job;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

/**
 * The one job queue of the app: jobs that call the server, kept on disk when persistent and run
 * when the network is there.
 */
public class ApiJobManager extends JobManager {

    private static ApiJobManager sInstance;

    private ApiJobManager(Context context) {
        super(context, new Configuration.Builder(context)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build());
    }

    public static synchronized ApiJobManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApiJobManager(context.getApplicationContext());
        }
        return sInstance;
    }
}
