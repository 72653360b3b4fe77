/*
 * Groups the lists of every kind of event content into one object, with one field per entity type
 * and a getter for each. It adds no logic. With no setters or constructor, the lists are assigned
 * from outside its methods, and each getter returns the held list itself, so changing that list
 * changes this object's content.
 */
package me.welretor.model;

import java.util.List;

/**
 * The event's content since the last data sync: lists, items and everything tied to them.
 */
public class DataDump extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Any list that is never assigned stays null, so callers have to check each getter's result
     * before iterating rather than assume an empty list.
     */
    private List<ListConfig> lists;
    private List<UserGroup> userGroups;
    private List<Item> items;
    private List<ItemRelationship> itemRelationships;
    private List<ItemFile> itemFiles;
    private List<File> files;
    private List<Filter> filters;
    private List<FilterGroup> filterGroups;
    private List<Poll> polls;
    private List<BeaconMessage> beaconMessages;
    private List<MapLevel> mapLevels;
    private List<Survey> surveys;
    private List<SurveyListMapping> surveyListMappings;
    private List<ExhibitorPortalMapping> exhibitorPortalMappings;
    private List<Badge> badges;

    public List<ListConfig> getLists() {
        return lists;
    }

    public List<UserGroup> getUserGroups() {
        return userGroups;
    }

    public List<Item> getItems() {
        return items;
    }

    public List<ItemRelationship> getItemRelationships() {
        return itemRelationships;
    }

    public List<ItemFile> getItemFiles() {
        return itemFiles;
    }

    public List<File> getFiles() {
        return files;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public List<FilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public List<Poll> getPolls() {
        return polls;
    }

    public List<BeaconMessage> getBeaconMessages() {
        return beaconMessages;
    }

    public List<MapLevel> getMapLevels() {
        return mapLevels;
    }

    public List<Survey> getSurveys() {
        return surveys;
    }

    public List<SurveyListMapping> getSurveyListMappings() {
        return surveyListMappings;
    }

    public List<ExhibitorPortalMapping> getExhibitorPortalMappings() {
        return exhibitorPortalMappings;
    }

    public List<Badge> getBadges() {
        return badges;
    }
}
