/*
 * Fetches the current event's configuration from the server and, when needed, its asset package.
 * handleAppConfigDownloadSuccess reports success straight away when the stored config is at least
 * as new and assets are present. Otherwise it saves settings, colours and the update time, then
 * starts CloudConfigFileManager for the zip when the asset URL changed or assets are missing.
 * DownloadReceiver turns the service's status codes into listener callbacks and reports success or
 * error at most once. shouldDownloadConfig lets callers decide whether to start this.
 */
package me.welretor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestFabIndicatorCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Admin;
import me.welretor.model.Colors;
import me.welretor.ui.onboarding.OnboardingFlowActivity;

import org.apache.commons.lang3.repacked.StringUtils;

public class ConfigAndAssetsDownloader {

    /**
     * One hour, from 60 * 60 * 1000 milliseconds.
     */
    private static final long OLD_CONFIG_MILLISECONDS = 3600000L;

    /**
     * Errors are logged and reported to the listener through its error callback.
     */
    public static void downloadConfig(final AppCompatActivity context, final ConfigAndAssetsDownloadListener listener) {
        // The current event must be non-null; its id selects the config to request, and it is
        // passed on as the event whose download time is recorded.
        final Admin event = EventConfigManager.getInstance(context).getEventConfig();
        ServerApi.getAppConfigV2(event.getId(),
                new NetworkRequestFabIndicatorCallback<List<Admin>>(context) {
                    @Override
                    public void onResult(ApiResponse<List<Admin>> response) {
                        handleAppConfigDownloadSuccess(response, this.context, event, listener);
                    }

                    @Override
                    public void onError(ResponseException e) {
                        DDLog.e("Problems Downloading Config", e);
                        listener.onConfigDownloadError();
                    }
                });
    }

    /**
     * Only the first element of the result is used; a null or empty list shows a toast and reports
     * an error.
     */
    public static void handleAppConfigDownloadSuccess(ApiResponse<List<Admin>> response, final Context context,  Admin lastSelectedEvent, ConfigAndAssetsDownloadListener listener) {
        List<Admin> result = response.getValue();
        if (result != null && !result.isEmpty()) {
            // The sync time is recorded before the freshness check, so it is updated even when
            // nothing new is saved.
            StateManager.setSyncTime(context, OnboardingFlowActivity.class.getSimpleName()+result.get(0).getId());
            // With an equal or newer stored date and assets present, nothing is saved; for
            // example, a stored time of 1000 against a server time of 1000 skips the save.
            if (StateManager.getUpdatedConfigDate(context).getTime() >= result.get(0).getUpdated().getTime() && StateManager.isAssetsDownloaded(context)) {
                listener.onConfigDownloadSuccess();
            } else {
                StateManager.setConfigDownloadedAt(context, lastSelectedEvent);
                Admin currentEvent = result.get(0);
                boolean configSaved = saveConfig(context, currentEvent);
                StateManager.setConfigDownloaded(context, configSaved);
                keepColors(context, currentEvent.getConfiguration().getColors());
                // Stored after saving so the next freshness check compares against this config.
                StateManager.setUpdatedConfigDate(context, result.get(0).getUpdated());

                String assetsUrl = currentEvent.getAssetPackageUrl();

                // When assets are already current, success is reported immediately; otherwise it
                // arrives later through DownloadReceiver.
                if (shouldDownloadAssets(context, assetsUrl)) {
                    downloadAssetsZip(context, assetsUrl, listener);
                }else{
                    listener.onConfigDownloadSuccess();
                }
            }

        } else {
            Toast.makeText(context, context.getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
            listener.onConfigDownloadError();
        }
    }

    /**
     * Returns false with no selected event, a blank id or no network. Otherwise it returns true if
     * the event is newer than the stored date, the config or assets were never saved, or the last
     * download is over an hour old.
     */
    public static boolean shouldDownloadConfig(Context _ctx) {
        boolean rv = false;
        Admin selectedEvent = EventConfigManager.getInstance(_ctx).getEventConfig();
        if (selectedEvent != null && !StringUtils.isBlank(selectedEvent.getId())) {
            if (WelreTorApplication.getInstance().checkNetworkService()) {
                rv = selectedEvent.getUpdated().getTime() > StateManager.getUpdatedConfigDate(_ctx).getTime()
                        || !StateManager.isConfigDownloaded(_ctx) || !StateManager.isAssetsDownloaded(_ctx)
                        || isConfigOld(_ctx, selectedEvent);
            }
        }
        return rv;
    }

    private static void keepColors(Context _ctx, List<Colors> colors) {
        StateManager.setColors(colors, _ctx);
    }

    private static boolean saveConfig(Context _ctx, Admin result) {
        boolean rv = CloudConfigFileManager.saveConfigSettingsAndSetFlags(result, _ctx);
        StateManager.setCurrentEvent(_ctx, result);
        return rv;
    }


    private static boolean shouldDownloadAssets(Context context, String assetsUrl) {
        // Any difference between the stored and new asset URL triggers a fresh download.
        return !StateManager.isAssetsDownloaded(context) || !StateManager.getAssetsUrl(context).equals(assetsUrl);
    }

    private static boolean isConfigOld(Context _ctx, Admin selectedEvent) {
        long oneHourBackInMillis = System.currentTimeMillis() - OLD_CONFIG_MILLISECONDS;
        long configDownloadedAt = StateManager.getConfigDownloadedAt(_ctx, selectedEvent);
        // For example, at now = 10,000,000 ms with a download at 6,000,000 ms, the cutoff
        // 6,400,000 is greater, so the config counts as old.
        return oneHourBackInMillis > configDownloadedAt;
    }


    /**
     * The Handler is created on the calling thread, which must have a Looper, and onReceiveResult
     * runs there.
     */
    protected static void downloadAssetsZip(final Context context, String assetPackageUrl, ConfigAndAssetsDownloadListener listener) {

        Intent intent = new Intent(context, CloudConfigFileManager.class);
        intent.putExtra(CloudConfigFileManager.ZIPURL, assetPackageUrl);
        intent.putExtra(CloudConfigFileManager.CLOUD_CONFIG_RECEIVER,
                new DownloadReceiver(context, new Handler(), assetPackageUrl, listener));
        context.startService(intent);
    }


    private static class DownloadReceiver extends ResultReceiver {

        private Context mContext;
        private String mAssetsUrl;
        private ConfigAndAssetsDownloadListener mListener;
        /**
         * Set on STATUS_ERROR so the STATUS_FINISHED the service always sends afterwards does not
         * mark assets as downloaded.
         */
        private boolean mHasError = false;

        public DownloadReceiver(Context context, Handler handler, String assetsUrl, ConfigAndAssetsDownloadListener listener) {
            super(handler);
            this.mContext = context;
            this.mAssetsUrl = assetsUrl;
            this.mListener = listener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case CloudConfigFileManager.STATUS_ERROR:
                    Toast.makeText(mContext, R.string.error_downloading_assets, Toast.LENGTH_SHORT).show();
                    mHasError = true;
                    if(mListener != null){
                        mListener.onConfigDownloadError();
                        // The listener is dropped after its final callback, so success or error
                        // fires at most once.
                        mListener = null;
                    }
                    break;
                case CloudConfigFileManager.STATUS_FINISHED:
                    if (!mHasError) {
                        StateManager.setAssetsDownloaded(mContext, true, mAssetsUrl);
                        if(mListener != null){
                            mListener.onConfigDownloadSuccess();
                            mListener = null;
                        }
                    }

                    break;
                case CloudConfigFileManager.STATUS_RUNNING:
                    // Reads 0 when the service put no progress value, which happens when the
                    // server sends no content length.
                    int progress = resultData.getInt("progress");
                    if(mListener != null){
                        mListener.onConfigDownloadProgress(progress);
                    }
                default:
                    break;
            }
        }
    }

    public interface ConfigAndAssetsDownloadListener{

        void onConfigDownloadSuccess();

        void onConfigDownloadProgress(int progress);

        void onConfigDownloadError();
    }
}
