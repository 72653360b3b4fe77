/*
 * Turns server payloads into ContentProviderOperation batches and applies each batch in one
 * applyBatch call against the app's provider authority. cacheDataDump walks the sections of a data
 * dump in a fixed order and skips any section that is null. It turns each object into an insert of
 * its content values or, when the object is disabled, a delete by its id column. Join tables such
 * as booth staff, filter items and connections are rewritten: the rows for their owner are deleted
 * and the new ones inserted. A failed data-dump batch escapes to the caller, while the user and
 * connection paths log the failure and return.
 */
package me.welretor.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.db.tables.BadgesTable;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.ConnectionTable;
import me.welretor.db.tables.ExhibitorPortalMappingTable;
import me.welretor.db.tables.FileTable;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.GroupTable;
import me.welretor.db.tables.ItemFileTable;
import me.welretor.db.tables.ItemRelationshipTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.ListTable;
import me.welretor.db.tables.SurveyListMappingTable;
import me.welretor.db.tables.SurveyQuestionsTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.db.tables.UserGroupsTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Badge;
import me.welretor.model.BaseModel;
import me.welretor.model.BeaconMessage;
import me.welretor.model.DataDump;
import me.welretor.model.ExhibitorPortalMapping;
import me.welretor.model.File;
import me.welretor.model.Filter;
import me.welretor.model.FilterGroup;
import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.ItemRelationship;
import me.welretor.model.ListConfig;
import me.welretor.model.Poll;
import me.welretor.model.Survey;
import me.welretor.model.SurveyListMapping;
import me.welretor.model.SurveyQuestion;
import me.welretor.model.User;
import me.welretor.model.UserGroup;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Writes what the server sends into the event's tables through the content provider, each call
 * as one batch. A disabled object removes its row.
 */
public class DBLoader {

    private static final String TAG = LogUtils.getTag(DBLoader.class);

    private final Context mContext;

    public DBLoader(Context context) {
        mContext = context;
    }

    /**
     * Throws if the batch cannot be applied, so the caller keeps its previous sync time.
     */
    public void cacheDataDump(DataDump dataDump) throws Exception {
        // One batch for the whole dump. Nothing is written until apply at the end, and the
        // operations run in the order they were added.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        if (dataDump.getLists() != null) {
            for (ListConfig list : dataDump.getLists()) {
                // A disabled list becomes a delete where list_id equals its id, and any other list
                // becomes an insert of its own content values. Most sections below follow the same
                // pattern with their own id column.
                batch.add(list.isDisabled() ? delete(ListTable.CONTENT_URI, "list_id", list)
                        : insert(ListTable.CONTENT_URI, list.getContentValues()));
            }
        }
        if (dataDump.getUserGroups() != null) {
            for (UserGroup group : dataDump.getUserGroups()) {
                // Group rows are built here from only the id and the name.
                ContentValues cv = new ContentValues();
                cv.put("group_id", group.getId());
                cv.put("group_name", group.getName());
                batch.add(group.isDisabled() ? delete(GroupTable.CONTENT_URI, "group_id", group)
                        : insert(GroupTable.CONTENT_URI, cv));
            }
        }
        if (dataDump.getItems() != null) {
            for (Item item : dataDump.getItems()) {
                // Each item's row operation is followed at once by its booth staff operations, so
                // those sit together in the batch.
                batch.add(item.isDisabled() ? delete(ItemTable.CONTENT_URI, "id", item)
                        : insert(ItemTable.CONTENT_URI, item.getContentValues(true)));
                addBoothStaff(batch, item);
            }
        }
        if (dataDump.getItemRelationships() != null) {
            for (ItemRelationship relationship : dataDump.getItemRelationships()) {
                batch.add(relationship.isDisabled() ? delete(ItemRelationshipTable.CONTENT_URI, "item_relationship_id", relationship)
                        : insert(ItemRelationshipTable.CONTENT_URI, relationship.getContentValues()));
            }
        }
        if (dataDump.getItemFiles() != null) {
            for (ItemFile itemFile : dataDump.getItemFiles()) {
                batch.add(itemFile.isDisabled() ? delete(ItemFileTable.CONTENT_URI, "item_file_id", itemFile)
                        : insert(ItemFileTable.CONTENT_URI, itemFile.makeContentValues()));
            }
        }
        if (dataDump.getFiles() != null) {
            for (File file : dataDump.getFiles()) {
                batch.add(file.isDisabled() ? delete(FileTable.CONTENT_URI, "file_id", file)
                        : insert(FileTable.CONTENT_URI, file.getContentValues()));
            }
        }
        // Filters are written after files and before polls; addFilters also handles the filter
        // groups and filter item links.
        addFilters(batch, dataDump);
        if (dataDump.getPolls() != null) {
            for (Poll poll : dataDump.getPolls()) {
                // Each poll supplies its own list of operations, possibly several, and they are
                // added unchanged.
                batch.addAll(poll.getContentProviderOperation());
            }
        }
        if (dataDump.getBadges() != null) {
            for (Badge badge : dataDump.getBadges()) {
                batch.add(badge.isDisabled() ? delete(BadgesTable.CONTENT_URI, "badge_id", badge)
                        : insert(BadgesTable.CONTENT_URI, badge.getContentValues()));
            }
        }
        if (dataDump.getBeaconMessages() != null) {
            for (BeaconMessage message : dataDump.getBeaconMessages()) {
                batch.add(message.isDisabled() ? delete(BeaconMessagesTable.CONTENT_URI, "beacon_message_id", message)
                        : insert(BeaconMessagesTable.CONTENT_URI, message.getContentValues()));
            }
        }
        if (dataDump.getSurveys() != null) {
            for (Survey survey : dataDump.getSurveys()) {
                // A disabled survey is deleted alone, and its questions in the payload are not
                // processed.
                if (survey.isDisabled()) {
                    batch.add(delete(SurveyTable.CONTENT_URI, "survey_id", survey));
                    continue;
                }
                batch.add(insert(SurveyTable.CONTENT_URI, survey.getContentValues()));
                // Questions are written only under an enabled survey. Each one is inserted, or
                // deleted by question_id if disabled.
                if (survey.getQuestions() != null) {
                    for (SurveyQuestion question : survey.getQuestions()) {
                        batch.add(question.isDisabled() ? delete(SurveyQuestionsTable.CONTENT_URI, "question_id", question)
                                : insert(SurveyQuestionsTable.CONTENT_URI, question.getContentValues()));
                    }
                }
            }
        }
        if (dataDump.getSurveyListMappings() != null) {
            for (SurveyListMapping mapping : dataDump.getSurveyListMappings()) {
                batch.add(mapping.isDisabled() ? delete(SurveyListMappingTable.CONTENT_URI, "list_mapping_id", mapping)
                        : insert(SurveyListMappingTable.CONTENT_URI, mapping.getContentValues()));
            }
        }
        if (dataDump.getExhibitorPortalMappings() != null) {
            for (ExhibitorPortalMapping mapping : dataDump.getExhibitorPortalMappings()) {
                batch.add(mapping.isDisabled() ? delete(ExhibitorPortalMappingTable.CONTENT_URI, "mapping_id", mapping)
                        : insert(ExhibitorPortalMappingTable.CONTENT_URI, mapping.getContentValuesForExhibitorPortalMapping()));
            }
        }
        apply(batch);
    }

    /**
     * The booth staff of an exhibitor item replace the ones stored for it.
     */
    private void addBoothStaff(List<ContentProviderOperation> batch, Item item) {
        // Null staff ids leave the stored staff untouched, while an empty list deletes them all
        // and inserts none. Disabled items are skipped whatever their staff list holds.
        if (item.isDisabled() || item.getStaffIds() == null) {
            return;
        }
        // For item E with staff [u1, u2] the batch gets a delete of every row with item_id E, then
        // inserts (u1, E) and (u2, E), so staff removed on the server disappear.
        batch.add(ContentProviderOperation.newDelete(UserExhibitorMappingTable.CONTENT_URI)
                .withSelection("item_id = ?", new String[]{item.getId()}).build());
        for (String userId : item.getStaffIds()) {
            batch.add(ContentProviderOperation.newInsert(UserExhibitorMappingTable.CONTENT_URI)
                    .withValue("user_id", userId).withValue("item_id", item.getId()).build());
        }
    }

    /**
     * Filter rows carry their group's name, type and list; the items of a filter replace the ones
     * stored for it.
     */
    private void addFilters(List<ContentProviderOperation> batch, DataDump dataDump) {
        // Groups are indexed by id first so each filter can find its own. If two groups share an
        // id, the last one in the dump wins.
        Map<String, FilterGroup> groups = new HashMap<>();
        if (dataDump.getFilterGroups() != null) {
            for (FilterGroup group : dataDump.getFilterGroups()) {
                groups.put(group.getId(), group);
            }
        }
        // Without filters the group map goes unused and nothing is added.
        if (dataDump.getFilters() == null) {
            return;
        }
        for (Filter filter : dataDump.getFilters()) {
            // The references are deleted for every filter, disabled or not, so a disabled filter
            // leaves no item links behind.
            batch.add(ContentProviderOperation.newDelete(FilterReferencesTable.CONTENT_URI)
                    .withSelection("filter_id = ?", new String[]{filter.getId()}).build());
            if (filter.isDisabled()) {
                batch.add(delete(FilterTable.CONTENT_URI, "filter_id", filter));
                continue;
            }
            // A filter whose group id is not among this dump's groups passes null to
            // getContentValues.
            batch.add(insert(FilterTable.CONTENT_URI, filter.getContentValues(groups.get(filter.getFilterGroupId()))));
            // Filter F with items [a, b] yields: delete F's references, insert F, insert (F, a),
            // insert (F, b). Null item ids leave F with no references.
            if (filter.getItemIds() != null) {
                for (String itemId : filter.getItemIds()) {
                    batch.add(ContentProviderOperation.newInsert(FilterReferencesTable.CONTENT_URI)
                            .withValue("filter_id", filter.getId()).withValue("item_id", itemId).build());
                }
            }
        }
    }

    /**
     * Stores the users, complete, as members of the group.
     */
    public void cacheAllUsers(List<User> users, String groupId) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Each user yields two operations: the user row and a membership row linking it to
        // groupId. Nothing is removed from the group first, so earlier members stay.
        for (User user : users) {
            batch.add(insert(UserTable.CONTENT_URI, User.getContentValuesForUser(user)));
            batch.add(ContentProviderOperation.newInsert(UserGroupsTable.CONTENT_URI)
                    .withValue("group_id", groupId).withValue("group_user_id", user.getId()).build());
        }
        // Failures are logged and swallowed, so the caller cannot tell that the write failed.
        applyLogged(batch);
    }

    /**
     * The users following userId replace the ones stored before.
     */
    public void cacheFollowers(List<User> followers, String userId) {
        cacheConnections(followers, userId, ConnectionTable.TYPE_FOLLOWED_BY);
    }

    /**
     * The users userId follows replace the ones stored before.
     */
    public void cacheFollowing(List<User> following, String userId) {
        cacheConnections(following, userId, ConnectionTable.TYPE_FOLLOWING);
    }

    private void cacheConnections(List<User> users, String userId, int type) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Clears only this user's rows of this type, with the type bound as its decimal string. An
        // empty list therefore just clears that type of connection.
        batch.add(ContentProviderOperation.newDelete(ConnectionTable.CONTENT_URI)
                .withSelection("connection_user_id = ? AND connection_type = ?", new String[]{userId, String.valueOf(type)})
                .build());
        for (User user : users) {
            // Each row pairs userId with one other user under the same type.
            batch.add(ContentProviderOperation.newInsert(ConnectionTable.CONTENT_URI)
                    .withValue("connection_user_id", userId)
                    .withValue("connection_other_user_id", user.getId())
                    .withValue("connection_type", type).build());
        }
        applyLogged(batch);
    }

    private static ContentProviderOperation insert(Uri uri, ContentValues values) {
        return ContentProviderOperation.newInsert(uri).withValues(values).build();
    }

    private static ContentProviderOperation delete(Uri uri, String idColumn, BaseModel model) {
        // Binds the model's id as the single selection argument, e.g. "badge_id = ?" with the
        // badge's id.
        return ContentProviderOperation.newDelete(uri).withSelection(idColumn + " = ?", new String[]{model.getId()}).build();
    }

    private void apply(ArrayList<ContentProviderOperation> batch) throws Exception {
        // The authority comes from a string resource. Exceptions from applyBatch propagate to the
        // caller.
        mContext.getContentResolver().applyBatch(mContext.getString(R.string.provider_authority), batch);
    }

    private void applyLogged(ArrayList<ContentProviderOperation> batch) {
        try {
            apply(batch);
        } catch (Exception e) {
            DDLog.e(TAG, e.getMessage(), e);
        }
    }
}
