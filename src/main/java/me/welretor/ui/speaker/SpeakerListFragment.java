/*
 * Shows a sorted, searchable list of speakers. When the arguments carry a set of item ids, the
 * list is narrowed to those ids; otherwise it is drawn from the list's topic. getIntentArgs fills
 * the id list and the session id, and onCreateLoader picks the query URI based on whether that
 * list is empty. onResume sends a view metric and item clicks send action metrics, both tagged
 * with the session id.
 */
package me.welretor.ui.speaker;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.BaseItemsListFragment;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.speaker.details.SpeakerViewModel;
import me.welretor.util.DDLog;
import me.welretor.views.CursorSectionAdapter;

import org.apache.commons.lang3.repacked.StringUtils;

public class SpeakerListFragment extends BaseItemsListFragment {

    /**
     * Starts empty rather than null, so the emptiness checks in onCreateLoader and the loop in
     * trackSpeakers still work when the arguments carry no id list.
     */
    private List<String> mSessionSpeakerList = new ArrayList<>();
    private String mSessionId;

    @Override
    protected CursorSectionAdapter createCursorAdapter() {
        return new CustomCursorAdapter(getActivity(), null, R.layout.list_section_separator, 28);
    }

    @Override
    protected void setItemDescriptionView(TextView itemDescriptionView, Cursor cursor) {
        String job_title = cursor.getString(26);
        String company = cursor.getString(27);
        // The description row is shown when either the job title or the company has non-whitespace
        // text, e.g. a blank title with a company still shows it. Both branches set visibility, so
        // a reused row never keeps the previous row's state.
        if (StringUtils.isNotBlank(job_title) || StringUtils.isNotBlank(company)) {
            itemDescriptionView.setVisibility(View.VISIBLE);
            itemDescriptionView.setText(SpeakerViewModel.createSpeakerTitleText(job_title, company));
        } else {
            itemDescriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackSpeakers();
    }

    @Override
    protected void trackItemClick(String itemId, int position) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("itemButton")
                .addMetadata("AssociatedViewItemId", mSessionId)
                .addMetadata("ItemId", itemId)
                .addMetadata("Index", position)
                .addMetadata("View", "list")
                .track();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            if (!mSessionSpeakerList.isEmpty()) {
            // A passed id list restricts the query to those items. Sorting is case-insensitive by
            // last name, and ties are ordered by name under localized collation.
            return  new CursorLoader(getActivity(), ItemTable.buildItemListUri(mSessionSpeakerList), UtilCursor.IItemsQuery.PROJECTION, null, null, "LOWER(items.item_last_name) ASC,items.name COLLATE LOCALIZED");
            } else {
                // Without an id list, the items come from the topic given by getListId.
                return  new CursorLoader(getActivity(), ItemTable.buildGetByTopicUri(getListId()), UtilCursor.IItemsQuery.PROJECTION, null, null, "LOWER(items.item_last_name) ASC,items.name COLLATE LOCALIZED");
            }
        }

        else if (!mSessionSpeakerList.isEmpty() && id == 103 && getActivity() != null && args != null) {
            Uri uri;
            // Search with loader id 103 is handled here only when an id list exists and both an
            // activity and args are present. Any other id, or a search without an id list, falls
            // through to the base class.
            String filter = args.getString("search_filter");

            // A null or empty filter becomes a single space before the search URI is built.
            if (StringUtils.isEmpty(filter)) {
                filter = " ";
            }

            uri = ItemTable.buildSearchUriForItemIdList(mSessionSpeakerList, filter);
            return  new CursorLoader(getActivity(), uri, UtilCursor.IItemsQuery.PROJECTION, null, null, "LOWER(items.item_last_name) ASC,items.name COLLATE LOCALIZED");
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    protected void getIntentArgs() {
        Bundle args = getArguments();
        // Both fields change only when the id-list key is present; otherwise the list stays empty
        // and the session id stays null.
        if (args != null && args.containsKey("sessionSpeakerList")) {
            mSessionSpeakerList = getArguments().getStringArrayList("sessionSpeakerList");
            mSessionId = getArguments().getString("sessionId");
        }
        super.getIntentArgs();
    }

    /**
     * Metrics tracking for the speakers related to a session
     */
    private void trackSpeakers() {
        MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("view")
                .setIdentifier("list");

        metricBuilder.addMetadata("AssociatedViewItemId", mSessionId).addMetadata("Type", "Speakers");
        List<Integer> items = new ArrayList<Integer>();
        // Ids that don't parse as integers are logged and skipped, e.g. "12", "x", "7" gives [12,
        // 7].
        for (String itemId : mSessionSpeakerList) {
            try {
                int id = Integer.parseInt(itemId);
                items.add(id);
            } catch (NumberFormatException e) {
                DDLog.e("Problems parsing " + itemId);
            }
        }
        // No metric is sent when nothing parsed, including when the list is empty.
        if(items.size()>0){
            metricBuilder.addMetadata("Items", items);
            metricBuilder.track();
        }
    }
}
