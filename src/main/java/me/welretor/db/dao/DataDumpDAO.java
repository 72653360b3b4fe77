/*
 * Stores a full data dump received as a model and then records its side effects in order. cache
 * casts the model to DataDump and has DBLoader store it. It then keeps any map levels in
 * StateManager and saves the newest updated time across ten entity lists as the "admin/datasync"
 * sync time. Next it asks BeaconService to watch the dump's distinct beacon IDs, and finally it
 * marks the DATA_DUMP API timer. type identifies this DAO by the string "DataDump".
 */
package me.welretor.db.dao;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.services.ApiTimer;
import me.welretor.cache.DBLoader;
import me.welretor.ibeacon.BeaconService;
import me.welretor.model.BaseModel;
import me.welretor.model.BeaconMessage;
import me.welretor.model.DataDump;
import me.welretor.model.File;
import me.welretor.model.Filter;
import me.welretor.model.FilterGroup;
import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.ItemRelationship;
import me.welretor.model.ListConfig;
import me.welretor.model.Poll;
import me.welretor.model.UserGroup;

public class DataDumpDAO extends BaseDao {
    @Override
    public void cache(Context context, BaseModel model, Object... extras) throws Exception {
        // Throws ClassCastException if the model is not a DataDump. The extras are not used.
        DataDump dataDump = (DataDump) model;

        DBLoader loader = new DBLoader(context);
        // Storing comes first, so if DBLoader throws, no map levels, sync time, beacon update or
        // timer mark is recorded.
        loader.cacheDataDump(dataDump);

        // Null or empty map levels leave the levels kept earlier untouched.
        if (dataDump.getMapLevels() != null && !dataDump.getMapLevels().isEmpty()) {
            StateManager.keepMapLevels(WelreTorApplication.getInstance(),
                    dataDump.getMapLevels());
        }
        saveRecentlyModifiedTime(dataDump);
        updateBeaconRegion(dataDump, context);

        // Reached only when every earlier step finished without throwing.
        ApiTimer.mark(ApiTimer.TimedApi.DATA_DUMP);
    }

    @Override
    public String type() {
        return "DataDump";
    }

    private void updateBeaconRegion(DataDump dataDump, Context context) {
        // Nothing happens when the application has no beacon manager or the dump has no beacon
        // messages, and then no service is started.
        if (WelreTorApplication.getInstance().getBeaconManager() != null) {
            ArrayList<String> beaconUUIDlist = new ArrayList<>();
            // The set removes repeated IDs, so messages with IDs A, A and B give a list of A and B
            // in no fixed order.
            HashSet<String> beaconUUIDSet = new HashSet<>();
            List<BeaconMessage> beaconMessages = dataDump.getBeaconMessages();
            if (beaconMessages != null && !beaconMessages.isEmpty()) {
                for (BeaconMessage beaconMessage : beaconMessages) {
                    beaconUUIDSet.add(beaconMessage.getBeaconId());
                }
                beaconUUIDlist.addAll(beaconUUIDSet);
                Intent serviceIntent = BeaconService
                        .createIntent(context, beaconUUIDlist, "updateBeaconRegion");
                context.startService(serviceIntent);
            }
        }
    }


    private void saveRecentlyModifiedTime(DataDump dataDump) {
        // Null when all ten lists are null or empty, and in that case the stored sync time is left
        // as it was.
        Date date = this.getTimeForMostRecentlyModifiedObject(dataDump);
        if (date != null) {
            StateManager.setAPISyncTime(WelreTorApplication.getInstance().getApplicationContext(),
                    "admin/datasync", date);
        }
    }

    /**
     * For each non-empty list, sorts it with BaseModel.TimingsComparator and takes getUpdated of
     * its last element as that list's latest time. The per-list results are then sorted and the
     * last one is returned. Collections.sort reorders the very list objects the getters return.
     */
    private Date getTimeForMostRecentlyModifiedObject(DataDump dataDump) {
        Date dateListsMax = null;
        Date dateUserGroupsMax = null;
        Date dateitemsMax = null;
        Date dateitemRelationshipMax = null;
        Date dateitemFileMax = null;
        Date dateFileMax = null;
        Date dateFilterMax = null;
        Date dateFilterGroupMax = null;
        Date datePollsMax = null;
        Date dateBeaconMessagesMax = null;
        // Holds at most one date per entity list, so it has between zero and ten entries.
        List<Date> listForFoundingTheMax = new ArrayList<>();
        List<ListConfig> lists = dataDump.getLists();
        List<UserGroup> userGroups = dataDump.getUserGroups();
        List<Item> items = dataDump.getItems();
        List<ItemRelationship> itemRelationships = dataDump.getItemRelationships();
        List<ItemFile> itemFiles = dataDump.getItemFiles();
        List<File> files = dataDump.getFiles();
        List<Filter> filters = dataDump.getFilters();
        List<FilterGroup> filterGroups = dataDump.getFilterGroups();
        List<Poll> polls = dataDump.getPolls();
        List<BeaconMessage> beaconMessages = dataDump.getBeaconMessages();
        // A list whose last element after sorting was updated at T1 adds T1 to the candidates, and
        // an empty list adds nothing.
        if (lists != null && !lists.isEmpty()) {
            Collections.sort(lists, new BaseModel.TimingsComparator());
            dateListsMax = lists.get(lists.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateListsMax);
        }
        if (userGroups != null && !userGroups.isEmpty()) {
            Collections.sort(userGroups, new BaseModel.TimingsComparator());
            dateUserGroupsMax = userGroups.get(userGroups.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateUserGroupsMax);
        }
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, new BaseModel.TimingsComparator());
            dateitemsMax = items.get(items.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateitemsMax);
        }
        if (itemRelationships != null && !itemRelationships.isEmpty()) {
            Collections.sort(itemRelationships, new BaseModel.TimingsComparator());
            dateitemRelationshipMax =
                    itemRelationships.get(itemRelationships.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateitemRelationshipMax);
        }
        if (itemFiles != null && !itemFiles.isEmpty()) {
            Collections.sort(itemFiles, new BaseModel.TimingsComparator());
            dateitemFileMax = itemFiles.get(itemFiles.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateitemFileMax);
        }
        if (files != null && !files.isEmpty()) {
            Collections.sort(files, new BaseModel.TimingsComparator());
            dateFileMax = files.get(files.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateFileMax);
        }
        if (filters != null && !filters.isEmpty()) {
            Collections.sort(filters, new BaseModel.TimingsComparator());
            dateFilterMax = filters.get(filters.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateFilterMax);
        }
        if (filterGroups != null && !filterGroups.isEmpty()) {
            Collections.sort(filterGroups, new BaseModel.TimingsComparator());
            dateFilterGroupMax = filterGroups.get(filterGroups.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateFilterGroupMax);
        }
        if (polls != null && !polls.isEmpty()) {
            Collections.sort(polls, new BaseModel.TimingsComparator());
            datePollsMax = polls.get(polls.size() - 1).getUpdated();
            listForFoundingTheMax.add(datePollsMax);
        }
        if (beaconMessages != null && !beaconMessages.isEmpty()) {
            Collections.sort(beaconMessages, new BaseModel.TimingsComparator());
            dateBeaconMessagesMax = beaconMessages.get(beaconMessages.size() - 1).getUpdated();
            listForFoundingTheMax.add(dateBeaconMessagesMax);
        }
        // Stays null when no list added a date.
        Date maxDate = null;
        if (!listForFoundingTheMax.isEmpty()) {
            // Dates sort in natural time order, so with candidates T1, T3 and T2, where T3 is the
            // latest, the last element is T3 and that is returned.
            Collections.sort(listForFoundingTheMax);
            maxDate = listForFoundingTheMax.get(listForFoundingTheMax.size() - 1);
        }
        return maxDate;
    }
}
