package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * One lead: "leadId" is the server id or, for a lead not synced yet, its temporary id, as
 * "idType" says (LeadDetailsFragment.TYPE_LEAD_ID or TYPE_TEMP_ID).
 */
public class LeadDetailsFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    private static final String LEAD_ID = "leadId";
    private static final String ID_TYPE = "idType";

    public static Intent createIntent(Context context, String leadId, int idType) {
        Intent intent = new Intent(context, LeadDetailsFragmentActivity.class);
        intent.putExtra(LEAD_ID, leadId);
        intent.putExtra(ID_TYPE, idType);
        return intent;
    }

    @Override
    protected Fragment onCreatePane() {
        return LeadDetailsFragment.newInstance(getIntent().getStringExtra(LEAD_ID), getIntent().getIntExtra(ID_TYPE, LeadDetailsFragment.TYPE_LEAD_ID));
    }
}
