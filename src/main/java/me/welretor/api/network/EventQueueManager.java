package me.welretor.api.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.network.auth.SharedPrefIdentityCrendentialStore;

/**
 * Holds the Volley queues of the app: the API queue, whose stack signs every request with the
 * stored identity token, and the identity queue for the sign-in calls themselves.
 */
public class EventQueueManager {

    private static EventQueueManager sInstance;

    private final Context mContext;
    private final RequestQueue mRequestQueue;
    private final RequestQueue mIdentityRequestQueue;

    private EventQueueManager(Context context, ServiceInfo serviceInfo) {
        mContext = context;
        mRequestQueue = new RequestQueue(new NoCache(),
                new BasicNetwork(new ApiRequestStack(new SharedPrefIdentityCrendentialStore(context), serviceInfo)));
        mRequestQueue.start();
        mIdentityRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mIdentityRequestQueue.start();
    }

    /**
     * One manager per application; a new application (a new test) gets a new one.
     */
    public static synchronized EventQueueManager getInstance(Context context, ServiceInfo serviceInfo) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                sInstance.mRequestQueue.stop();
                sInstance.mIdentityRequestQueue.stop();
            }
            sInstance = new EventQueueManager(appContext, serviceInfo);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public RequestQueue getIdentityRequestQueue() {
        return mIdentityRequestQueue;
    }
}
