package me.welretor.api.model.v2.services;

import android.content.Context;

import me.welretor.api.ServerApi;
import me.welretor.api.network.CachingCallBack;
import me.welretor.db.dao.DataDumpDAO;
import me.welretor.model.DataDump;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads the event's data (lists, items, relationships, files, filters, polls, ...) and stores
 * it; only what changed since the last dump is asked for.
 */
public class DataDumpFetcher {

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        ServerApi.getProvider().getAdminV2Service().getDataDump(false,
                new CachingCallBack<DataDump>(CachingCallBack.toReceiver(callback)) {
                    @Override
                    protected void cache(Context context, DataDump dataDump) throws Exception {
                        new DataDumpDAO().cache(context, dataDump);
                    }
                });
    }
}
