/*
 * Sends one metrics batch string to the server as a persistent, low-priority job in the
 * metric_action group that waits for network.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;

/**
 * Sends a batch of tracked metrics (a JSON array) to the server.
 */
public class MetricJob extends Job {

    public static final String METRIC_ACTION = "metric_action";

    private final String mMetrics;

    public MetricJob(String metrics) {
        // LOW priority lets the HIGH user-action jobs run ahead of metrics when both are waiting.
        super(new Params(Priority.LOW).requireNetwork().persist().groupBy(METRIC_ACTION));
        mMetrics = metrics;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        ServerApi.sendMetrics(mMetrics, new NetworkRequestCallBack<Void>() {
            // Success needs no handling; unlike the user-action jobs, this one posts no
            // JobStatusEvent.
            @Override
            protected void handleResponse(ApiResponse<Void> response) {
            }
        });
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
