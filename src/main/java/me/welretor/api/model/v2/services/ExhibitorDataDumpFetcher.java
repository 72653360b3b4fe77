/*
 * Fetches the exhibitor portal mappings from the collateral service and stores them in the cache
 * step of a CachingCallBack. All mappings are written to the content provider as one batch of
 * inserts. The newest update date seen among them is then stored as the sync time for
 * CollateralService.DATA_DUMP_SYNC_TYPE.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentProviderOperation;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.responses.ExhibitorDataDump;
import me.welretor.api.network.CachingCallBack;
import me.welretor.db.tables.ExhibitorPortalMappingTable;
import me.welretor.model.ExhibitorPortalMapping;

/**
 * Downloads the exhibitor API's dump (which exhibitor portal belongs to which item) and stores it.
 */
public class ExhibitorDataDumpFetcher {

    public static void fetchDump() {
        // The CachingCallBack is given null for its receiver, and fetchDump takes no callback of
        // its own.
        ServerApi.getProvider().getCollateralService().getExhibitorDataDump(new CachingCallBack<ExhibitorDataDump>(null) {
            @Override
            protected void cache(Context context, ExhibitorDataDump dump) throws Exception {
                ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                // latest ends as the largest non-null updated date. For updates t1, null, t2 with
                // t2 after t1, it goes from null to t1, skips the null, then takes t2.
                Date latest = null;
                if (dump.getExhibitorPortalMappings() != null) {
                    for (ExhibitorPortalMapping mapping : dump.getExhibitorPortalMappings()) {
                        batch.add(ContentProviderOperation.newInsert(ExhibitorPortalMappingTable.CONTENT_URI)
                                .withValues(mapping.getContentValuesForExhibitorPortalMapping()).build());
                        if (mapping.getUpdated() != null && (latest == null || mapping.getUpdated().after(latest))) {
                            latest = mapping.getUpdated();
                        }
                    }
                }
                // With no mappings the batch is empty. An exception from applyBatch leaves cache
                // before the sync time below is set, so a failed write never moves it forward.
                context.getContentResolver().applyBatch(context.getString(R.string.provider_authority), batch);
                // The next dump asks only for what changed after the newest mapping stored here.
                if (latest != null) {
                    StateManager.setAPISyncTime(context, CollateralService.DATA_DUMP_SYNC_TYPE, latest);
                }
            }
        });
    }
}
