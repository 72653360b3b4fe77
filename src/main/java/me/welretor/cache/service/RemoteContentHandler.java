/*
 * Converts server model objects into lists of ContentProviderOperation and returns them to the
 * caller; no method here runs the operations. The model objects include activity feed groups and
 * items, leads, ratings, showups, booths, polls, beacon messages, chat rooms, messages and blocked
 * users. Each parse method builds a fresh list. The activity feed methods nest:
 * parseActivityFeedGroup calls parseActivityFeed for each group, which calls parseActivityFeedItem
 * for each item, writing the group id onto each item on the way down. List order matters when
 * operations are applied in sequence, so deletes come before the inserts that refill a table.
 */
package me.welretor.cache.service;

import android.content.ContentProviderOperation;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.StateManager;
import me.welretor.api.model.v2.channels.ChannelBlockedUser;
import me.welretor.api.model.v2.channels.Message;
import me.welretor.api.model.v2.channels.Room;
import me.welretor.api.model.v2.channels.RoomUser;
import me.welretor.db.tables.ActivityGroupTable;
import me.welretor.db.tables.ActivityTable;
import me.welretor.db.tables.ItemRatingsTable;
import me.welretor.db.tables.LeadsTable;
import me.welretor.db.tables.ShowupTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.BeaconMessage;
import me.welretor.model.Booth;
import me.welretor.model.ItemRating;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.Poll;
import me.welretor.model.Showup;
import me.welretor.model.User;
import me.welretor.model.activityfeed.ActivityFeedGroup;
import me.welretor.model.activityfeed.ActivityFeedItem;
import me.welretor.model.activityfeed.ActivityType;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class RemoteContentHandler {
	
	/**
	 * Shared by every call: it keeps null fields and uses upper camel case field names, and is
	 * handed to ActivityFeedItem.getContentValues.
	 */
	private static Gson gson = new GsonBuilder().serializeNulls().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
	
	private static final String TAG = LogUtils.getTag(RemoteContentHandler.class);



	/**
	 * Returns an optional insert for the item's source user, then the activity insert. Any
	 * exception is logged and swallowed, so the caller gets whatever was added before the failure,
	 * possibly an empty list, instead of an error.
	 */
	public List<ContentProviderOperation>  parseActivityFeedItem (ActivityFeedItem activityFeedItem) throws  IOException{
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		 try {
			 if(activityFeedItem.getSource() != null){
			        batch.add(ContentProviderOperation.newInsert(UserTable.buildGetByUserId(activityFeedItem.getSource().getId()))
		              .withValues(User.getContentValuesForUser(activityFeedItem.getSource(), false)).build());
			}
			 // An item without a group id becomes its own group; for example, activity id "a7"
			 // gets group id "a7".
			 if(activityFeedItem.getActivityGroupId()==null)
			 {
				 activityFeedItem.setActivityGroupId(activityFeedItem.getActivityId());
			 }
			 batch.add(ContentProviderOperation.newInsert(ActivityTable.CONTENT_URI)
					 .withValues(activityFeedItem.getContentValues(gson))
					 .build());
			 
		} catch (Exception e) {
			DDLog.e(TAG, e.getMessage(), e);
		}
		return batch;
	}
	
	
	/**
	 * Overwrites each item's group id, changing the passed-in objects. If activityGroupId is null,
	 * parseActivityFeedItem then falls back to each item's own activity id.
	 */
	public List<ContentProviderOperation>  parseActivityFeed (List<ActivityFeedItem> activityFeed, String activityGroupId) throws  IOException{
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for(ActivityFeedItem activity: activityFeed){
			activity.setActivityGroupId(activityGroupId);
			batch.addAll(parseActivityFeedItem(activity));
		}
		return batch;
	}
	
	public List<ContentProviderOperation>  parseActivityFeedGroup (List<ActivityFeedGroup> activityFeedGroup, Date modifiedBefore, String groupingId) throws  IOException{
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		// if this is a remote data load (groupingId is null or empty && Date is blank / null) then
		// delete everything first
		if(StringUtils.isBlank(groupingId) && modifiedBefore == null) {

			// Groups are cleared before activities, and both before any insert, so a full reload
			// replaces local data. With a groupingId or a date, nothing is deleted and rows are
			// only inserted.
			batch.add(ContentProviderOperation.newDelete(ActivityGroupTable.CONTENT_URI)
					.build());

			batch.add(ContentProviderOperation.newDelete(ActivityTable.CONTENT_URI)
					.build());
		}
	
		
		// A group is skipped when it has no activities, when its first activity is disabled, or
		// when that first activity's type is UNKNOWN; only the first item is checked.
		for(ActivityFeedGroup group: activityFeedGroup){
			// Don't set an ActivityGroup with no activities
			if(group.getActivities().isEmpty() || group.getActivities().get(0).isDisabled()) {
				continue;
			}

			if(shouldSkipActivityGroup(group)) {
				continue;
			}

			// The group row is inserted before its activities and receives the groupingId
			// argument, not the fallback id worked out below.
			batch.add(ContentProviderOperation.newInsert(ActivityGroupTable.buildbyActivityGroupId(group.getActivityGroupId()))
					  .withValues(group.getContentValues(groupingId)).build());
				
			// Now add the activities in each group to the content provider.
			// The activitiy group id of the activity needs to be the same as the activity group id
			// of the parent group.
			String groupId = group.getActivityGroupId();

			// For example, a group id of "" with groupingId "g1" gives "g1" to every activity. If
			// groupingId is null as well, each activity falls back to its own activity id.
			if(StringUtils.isBlank(groupId)) {
				// If the group information is missing a group id then use the id we passed
				// into the method.
				groupId = groupingId;
			}
			batch.addAll( parseActivityFeed(group.getActivities(), groupId));
			
		}
		
		return batch;
	}

	/**
	 * Returns true only for a non-null, non-empty list whose first item has type UNKNOWN; a null
	 * or empty list gives false.
	 */
	protected boolean shouldSkipActivityGroup(ActivityFeedGroup group) {
		// We need to skip over any groups declared to be of UNKNOWN type.
		boolean shouldSkip = false;
		if(group.getActivities() != null && !group.getActivities().isEmpty()) {
			ActivityFeedItem firstItem = group.getActivities().get(0);
			if(firstItem.getType() == ActivityType.UNKNOWN) {
				shouldSkip = true;
			}
		}
		return shouldSkip;
	}

	/**
	 * For each lead, a user insert (only when the lead user has a non-blank id) goes before the
	 * lead insert. The lead is marked synced and not syncing before its values are read, so the
	 * stored row carries that state, and the caller's objects change too.
	 */
	public List<ContentProviderOperation> parseLeads(List<Lead> leads) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		for(Lead lead : leads){
			if(lead.getLeadUser() != null && StringUtils.isNotBlank(lead.getLeadUser().getId())) {
				batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
						.withValues(LeadUser.getContentValuesFoLeadrUser(lead.getLeadUser()))
						.build());
			}
			lead.setSynced(true);
			lead.setSyncing(false);

			batch.add(ContentProviderOperation.newInsert(LeadsTable.CONTENT_URI)
					.withValues(Lead.getContentValuesForLead(lead))
					.build());
		}
		return batch;
	}

	/**
	 * Deletes the stored ratings for the first rating's item only, then inserts every rating and
	 * its source user. Returns null, not an empty list, for null or empty input.
	 */
	public List<ContentProviderOperation> parseItemRatings(List<ItemRating> itemRatings) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if(itemRatings != null && !itemRatings.isEmpty()) {
			String itemId = itemRatings.get(0).getItem().getId();
			
			batch.add(ContentProviderOperation.newDelete(ItemRatingsTable.buildRatingsForItemUri(itemId)).build());
			
			for(ItemRating rating : itemRatings){
				batch.add(ContentProviderOperation.newInsert(ItemRatingsTable.CONTENT_URI)
						.withValues(rating.getContentValues()).build());
				
				batch.add(ContentProviderOperation.newInsert(UserTable.CONTENT_URI)
						.withValues(User.getContentValuesForUser(rating.getSource())).build());
			}
		}
		else {
			batch = null;
		}
		return batch;
	}
	
	/**
	 * One insert per showup, in input order, with no delete beforehand.
	 */
	public List<ContentProviderOperation> parseShowups(List<Showup> showups) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		for(Showup s : showups) {
			batch.add(ContentProviderOperation.newInsert(ShowupTable.CONTENT_URI)
					.withValues(s.getContentValues()).build());
		}
		
		return batch;
	}

	/**
	 * Each booth supplies its own operations, which are joined in input order.
	 */
	public List<ContentProviderOperation> parseBooths(List<Booth> booths) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		
		for(Booth b : booths) {
			batch.addAll(b.getContentProviderOperation());
		}
		
		return batch;
	}

	/**
	 * Polls are handled one at a time through parseSinglePoll, and their operations are joined in
	 * input order.
	 */
	public List<ContentProviderOperation> parsePolls(List<Poll> polls) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		for(Poll b : polls) {
			batch.addAll(parseSinglePoll(b));
		}

		return batch;
	}

	public List<ContentProviderOperation> parseSinglePoll(Poll poll) throws IOException {
		List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        List<ContentProviderOperation> ops = poll.getContentProviderOperation();
        batch.addAll(ops);
		
		return batch;
	}

    /**
     * Copies the beacon message's own operations into a new list.
     */
    public List<ContentProviderOperation> parseSingleBeaconMessage(BeaconMessage beaconMessage) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        List<ContentProviderOperation> ops = beaconMessage.getContentProviderOperation();
        batch.addAll(ops);

        return batch;
    }

    public List<ContentProviderOperation> parseRooms(List<Room> rooms) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        // Read once per call. A non-numeric user id throws NumberFormatException out of the
        // method.
        int currentUserId = Integer.parseInt(StateManager.getUserId(WelreTorApplication.getInstance()));

        for(Room room : rooms) {
            List<ContentProviderOperation> ops = room.getContentProviderOperation();
            batch.addAll(ops);

            // store room users as well
            List<Integer> members = room.getMembers();
            // The room id must parse as an int for RoomUser; otherwise NumberFormatException ends
            // the whole call.
            int roomId = Integer.parseInt(room.getId());

            if(members != null) {
                for(int userid:members) {
                    // The current user is left out of membership rows. For example, members [5, 9]
                    // with current user 5 yield only RoomUser(roomId, 9).
                    if(userid != currentUserId) {
                        RoomUser roomUser = new RoomUser(roomId, userid);
                        batch.addAll(roomUser.getContentProviderOperation());
                    }
                }
            }
        }

        return batch;
    }

    /**
     * Joins each message's own operations in input order.
     */
    public List<ContentProviderOperation> parseMessages(List<Message> messages) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for(Message message : messages) {
            List<ContentProviderOperation> ops = message.getContentProviderOperation();
            batch.addAll(ops);
        }

        return batch;
    }

    /**
     * Joins each blocked user's own operations in input order.
     */
    public List<ContentProviderOperation> parseBlockedUsers(List<ChannelBlockedUser> blockedUsers) throws IOException {
        List<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        for(ChannelBlockedUser blockedUser : blockedUsers) {
            List<ContentProviderOperation> ops = blockedUser.getContentProviderOperation();
            batch.addAll(ops);
        }

        return batch;
    }
}
