/*
 * Writes leads into the LeadTaskQueueHelper queue on a background thread. In UPDATE mode each
 * given lead is updated in place, and in every other mode it is added. The constructor that takes
 * only a context uses INSERT, and the task returns no result.
 */
package me.welretor.util.offline;

import android.content.Context;
import android.os.AsyncTask;

import me.welretor.model.Lead;

/**
 * Stores a scanned or edited lead on the device, off the main thread, and starts sending it.
 */
public class LeadContentProviderAction extends AsyncTask<Lead, Void, Void> {

    public enum LeadContentProviderActionOperations {
        INSERT,
        UPDATE
    }

    private final Context mContext;
    private final LeadContentProviderActionOperations mOperation;

    public LeadContentProviderAction(Context context) {
        this(context, LeadContentProviderActionOperations.INSERT);
    }

    public LeadContentProviderAction(Context context, LeadContentProviderActionOperations operation) {
        mContext = context.getApplicationContext();
        mOperation = operation;
    }

    @Override
    protected Void doInBackground(Lead... leads) {
        // A new queue helper is created for each run, using the application context kept at
        // construction.
        LeadTaskQueueHelper queue = LeadTaskQueueHelper.create(mContext, null);
        for (Lead lead : leads) {
            if (mOperation == LeadContentProviderActionOperations.UPDATE) {
                queue.update(lead, true);
            } else {
                queue.add(lead);
            }
        }
        return null;
    }
}
