/*
 * Runs the sign-in setup for a chosen event as one ordered chain of tasks: clear old event data,
 * link the user to the event, register for push, reinitialize the app, load user settings, sync
 * leads, start metrics, download config and assets, then fetch the data dumps. Asynchronous steps
 * pause their own task, and the network, cleanup or download callback unpauses it, so the next
 * task waits for the result. A failing link, settings or dump callback sets the shared stepFailed
 * flag, and every later task checks it first and stops the chain. Progress and errors go to an
 * optional ProgressListener as the chain advances.
 */
package me.welretor.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mastertechsoftware.tasker.DefaultTask;
import com.mastertechsoftware.tasker.Tasker;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.MetricSessionHandler;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.ExhibitorDataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.services.UsersInAppFetcher;
import me.welretor.api.network.NetworkRequestFabIndicatorCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.gcm.GcmUtils;
import me.welretor.ibeacon.BeaconService;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.ConfigAndAssetsDownloader;
import me.welretor.util.DDLog;
import me.welretor.util.OldEventPlumber;
import me.welretor.util.SupportAppHelper;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Acts as its own ConfigAndAssetsDownloadListener, so the three download callbacks below are what
 * resume the config step paused in startDownload.
 */
public class DataManager implements ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener {

    /**
     * Receives setup progress either as a raw number, from onConfigDownloadProgress, or as a named
     * step; onError can receive null from the dump failures in fetchDataDump.
     */
    public interface ProgressListener {
        void setProgress(float progress);

        void setProgress(ProgressStep progressStep);

        void onError(Exception ex);
    }

    /**
     * Cast to AppCompatActivity for the network callbacks and the config download, so it must be
     * an AppCompatActivity.
     */
    protected Activity activity;
    /**
     * May be null; every call site checks it before use.
     */
    protected ProgressListener progressListener;

    /**
     * The paused config-download task that the listener callbacks resume; it is assigned only when
     * that step runs, just before downloadConfig.
     */
    private DefaultTask downloadTask;

    /**
     * The event chosen in startDownload; linkUser reads its id and stores it as the current event.
     */
    private Admin currentEvent;

    /**
     * Written by failing callbacks and read at the start of each later task. It is only ever set
     * to true, so once set, every remaining task run by this instance stops.
     */
    private boolean stepFailed = false;
    /**
     * linkUser ends a metric session after linking, and the SupportAppHelper step starts a new
     * one.
     */
    private MetricSessionHandler mMetricSessionHandler;

    public DataManager(Activity activity, ProgressListener progressListener) {
        this.activity = activity;
        this.progressListener = progressListener;
        mMetricSessionHandler = MetricSessionHandler.getInstance(activity);
    }

    /**
     * Called by the downloader, or directly from downloadConfig when nothing needs downloading. It
     * creates or cancels agenda alarms according to SESSION_NOTIFICATIONS_ENABLED, reports
     * ASSET_DOWNLOAD_COMPLETE and resumes the config step.
     */
    @Override
    public void onConfigDownloadSuccess() {
        DDLog.d("onConfigDownloadSuccess");
        Context context = activity.getApplicationContext();
        Intent i;
        if (CloudConfigFileManager.isSettingEnabled(context, CloudConfigSetting.SESSION_NOTIFICATIONS_ENABLED)) {
            i = AgendaAlarmService.createIntent(context, "CREATE");
        } else {
            i = AgendaAlarmService.createIntent(context, "CANCEL");
        }

        activity.startService(i);
        if (progressListener != null) {
            progressListener.setProgress(ProgressStep.ASSET_DOWNLOAD_COMPLETE);
        }

        downloadTask.setPaused(false);
    }

    @Override
    public void onConfigDownloadProgress(int progress) {
        if (progressListener != null) {
            progressListener.setProgress(ProgressStep.LINK_USER_COMPLETE.getProgress() + progress / 2);
        }
    }

    @Override
    public void onConfigDownloadError() {
        DDLog.d("onConfigDownloadError");
        if (progressListener != null) {
            progressListener.setProgress(ProgressStep.ASSET_DOWNLOAD_COMPLETE);
        }

        downloadTask.setPaused(false);
    }

    /**
     * Stores the event for linkUser, then builds the chain and starts it with run(). The push
     * registration, initApp, syncLeads and SupportAppHelper tasks never pause, so the chain moves
     * on as soon as they return.
     */
    public void startDownload(Admin admin) {
        DDLog.d("startDownload");

        currentEvent = admin;

        Tasker.create()
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        DDLog.d("cleanData");
                        // Pauses before starting cleanup so the chain waits for onCleaningComplete
                        // to resume it. Cleanup never sets stepFailed.
                        setPaused(true);
                        cleanData(this);
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        // Each later task opens with this check: a failure recorded by the
                        // previous step's callback ends the chain through
                        // setShouldContinue(false).
                        if(stepFailed) {
                            DDLog.e("Step Failed for CleanData");
                            setShouldContinue(false);
                            return null;
                        }
                        setPaused(true);
                        linkUser(this);
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.e("Step Failed for linkUser");
                            setShouldContinue(false);
                            return null;
                        }
                        registerForPushNotification();
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.e("Step Failed for registerForPushNotification");
                            setShouldContinue(false);
                            return null;
                        }
                        DDLog.d("initApp");
                        initApp();
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.e("Step Failed for initApp");
                            setShouldContinue(false);
                            return null;
                        }
                        setPaused(true);
                        getUserSettings(this);
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.e("Step Failed for getUserSettings");
                            setShouldContinue(false);
                            return null;
                        }
                        DDLog.d("syncLeads");
                        WelreTorApplication.getInstance().syncLeads();
                        return null;
                    }
                })
                .addTask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.d("Step Failed for syncLeads");
                            setShouldContinue(false);
                            return null;
                        }
                        DDLog.d("SupportAppHelper");
                        new SupportAppHelper(activity.getApplicationContext());

                        mMetricSessionHandler.startSession();
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.d("Step Failed for SupportAppHelper");
                            setShouldContinue(false);
                            return null;
                        }
                        // downloadTask must be set before downloadConfig, because when no download
                        // is needed downloadConfig calls onConfigDownloadSuccess at once, which
                        // unpauses downloadTask.
                        downloadTask = this;
                        setPaused(true);
                        downloadConfig();
                        return null;
                    }
                })
                .addUITask(new DefaultTask() {
                    @Override
                    public Object run() {
                        if(stepFailed) {
                            DDLog.d("Step Failed for downloadConfig");
                            setShouldContinue(false);
                            return null;
                        }
                        // The last step. It stays paused until both dump callbacks finish, or
                        // until fetchDataDump sees a finishing activity.
                        setPaused(true);
                        fetchDataDump(this);
                        return null;
                    }
                })
                .run();
    }

    /**
     * Abandons setup: it clears stored event data, opens the onboarding hub with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity.
     */
    public void onError() {
        WelreTorApplication.getInstance().clearEventData(true);
        Intent intent = OnboardingFlowActivity.createIntent(activity);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts OldEventPlumber and resumes the given task once cleaning completes. Completion is
     * posted to the UI thread before the listener and the task are touched. If the activity is
     * already finishing, nothing is reported and the task stays paused.
     */
    protected void cleanData(final DefaultTask task) {

        final OldEventPlumber cleaner = new OldEventPlumber(activity, new OldEventPlumber.EventCleanerListener() {
            @Override
            public void onCleaningComplete() {
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null) {
                                progressListener.setProgress(ProgressStep.OLD_CLEANUP_COMPLETE);
                            }
                            task.setPaused(false);
                        }
                    });
                }
            }
        });
        cleaner.clean();
    }

    private void linkUser(final DefaultTask task) {
        DDLog.d("linkUser");

        // Without an event id there is nothing to link, so setup is abandoned through onError and
        // no request is sent.
        if (currentEvent == null || StringUtils.isEmpty(currentEvent.getId())) {
            onError();
            return;
        }

        ServerApi.linkUser(currentEvent.getId(), new NetworkRequestFabIndicatorCallback<List<User>>((AppCompatActivity) activity) {
            @Override
            public void onResult(ApiResponse<List<User>> response) {
                // Ends the metric session here; the SupportAppHelper step starts a new one later
                // in the chain.
                mMetricSessionHandler.endSession(false);

                // Only the first user in the response list is used.
                User user = response.getValue().get(0);
                String securityToken = user.getPasswordToken();
                // Shared preferences are cleared before the event and token are written, so the
                // clear cannot wipe the new values.
                StateManager.clearSharedPref(activity, true);
                StateManager.setCurrentEvent(activity, currentEvent);
                StateManager.keepPasswordToken(activity, securityToken);
                WelreTorApplication.getInstance().setLoggedIn(activity, user, user.getPasswordToken());

                StateManager.setUserProfileSetup(activity, user.isProfileSetup());

                task.setPaused(false);
            }

            @Override
            public void onError(ResponseException ex) {
                DDLog.e("Problems linking user", ex);
                // Records the failure and then resumes the task, so the next task sees stepFailed
                // and stops the chain.
                stepFailed = true;
                if (progressListener != null) {
                    progressListener.onError(ex);
                }
                task.setPaused(false);
                task.setError(ex);
            }
        });
    }

    protected void initApp() {
        WelreTorApplication app = (WelreTorApplication) activity.getApplication();
        // The event-changed flag is raised only while initialize() runs.
        app.setEventChanged(true);
        app.initialize();
        app.setEventChanged(false);
    }

    private void getUserSettings(final DefaultTask task) {
        DDLog.d("getUserSettings");
        ServerApi.getCurrentUserSettings(new NetworkRequestFabIndicatorCallback<CurrentUserSettings>((AppCompatActivity) activity) {
            @Override
            public void onResult(ApiResponse<CurrentUserSettings> response) {
                // Stores the settings and reports LINK_USER_COMPLETE, the same base value that
                // onConfigDownloadProgress adds to.
                StateManager.keepUserSettings(activity, response.getValue());
                if (progressListener != null) {
                    progressListener.setProgress(ProgressStep.LINK_USER_COMPLETE);
                }
                task.setPaused(false);
            }

            @Override
            public void onError(ResponseException ex) {
                DDLog.e("Problems with getUserSettings", ex);
                stepFailed = true;
                if (progressListener != null) {
                    progressListener.onError(ex);
                }
                task.setError(ex);
                task.setPaused(false);
            }
        });
    }

    private void downloadConfig() {
        DDLog.d("downloadConfig");

        if (ConfigAndAssetsDownloader.shouldDownloadConfig(activity)) {
            ConfigAndAssetsDownloader.downloadConfig((AppCompatActivity) activity, this);
            // Cancels agenda alarms while the download runs; onConfigDownloadSuccess later starts
            // the service again with CREATE or CANCEL, depending on the new config.
            Intent intent = AgendaAlarmService.createIntent(activity, "CANCEL");
            activity.startService(intent);
        } else {
            // With nothing to download, the success path runs directly: it reports
            // ASSET_DOWNLOAD_COMPLETE and resumes the paused config step.
            onConfigDownloadSuccess();
        }
    }

    private void fetchDataDump(final DefaultTask task) {
        DDLog.d("fetchDataDump");
        // A finishing activity skips both dumps; the task is resumed with no result or error.
        if (activity.isFinishing()) {
            task.setPaused(false);
            return;
        }

        // The user dump is requested only after the event dump succeeds. A failure at either level
        // sets stepFailed, passes null to the listener's onError, resumes the task and shows a
        // toast.
        DataDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                DDLog.d("onSuccess:fetchDataDump");

                UserDumpFetcher.fetchDump(new SyncStatusUpdaterFragment.OnFinishedCallback() {
                    @Override
                    public void onSuccess(Bundle resultData) {
                        DDLog.d("onSuccess:fetchDump");
                        trackEventSelectionMetric();

                        // Once both dumps succeed, it starts the beacon service and two more dump
                        // fetches that take no callback and are not waited for, then schedules
                        // agenda alarms and reports COMPLETE.
                        activity.startService(new Intent(activity.getApplicationContext(), BeaconService.class));
                        UsersInAppFetcher.fetchDump();
                        ExhibitorDataDumpFetcher.fetchDump();

                        Intent i = AgendaAlarmService.createIntent(activity.getApplicationContext(), "CREATE");
                        activity.getApplicationContext().startService(i);

                        if (progressListener != null) {
                            progressListener.setProgress(ProgressStep.COMPLETE);
                        }
                        task.setPaused(false);
                    }

                    @Override
                    public void onRunning() {
                    }

                    @Override
                    public void onError(Bundle resultData) {
                        DDLog.d("onError");
                        stepFailed = true;
                        if (progressListener != null) {
                            progressListener.onError(null);
                        }
                        task.setError(new Exception("fetchDump error"));
                        task.setPaused(false);

                        Toast.makeText(activity, R.string.error_downloading_user_data, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onRunning() {
            }

            @Override
            public void onError(Bundle resultData) {
                task.setError(new Exception("fetchDump error"));
                task.setPaused(false);
                stepFailed = true;
                if (progressListener != null) {
                    progressListener.onError(null);
                }

                Toast.makeText(activity, R.string.error_downloading_data, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers this device for push notifications when Google Play services are available
     * and no registration id has been stored yet.
     */
    private void registerForPushNotification() {
        DDLog.d("registerForPushNotification");

        //only perform registration tasks if google play services are available
        if (GcmUtils.checkPlayServices(activity)) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);

            // Get GCM registration id
            String regId = StateManager.getPushRegistrationId(activity.getApplicationContext());

            // Register only if no registration id is stored
            if (StringUtils.isEmpty(regId)) {
                // Registration runs in the background and this step does not pause, so the chain
                // continues before registration ends.
                GcmUtils.registerInBackground(gcm);
            }

        }
    }

    /**
     * Tracks a checkpoint metric for a successful event selection, including whether this
     * was the initial login.
     */
    private void trackEventSelectionMetric() {
        LoginFlowMetricsTracker loginFlowMetricsTracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(activity.getApplicationContext());
        boolean initialLogin = loginFlowMetricsTracker.getInitialLogin();

        MetricBuilder.create().setMetricType("checkpoint")
                .setIdentifier("eventPickerLoginSuccess")
                .addMetadata("InitialLogin", initialLogin).track();

    }

}
