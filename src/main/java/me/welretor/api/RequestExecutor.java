/*
 * An injected singleton that puts requests on queues owned by EventQueueManager. It only wraps and
 * enqueues each request; it does not send anything itself.
 */
package me.welretor.api;

import javax.inject.Inject;
import javax.inject.Singleton;

import me.welretor.api.impl.base.ApiRequest;
import me.welretor.api.network.EventQueueManager;
import me.welretor.api.network.NetworkRequester;
import me.welretor.api.network.auth.IdentityRequest;
import me.welretor.api.network.auth.IdentityTokenRequester;

/**
 * Sends requests on the queues of the EventQueueManager: API requests through NetworkRequester,
 * identity requests through IdentityTokenRequester.
 */
@Singleton
public class RequestExecutor {

    private final EventQueueManager mEventQueueManager;

    @Inject
    public RequestExecutor(EventQueueManager eventQueueManager) {
        mEventQueueManager = eventQueueManager;
    }

    /**
     * Regular API calls and identity calls go to separate queues, each request wrapped in the
     * requester type its queue takes.
     */
    public void execute(ApiRequest<?> apiRequest) {
        mEventQueueManager.getRequestQueue().add(new NetworkRequester(apiRequest));
    }

    public <T> void execute(IdentityRequest<T> identityRequest) {
        mEventQueueManager.getIdentityRequestQueue().add(new IdentityTokenRequester<>(identityRequest));
    }
}
