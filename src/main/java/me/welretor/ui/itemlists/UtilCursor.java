/*
 * Defines column lists for SQLite queries. Each one is paired with int constants that give each
 * column's position, so callers read cursor values by fixed index rather than by looking up column
 * names. Many lists use table-qualified names such as items., user. or room., so the query that
 * uses them must have those tables in its FROM or JOIN clauses. A few static helpers read an
 * items-shaped cursor row to test its dates and summary. Another looks up a list's stored sort
 * order through DataBaseHelper. Each index constant must match its array position: inserting or
 * removing a column shifts every later index.
 */
package me.welretor.ui.itemlists;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import me.welretor.db.dao.DataBaseHelper;
import me.welretor.model.ListSortOrder;
import me.welretor.util.DDLog;

/**
 * Holds only static nested interfaces and static methods, so no instance state is kept or shared
 * between callers.
 */
public class UtilCursor {

    /**
     * Item rows with 36 columns, indexed 0 to 35. hasTimigs and hasSummary assume a cursor built
     * from this projection.
     */
    public interface IItemsQuery {
        /**
         * Every entry is qualified with items., so this list still resolves when the query joins
         * other tables that share column names such as _id or name.
         */
        public static final String[] PROJECTION = {
                "items._id",
                "items.id",
                "items.description",
                "items.image_url",
                "items.name",
                "items.list_id",
                "items.user_fav",
                "items.average_rating",
                "items.city",
                "items.state",
                "items.longitude",
                "items.latitude",
                "items.distance",
                "items.location",
                "items.display_order",
                "items.complete",
                "items.can_message",
                "items.can_request_information",
                "items.has_requested_information",
                "items.start_date",
                "items.end_date",
                "items.session_track_ids",
                "items.filter_ids",
                "items.survey_ids",
                "items.summary",
                "items.booth_identifier",
                "items.item_title",
                "items.item_company",
                "items.item_last_name",
                "items.item_twitter",
                "items.item_website",
                "items.item_facebook",
                "items.item_linkedIn",
                "items.item_email",
                "items.item_phone_number",
                "items.parent_id"
        };
        /**
         * Each constant equals the position of its column in PROJECTION. For example, START_DATE
         * is 19 because items.start_date is the twentieth entry.
         */
        int _ID = 0;
        int ID = 1;
        int DESCRIPTION = 2;
        int IMAGE_URL = 3;
        int NAME = 4;
        int LIST_ID = 5;
        int USER_FAV = 6;
        int AVERAGE_RATING = 7;
        int CITY = 8;
        int STATE = 9;
        int LONGITUDE = 10;
        int LATITUDE = 11;
        int DISTANCE = 12;
        int LOCATION = 13;
        int DISPLAY_ORDER = 14;
        int COMPLETE = 15;
        int CAN_MESSAGE = 16;
        int CAN_REQUEST_INFORMATION = 17;
        int HAS_REQUESTED_INFORMATION = 18;
        int START_DATE = 19;
        int END_DATE = 20;
        int SESSION_TRACK_IDS = 21;
        int FILTER_IDS = 22;
        int SURVEY_IDS = 23;
        int SUMMARY = 24;
        int BOOTH_IDENTIFIER = 25;
        /**
         * From here to PHONE_NUMBER, the constants drop the item_ prefix of their columns. For
         * example, TITLE reads items.item_title and LINKEDIN reads items.item_linkedIn.
         */
        int TITLE = 26;
        int COMPANY = 27;
        int LAST_NAME = 28;
        int TWITTER = 29;
        int WEBSITE = 30;
        int FACEBOOK = 31;
        int LINKEDIN = 32;
        int EMAIL = 33;
        int PHONE_NUMBER = 34;
        int PARENT_ID = 35;

    }

    /**
     * Agenda rows from items plus an aggregated color string from the filter table. Entry 10 is an
     * aggregate, so the query must group rows, typically per item.
     */
    public interface IAgendaQuery {
        public static final String[] PROJECTION = {
                "items._id",
                "items.id",
                "items.list_id",
                "items.name",
                "items.description",
                "items.image_url",
                "items.start_date",
                "items.end_date",
                "items.location",
                "items.display_order",
                "group_concat(filter.color)",
                "items.summary",
                "items.parent_id"
        };
        /**
         * ITEM_ID reads items.id, while _ID reads the local items._id column.
         */
        int _ID = 0;
        int ITEM_ID = 1;
        int LIST_ID = 2;
        int NAME = 3;
        int DESCRIPTION = 4;
        int IMAGE_URL = 5;
        int ITEM_START_TIME = 6;
        int ITEM_END_TIME = 7;
        int LOCATION = 8;
        int DISPLAY_ORDER = 9;
        /**
         * group_concat joins all grouped filter.color values with SQLite's default comma
         * separator. For example, two matching filters with colors a and b give "a,b". If no
         * non-null color is present, the value is NULL.
         */
        int COLORS = 10;
        int SUMMARY = 11;
        int PARENT_ID = 12;
    }

    /**
     * Only _id is table-qualified here. The other file_ columns must stay unique across any tables
     * joined in the same query.
     */
    public interface IFileQuery {
        public static final String[] PROJECTION = {
                "file._id",
                "file_id",
                "file_name",
                "file_url",
                "file_display_order",
                "file_list_id"
        };

        /**
         * The indices follow the array order: FILE_ID reads file_id, URL reads file_url, and
         * LIST_ID reads file_list_id.
         */
        int _ID = 0;
        int FILE_ID = 1;
        int NAME = 2;
        int URL = 3;
        int DISPLAY_ORDER = 4;
        int LIST_ID = 5;

    }

    /**
     * Mirrors IFileQuery's layout for the item_file table. The last column links each file to an
     * item (item_file_item_id) instead of a list.
     */
    public interface IItemFileQuery {
        public static final String[] PROJECTION = {
                "item_file._id",
                "item_file_id",
                "item_file_name",
                "item_file_url",
                "item_file_display_order",
                "item_file_item_id"
        };

        /**
         * The constants keep the same positions as IFileQuery's, except that index 5 is ITEM_ID
         * here rather than LIST_ID.
         */
        int _ID = 0;
        int ITEM_FILE_ID = 1;
        int NAME = 2;
        int URL = 3;
        int DISPLAY_ORDER = 4;
        int ITEM_ID = 5;
    }

    /**
     * List metadata. Only _id is qualified with list., so the bare names such as name, type and
     * sort must not clash with columns of any joined table.
     */
    public interface IListQuery {
        public static final String[] PROJECTION = {
                "list._id",
                "list_id",
                "name",
                "description",
                "type",
                "sort",
                "image_url",
                "is_hidden"
        };

        int _ID = 0;
        int LIST_ID = 1;
        int NAME = 2;
        int DESCRIPTION = 3;
        int TYPE = 4;
        /**
         * The sort column holds an integer. getSortOrder reads the same column and turns it into a
         * ListSortOrder.
         */
        int SORT = 5;
        int IMAGE_URL = 6;
        int IS_HIDDEN = 7;
    }


    /**
     * Attendance rows from the showups table, carrying the user's name and image so no user join
     * is needed.
     */
    public interface IShowupQuery {
        public static final String[] PROJECTION = {
                "showups._id",
                "session_id",
                "user_first_name",
                "user_last_name",
                "user_id",
                "user_image_url"
        };

        int _ID = 0;
        int SESSION_ID = 1;
        int FIRST_NAME = 2;
        int LAST_NAME = 3;
        int USER_ID = 4;
        int USER_IMAGE_URL = 5;
    }

    /**
     * Short user profile. After the qualified _id and user_id, the remaining columns are
     * unqualified and resolve against whatever tables the query uses.
     */
    public interface IUserQuery {
        public static final String[] PROJECTION = {
                "user._id",
                "user.user_id",
                "company",
                "first_name",
                "image_url",
                "last_name",
                "title",
                "user_name",
                "wants_message",
                "score"
        };

        int _ID = 0;
        int USER_ID = 1;
        int COMPANY = 2;
        int FIRST_NAME = 3;
        int IMAGE_URL = 4;
        int LAST_NAME = 5;
        int TITLE = 6;
        int USER_NAME = 7;
        int WANTS_MESSAGE = 8;
        int SCORE = 9;
    }


    /**
     * Users for mention lookup. Entry 4 is a computed expression, not a stored column.
     */
    public static interface IMentionQuery {
        public static final String[] PROJECTION = {
                "user._id",
                "user.user_id",
                "user.first_name",
                "user.last_name",
                "user.first_name || \" \" || user.last_name AS fullname",
                "user.image_url"
        };
        int _ID = 0;
        int USER_ID = 1;
        int FIRST_NAME = 2;
        int LAST_NAME = 3;
        /**
         * FULL_NAME reads the computed expression at position 4, not a stored column.
         */
        int FULL_NAME = 4;
        int IMAGE_URL = 5;

        /**
         * Must equal the alias after AS in the projection, so that callers can refer to the
         * computed name, for example in a WHERE or ORDER BY clause.
         */
        public static final String FULL_NAME_COLUMN = "fullname";
    }

    /**
     * Full user profile with 27 columns, indexed 0 to 26. The OAuth flags appear here in the order
     * Facebook, Twitter, LinkedIn, which differs from IItemRatingsQuery.
     */
    public interface IUserDetailsQuery {
        public static final String[] PROJECTION = {
                "user._id",
                "user.user_id",

                "city",
                "bio",
                "company",
                "email_address",
                "facebook_user_id",
                "first_name",
                "image_url",
                "is_oauth_connected_to_facebook",
                "is_oauth_connected_to_twitter",
                "is_oauth_connected_to_linkedin",
                "is_disabled",
                "last_name",
                "phone",
                "registration_id",
                "title",
                "twitter_user_name",
                "user_name",
                "wants_message",
                "is_followed_by_current_user",
                "is_following_current_user",
                "linked_in_id",
                "score",
                "is_guest",
                "is_exhibitor",
                "is_scanner"
        };

        int _ID = 0;
        int USER_ID = 1;
        int CITY = 2;
        int BIO = 3;
        int COMPANY = 4;
        int EMAIL_ADDRESS = 5;
        int FACEBOOK_USER_ID = 6;
        int FIRST_NAME = 7;
        int IMAGE_URL = 8;
        /**
         * Indices 9 to 11 follow this interface's own OAuth order. Don't mix them with
         * IItemRatingsQuery's constants, where LinkedIn comes before Twitter.
         */
        int IS_CONNECTED_FACEBOOK = 9;
        int IS_CONNECTED_TWITTER = 10;
        int IS_CONNECTED_LINKEDIN = 11;
        int IS_DISABLED = 12;
        int LAST_NAME = 13;
        int PHONE = 14;
        int REGISTRATION_ID = 15;
        int TITLE = 16;
        int TWITTER_USER_NAME = 17;
        int USER_NAME = 18;
        int WANTS_MESSAGE = 19;
        int IS_FOLLOWED_BY_CURRENT_USER = 20;
        int IS_FOLLOWING_CURRENT_USER = 21;
        int LINKED_IN_ID = 22;
        int SCORE = 23;
        int IS_GUEST = 24;
        int IS_EXHIBITOR = 25;
        int IS_SCANNER = 26;
    }

    /**
     * Reduced user profile with 10 columns. The trailing comma after the last entry is legal Java
     * and adds no element.
     */
    public interface IChannelUserDetailsQuery {
        public static final String[] PROJECTION = {
                "user._id",
                "user.user_id",
                "company",
                "email_address",
                "first_name",
                "image_url",
                "is_disabled",
                "last_name",
                "title",
                "user_name",
        };

        /**
         * The positions differ from IUserDetailsQuery. For example, EMAIL_ADDRESS is 3 here but 5
         * there, so constants are not interchangeable between the two.
         */
        int _ID = 0;
        int USER_ID = 1;
        int COMPANY = 2;
        int EMAIL_ADDRESS = 3;
        int FIRST_NAME = 4;
        int IMAGE_URL = 5;
        int IS_DISABLED = 6;
        int LAST_NAME = 7;
        int TITLE = 8;
        int USER_NAME = 9;
    }

    /**
     * Rows of the user_sync table, all columns qualified, read back with the six indices below.
     */
    public interface IUserSyncQuery {
        public static final String[] PROJECTION = {
                "user_sync._id",
                "user_sync.type",
                "user_sync.action_id",
                "user_sync.mapping_id",
                "user_sync.metadata",
                "user_sync.is_waitlisted"
        };

        /**
         * IS_WAITLISTED is the last column at index 5. Appending a column means adding index 6
         * after it.
         */
        int _ID = 0;
        int TYPE = 1;
        int ACTION_ID = 2;
        int MAPPING_ID = 3;
        int METADATA = 4;
        int IS_WAITLISTED = 5;
    }

    /**
     * Lead records with 23 columns, indexed 0 to 22, all taken from the lead table.
     */
    public interface ILeadsQuery {
        public static final String[] PROJECTION = {
                "lead._id",
                "lead.lead_first_name",
                "lead.lead_last_name",
                "lead.lead_updated",
                "lead.lead_id",
                "lead.lead_identifer",
                "lead.lead_synced",
                "lead.lead_image_url",
                "lead.lead_title",
                "lead.lead_user_id",
                "lead.lead_notes",
                "lead.lead_email",
                "lead.lead_scanned_data",
                "lead.lead_is_syncing",
                "lead.lead_temp_id",
                "lead.lead_scanned_at",
                "lead.lead_try_next_time",
                "lead.lead_scan_type",
                "lead.lead_source",
                "lead.lead_sync_retries",
                "lead.lead_company",
                "lead.lead_capturer_id",
                "lead.lead_qualification"
        };
        /**
         * Several constant names differ from their columns. IDENTIFIER reads lead_identifer,
         * TRY_NEXT reads lead_try_next_time, and IS_SYNCED reads lead_synced.
         */
        int _ID = 0;
        int FIRST_NAME = 1;
        int LAST_NAME = 2;
        int UPDATED = 3;
        int LEAD_ID = 4;
        int IDENTIFIER = 5;
        int IS_SYNCED = 6;
        int IMAGE_URL = 7;
        int TITLE = 8;
        int LEAD_USER_ID = 9;
        int NOTES = 10;
        int EMAIL = 11;
        int SCANNED_DATA = 12;
        int IS_SYNCING = 13;
        int TEMP_ID = 14;
        int SCANNED_AT = 15;
        int TRY_NEXT = 16;
        int LEAD_SCANTYPE = 17;
        int LEAD_SOURCE = 18;
        int LEAD_SYNC_RETRIES = 19;
        int LEAD_COMPANY = 20;
        int LEAD_CAPTURER_ID = 21;
        int LEAD_QUALIFICATION = 22;
    }

    /**
     * Notification rows joined with user for the name and image of a user.
     */
    public interface INotificationQuery {
        public static final String[] PROJECTION = {
                "notifications._id",
                "notifications.notification_id",
                "notifications.notification_title",
                "notifications.notification_description",
                "notifications.notification_type",
                "notifications.notification_source_id",
                "notifications.notification_target_id",
                "notifications.notification_is_hidden",
                "notifications.notification_route",
                "notifications.notification_post_image_url",
                "notifications.notification_description_metadata_tags",
                "user.first_name",
                "user.last_name",
                "user.image_url",
                "notifications.notification_updated"
        };

        int _ID = 0;
        int NOTIFICATION_ID = 1;
        int TITLE = 2;
        int DESCRIPTION = 3;
        int TYPE = 4;
        /**
         * USER_ID reads notification_source_id, not a user table column. The user.* values at 11
         * to 13 are whatever user row the join matched.
         */
        int USER_ID = 5;
        int TARGET_ID = 6;
        int IS_HIDDEN = 7;
        int ROUTE = 8;
        int POST_IMAGE_URL = 9;
        int DESCRIPTION_METADATA_TAGS = 10;
        int FIRST_NAME = 11;
        int LAST_NAME = 12;
        int USER_IMAGE_URL = 13;
        int UPDATED = 14;
    }

    /**
     * Item ratings joined with items and user, 33 columns indexed 0 to 32.
     */
    public interface IItemRatingsQuery {
        public static final String[] PROJECTION = {
                "item_ratings._id",
                "item_ratings.comments",
                "item_ratings.updated",
                "item_ratings.is_disabled",
                "item_ratings.item_id",
                "item_ratings.rating",
                "item_ratings.rating_id",
                "item_ratings.user_id",
                "items.list_id",
                "items.image_url",
                "items.name",
                "items.description",
                "user.user_name",
                "user.first_name",
                "user.last_name",
                "user.is_disabled",
                "user.image_url",
                "user.email_address",
                "user.wants_message",
                "user.title",
                "user.company",
                "user.phone",
                "user.city",
                "user.facebook_user_id",
                "user.twitter_user_name",
                "user.is_oauth_connected_to_facebook",
                "user.is_oauth_connected_to_linkedin",
                "user.is_oauth_connected_to_twitter",
                "user.bio",
                "user.registration_id",
                "user.points",
                "user.rank",
                "user.linked_in_id"
        };
        int _ID = 0;
        int COMMENTS = 1;
        /**
         * CREATED reads item_ratings.updated, and ITEM_TOPIC_ID (index 8) reads items.list_id.
         */
        int CREATED = 2;
        int IS_DISABLED = 3;
        int ITEM_ID = 4;
        int RATING = 5;
        int RATING_ID = 6;
        int USER_ID = 7;
        int ITEM_TOPIC_ID = 8;
        int ITEM_IMAGE_URL = 9;
        int ITEM_NAME = 10;
        int ITEM_DESCRIPTION = 11;
        int USER_USER_NAME = 12;
        int USER_FIRST_NAME = 13;
        int USER_LAST_NAME = 14;
        int USER_IS_DISABLED = 15;
        int USER_IMAGE_URL = 16;
        int USER_EMAIL_ADDRESS = 17;
        int USER_WANTS_MESSAGE = 18;
        int USER_TITLE = 19;
        int USER_COMPANY = 20;
        int USER_PHONE = 21;
        int USER_CITY = 22;
        int USER_FACEBOOK_USER_ID = 23;
        int USER_TWITTER_USER_NAME = 24;
        /**
         * Indices 25 to 27 follow this projection's order: Facebook, LinkedIn, Twitter.
         */
        int USER_IS_CONNECTED_FACEBOOK = 25;
        int USER_IS_CONNECTED_LINKEDIN = 26;
        int USER_IS_CONNECTED_TWITTER = 27;
        int USER_BIO = 28;
        int USER_REGISTRATION_ID = 29;
        int USER_POINTS = 30;
        int USER_RANK = 31;
        int USER_LINKED_IN_ID = 32;

    }

    /**
     * Related items, each carrying the relationship type from the joined item_relationship table.
     */
    public interface IItemRelationshipQuery {
        public static final String[] PROJECTION = {
                "items._id",
                "items.id",
                "items.name",
                "items.item_last_name",
                "items.image_url",
                "items.item_title",
                "items.item_company",
                "item_relationship.item_relationship_type"
        };
        int _ID = 0;
        int ITEM_ID = 1;
        int NAME = 2;
        int LAST_NAME = 3;
        int IMAGE_URL = 4;
        int TITLE = 5;
        int COMPANY = 6;
        /**
         * ITEM_RELATIONSHIP reads item_relationship.item_relationship_type, the only non-items
         * column in this projection.
         */
        int ITEM_RELATIONSHIP = 7;
    }

    /**
     * Activity group rows from the activity_group table, all columns qualified.
     */
    public interface IActivityGroupsQuery {
        public static final String[] PROJECTION = {
                "activity_group._id",
                "activity_group.activity_group_id",
                "activity_group.activities",
                "activity_group.type",
                "activity_group.verb",
                "activity_group.updated",
                "activity_group.number_activity_grouped",
                "activity_group.activity_type"
        };

        int _ID = 0;
        int ACTIVITY_GROUP_ID = 1;
        int ACTIVITIES = 2;
        int TYPE = 3;
        int VERB = 4;
        int UPDATED = 5;
        int NUMBER_ACTIVITY_GROUPED = 6;
        int ACTIVITY_TYPE = 7;
    }

    /**
     * _id is unqualified, so a query using this list is only valid if exactly one table in its
     * FROM clause has an _id column.
     */
    public interface IGroupsQuery {
        public static final String[] PROJECTION = {
                "_id",
                "group_app.group_id",
                "group_app.group_name",
        };

        int _ID = 0;
        int GROUP_ID = 1;
        int GROUP_NAME = 2;
    }

    /**
     * Activity rows, 33 columns indexed 0 to 32. Positions 25 to 30 come from a joined user row,
     * and the two trailing activity columns follow them.
     */
    public interface IActivityQuery {
        public static final String[] PROJECTION = {
                "activity._id",
                "activity.activity_id",
                "activity.call_to_action",
                "activity.checkin_associations",
                "activity.comments",
                "activity.created",
                "activity.images",
                "activity.likes",
                "activity.mapping_id",
                "activity.source_user_id",
                "activity.target_description",
                "activity.target_id",
                "activity.target_image_url",
                "activity.target_name",
                "activity.target_data_type",
                "activity.target_fact",
                "activity.target_fact_type",
                "activity.target_item_type",
                "activity.type",
                "activity.verb",
                "activity.activity_context",
                "activity.notes",
                "activity.activity_group_id",
                "activity.has_user_performed_current_action",
                "activity.is_promoted",
                "user.user_id",
                "user.first_name",
                "user.image_url",
                "user.last_name",
                "user.is_followed_by_current_user",
                "user.is_following_current_user",
                "activity.metadatatags",
                "activity.offers",
        };
        int _ID = 0;
        int ACTIVITY_ID = 1;
        int CALL_TO_ACTION = 2;
        int CHECKIN_ASSOCIATIONS = 3;
        int COMMENTS = 4;
        int CREATED = 5;
        int IMAGES = 6;
        int LIKES = 7;
        int MAPPING_ID = 8;
        int SOURCE_USER_ID = 9;
        int TARGET_DESCRIPTION = 10;
        int TARGET_ID = 11;
        int TARGET_IMAGE_URL = 12;
        int TARGET_NAME = 13;
        int TARGET_DATA_TYPE = 14;
        int TARGET_FACT = 15;
        int TARGET_FACT_TYPE = 16;
        int TARGET_ITEM_TYPE = 17;
        int TYPE = 18;
        int VERB = 19;
        int ACTIVITY_CONTEXT = 20;
        int NOTES = 21;
        int ACTIVITY_GROUP_ID = 22;
        int HAS_USER_PERFORMED_CURRENT_ACTION = 23;
        int IS_PROMOTED = 24;
        /**
         * USER_ID reads user.user_id from the join. SOURCE_USER_ID (index 9) reads the activity's
         * own column.
         */
        int USER_ID = 25;
        int USER_FIRST_NAME = 26;
        int USER_IMAGE_URL = 27;
        int USER_LAST_NAME = 28;
        int USER_IS_FOLLOWED_BY_CURRENT_USER = 29;
        int USER_IS_FOLLOWING_CURRENT_USER = 30;
        /**
         * METADATATAGS and OFFERS sit after the user block, so new activity columns appended at
         * the end shift nothing earlier.
         */
        int METADATATAGS = 31;
        int OFFERS = 32;
    }

    /**
     * Chat messages from the message table, including per-message status at the last index.
     */
    public interface IMessageQuery {
        public static final String[] PROJECTION = {
                "message._id",
                "message.room_id",
                "message.message_index",
                "message.type",
                "message.user_id",
                "message.created",
                "message.data",
                "message.status",
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int INDEX = 2;
        int MESSAGE_TYPE = 3;
        int USER_ID = 4;
        int CREATED = 5;
        int DATA = 6;
        int STATUS = 7;
    }

    /**
     * Room rows combined with room membership, message data and the author's user details.
     */
    public interface IRoomMessageQuery {
        public static final String[] PROJECTION = {
                "room._id",
                "room.room_id",
                "room.type",
                "room.title",
                "room.count",
                "room_user.user_id",
                "room_user.is_deleted",
                "message.message_index",
                "message.type",
                "message.data",
                "message.user_id",
                "message.created",
                "user.image_url",
                "user.first_name",
                "user.last_name",
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int ROOM_TYPE = 2;
        int TITLE = 3;
        int COUNT = 4;
        /**
         * USER_ID reads room_user.user_id, while MESSAGE_USERID (10) reads message.user_id. These
         * two indices can hold different users in the same row.
         */
        int USER_ID = 5;
        int IS_DELETED = 6;
        int INDEX = 7;
        int MESSAGE_TYPE = 8;
        int DATA = 9;
        int MESSAGE_USERID = 10;
        int MESSAGE_CREATED = 11;
        int IMAGE_URL = 12;
        int FIRST_NAME = 13;
        int LAST_NAME = 14;
    }

    /**
     * Direct-message room rows with one room_user id and the room's last_message column.
     */
    public interface IDMQuery {
        public static final String[] PROJECTION = {
                "room._id",
                "room.room_id",
                "room.title",
                "room.count",
                "room_user.user_id",
                "room.last_message",
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int TITLE = 2;
        int COUNT = 3;
        int USER_ID = 4;
        int LAST_MESSAGE = 5;
    }

    /**
     * Room rows plus one room_user membership. The first eleven indices (0 to 10) match
     * IRoomQuery's.
     */
    public interface IRoomRoomUserQuery {
        public static final String[] PROJECTION = {
                "room._id",
                "room.room_id",
                "room.type",
                "room.title",
                "room.created",
                "room.count",
                "room.image",
                "room.member_count",
                "room.description",
                "room.sample_members",
                "room.is_member",
                "room_user.user_id",
                "room_user.is_deleted",
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int ROOM_TYPE = 2;
        int TITLE = 3;
        int CREATED = 4;
        int COUNT = 5;
        int IMAGE = 6;
        int MEMBER_COUNT = 7;
        int DESCRIPTION = 8;
        int SAMPLE_MEMBERS = 9;
        int IS_MEMBER = 10;
        /**
         * Indices 11 and 12 come from room_user and have no counterpart in IRoomQuery, whose 11
         * and 12 are SORT_ORDER and LAST_MESSAGE.
         */
        int USER_ID = 11;
        int IS_DELETED = 12;
    }

    /**
     * Room rows alone, with sort_order and last_message appended after the columns shared with
     * IRoomRoomUserQuery.
     */
    public interface IRoomQuery {
        public static final String[] PROJECTION = {
                "room._id",
                "room.room_id",
                "room.type",
                "room.title",
                "room.created",
                "room.count",
                "room.image",
                "room.member_count",
                "room.description",
                "room.sample_members",
                "room.is_member",
                "room.sort_order",
                "room.last_message"
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int ROOM_TYPE = 2;
        int TITLE = 3;
        int CREATED = 4;
        int COUNT = 5;
        int IMAGE = 6;
        int MEMBER_COUNT = 7;
        int DESCRIPTION = 8;
        int SAMPLE_MEMBERS = 9;
        int IS_MEMBER = 10;
        int SORT_ORDER = 11;
        int LAST_MESSAGE = 12;
    }


    /**
     * Membership rows linking a room to a user, with a deletion flag.
     */
    public interface IRoomUserQuery {
        public static final String[] PROJECTION = {
                "room_user._id",
                "room_user.room_id",
                "room_user.user_id",
                "room_user.is_deleted"
        };

        int _ID = 0;
        int ROOM_ID = 1;
        int USER_ID = 2;
        int IS_DELETED = 3;
    }

    /**
     * Blocked users of a channel, each with the stored block_time.
     */
    public interface IChannelBlockedUserQuery {
        public static final String[] PROJECTION = {
                "channel_blocked_user._id",
                "channel_blocked_user.user_id",
                "channel_blocked_user.block_time"
        };
        int _ID = 0;
        int USER_ID = 1;
        int BLOCK_TIME = 2;
    }

    /**
     * The array is named projection in lower case, unlike every other interface here, so callers
     * must use that exact name. There is no _id column, which Android's CursorAdapter requires.
     */
    public interface IChannelNotificationQuery {
        public static final String[] projection = {
                "room.room_id",
                "room.title",
                // unread count: room message count minus the highest locally stored message index
                "room.count-coalesce(MAX(message.message_index),0) AS unreadMessageCount"
        };

        /**
         * Only three columns, so indices start at ROOM_ID = 0 rather than at an _id slot.
         */
        int ROOM_ID = 0;
        int TITLE = 1;
        /**
         * For a room with count 10 whose highest stored message_index is 7, this reads 3. With no
         * stored messages, coalesce turns the NULL MAX into 0, giving 10. MAX is an aggregate, so
         * the query must group per room to get one count per room.
         */
        int UNREADMESSAGECOUNT = 2;
    }

    /**
     * Messages paired with the sender's block_time from channel_blocked_user.
     */
    public interface IMessageBlockedUserQuery {
        public static final String[] PROJECTION = {
                "message._id",
                "message.room_id",
                "message.message_index",
                "message.type",
                "message.user_id",
                "message.created",
                "message.data",
                "channel_blocked_user.block_time"

        };
        int _ID = 0;
        int ROOM_ID = 1;
        int INDEX = 2;
        int MESSAGE_TYPE = 3;
        int USER_ID = 4;
        int CREATED = 5;
        int DATA = 6;
        /**
         * Indices 0 to 6 match IMessageQuery's. Index 7 is BLOCK_TIME here, where IMessageQuery
         * has STATUS.
         */
        int BLOCK_TIME = 7;
    }

    /**
     * Like IMessageBlockedUserQuery, plus the author's image and name from user, which pushes
     * BLOCK_TIME to index 10.
     */
    public interface IChannelMessageBlockedUserQuery {
        public static final String[] PROJECTION = {
                "message._id",
                "message.room_id",
                "message.message_index",
                "message.type",
                "message.user_id",
                "message.created",
                "message.data",
                "user.image_url",
                "user.first_name",
                "user.last_name",
                "channel_blocked_user.block_time"
        };
        int _ID = 0;
        int ROOM_ID = 1;
        int INDEX = 2;
        int MESSAGE_TYPE = 3;
        int USER_ID = 4;
        int CREATED = 5;
        int DATA = 6;
        int IMAGE_URL = 7;
        int FIRST_NAME = 8;
        int LAST_NAME = 9;
        int BLOCK_TIME = 10;
    }

    /**
     * Mapping rows from session_channel that link an item id to a room id.
     */
    public interface ISessionRoomQuery {
        public static final String[] PROJECTION = {
                "session_channel._id",
                "session_channel.item_id",
                "session_channel.room_id"
        };
        int _ID = 0;
        int ITEM_ID = 1;
        int ROOM_ID = 2;
    }

    /**
     * Search rows that carry both user columns (4 to 8) and item columns (10 to 13), alongside the
     * stored type, section and the two ids.
     */
    public interface IGlobalSearchQuery {
        public static final String[] PROJECTION = {
                "global_search_table._id",
                "global_search_table.global_search_type",
                "global_search_table.global_search_user_id",
                "global_search_table.global_search_item_id",
                "user.company",
                "user.first_name",
                "user.image_url",
                "user.last_name",
                "user.title",
                "global_search_table.global_search_section",
                "items.name",
                "items.summary",
                "items.start_date",
                "items.end_date"
        };
        int _ID = 0;
        int TYPE = 1;
        int USER_ID = 2;
        int ITEM_ID = 3;
        int COMPANY = 4;
        int FIRST_NAME = 5;
        int IMAGE_URL = 6;
        int LAST_NAME = 7;
        int TITLE = 8;
        int SECTION = 9;
        int ITEM_NAME = 10;
        int SUMMARY = 11;
        int START_DATE = 12;
        int END_DATE = 13;
    }

    /**
     * Hashtag rows with name and count.
     */
    public interface IHashtagQuery {
        public static final String[] PROJECTION = {
                "hashtag._id",
                "hashtag.name",
                "hashtag.count"
        };

        int _ID = 0;
        int HASHTAG_NAME = 1;
        int HASHTAG_COUNT = 2;
    }

    /**
     * Badge rows. Only _id is table-qualified, so the unqualified name column must not be
     * ambiguous across joined tables.
     */
    public interface IBadgesQuery {
        public static final String[] PROJECTION = {
                "badges._id",
                "badge_id",
                "name",
                "badge_description",
                "badge_disabled_image_url",
                "badge_image_url",
                "badges_display_order"


        };

        int _ID = 0;
        int BADGE_ID = 1;
        int NAME = 2;
        int DESCRIPTION = 3;
        int DISABLED_IMAGE_URL = 4;
        int IMAGE_URL = 5;
        int DISPLAY_ORDER = 6;
    }

    /**
     * Fixed label strings rather than a projection, so this interface has no PROJECTION array and
     * no index constants.
     */
    public interface IGroupConstants {
        public static final String ALL = "All";
        public static final String YOUR_MATCHES = "Your Matches";
        public static final String SEARCH = "Search";

    }

    /**
     * Per-filter item counts. Count(item_id) is an aggregate, so the query must group by filter
     * for one row per filter. Count skips NULL item_id values, so a filter row with no matched
     * item contributes 0.
     */
    public interface IFilterGroupItemCountQuery {
        public static final String[] PROJECTION = {
                "filter.filter_name",
                "filter.filter_id as _id ",
                "Count(item_id)"
        };

        int FILTER_NAME = 0;
        /**
         * FILTER_ID reads the _id alias at position 1.
         */
        int FILTER_ID = 1;
        int FILTER_ITEM_COUNT = 2;
    }

    /**
     * Filter group details. There is no _id column, so the indices start at FILTER_GROUP_ID = 0.
     */
    public interface IFilterGroupQuery {
        public static final String[] PROJECTION = {
                "filter.filter_group_id",
                "filter.filter_group_name",
                "filter.filter_group_type",
                "filter.list_id"
        };

        int FILTER_GROUP_ID = 0;
        int FILTER_GROUP_NAME = 1;
        int FILTER_GROUP_TYPE = 2;
        int FILTER_LIST_ID = 3;
    }

    /**
     * Filter rows, including the applied flag and color that IAgendaQuery concatenates.
     */
    public interface IFilterQuery {
        public static final String[] PROJECTION = {
                "filter._id",
                "filter.filter_id",
                "filter.filter_group_id",
                "filter.filter_name",
                "filter.filter_group_name",
                "filter.list_id",
                "filter.filer_is_applied",
                "filter.color"
        };

        int _ID = 0;
        int FILTER_ID = 1;
        int FILTER_GROUP_ID = 2;
        int FILTER_NAME = 3;
        int FILTER_GROUP_NAME = 4;
        int LIST_ID = 5;
        /**
         * IS_APPLIED reads the filter.filer_is_applied column, spelled as the projection spells
         * it.
         */
        int IS_APPLIED = 6;
        int COLOR = 7;
    }

    /**
     * Survey rows from surveys joined with survey_reference.
     */
    public interface ISurveysQuery {
        public static final String[] PROJECTION = {
                "surveys._id",
                "surveys.application_id",
                "survey_reference.complete",
                "survey_reference.started",
                "surveys.survey_id",
                "surveys.updated",
                "surveys.name",
                "surveys.description",
                "surveys.item_id",
                "surveys.is_global"
        };
        int _ID = 0;
        int APPLICATION_ID = 1;
        /**
         * COMPLETED and STARTED (2 and 3) come from survey_reference. Every other index reads the
         * surveys table.
         */
        int COMPLETED = 2;
        int STARTED = 3;
        int SURVEY_ID = 4;
        int UPDATED = 5;
        int NAME = 6;
        int DESCRIPTION = 7;
        int ITEM_ID = 8;
        int IS_GLOBAL = 9;
    }

    /**
     * Survey progress rows linking an item to a survey, with complete and started flags.
     */
    public interface ISurveyReferenceQuery {
        public static final String[] PROJECTION = {
                "survey_reference._id",
                "survey_reference.item_id",
                "survey_reference.complete",
                "survey_reference.started",
                "survey_reference.survey_id"
        };
        int _ID = 0;
        int ITEM_ID = 1;
        int COMPLETED = 2;
        int STARTED = 3;
        int SURVEY_ID = 4;
    }

    /**
     * Survey question rows, 12 columns indexed 0 to 11.
     */
    public interface ISurveyQuestionsQuery {
        public static final String[] PROJECTION = {
                "survey_questions._id",
                "survey_questions.description",
                "survey_questions.name",
                "survey_questions.options",
                "survey_questions.question_id",
                "survey_questions.survey_id",
                "survey_questions.type",
                "survey_questions.updated",
                "survey_questions.min_selections",
                "survey_questions.max_selections",
                "survey_questions.points",
                "survey_questions.survey_display_order"
        };
        int _ID = 0;
        int DESCRIPTION = 1;
        int NAME = 2;
        int OPTIONS = 3;
        int QUESTION_ID = 4;
        int SURVEY_ID = 5;
        int TYPE = 6;
        int UPDATED = 7;
        int MIN_SELECTIONS = 8;
        int MAX_SELECTIONS = 9;
        int POINTS = 10;
        /**
         * DISPLAY_ORDER reads survey_questions.survey_display_order.
         */
        int DISPLAY_ORDER = 11;
    }

    /**
     * Beacon message rows, 15 columns indexed 0 to 14, all from beacon_messages.
     */
    public interface IBeaconMessagesQuery {
        public static final String[] PROJECTION = {
                "beacon_messages._id",
                "beacon_messages.beacon_message_id",
                "beacon_messages.beacon_id",
                "beacon_messages.major_id",
                "beacon_messages.minor_id",
                "beacon_messages.beacon_message_type",
                "beacon_messages.seconds_to_trigger",
                "beacon_messages.name",
                "beacon_messages.title",
                "beacon_messages.body",
                "beacon_messages.action_button_text",
                "beacon_messages.action_button_link",
                "beacon_messages.start_time",
                "beacon_messages.end_time",
                "beacon_messages.has_seen"
        };
        int _ID = 0;
        int BEACON_MESSAGE_ID = 1;
        int BEACON_ID = 2;
        int MAJOR_ID = 3;
        int MINOR_ID = 4;
        int BEACON_MESSAGE_TYPE = 5;
        int SECONDS_TO_TRIGGER = 6;
        int NAME = 7;
        int TITLE = 8;
        int BODY = 9;
        int ACTION_BUTTON_TEXT = 10;
        int ACTION_BUTTON_LINK = 11;
        int START_TIME = 12;
        int END_TIME = 13;
        int HAS_SEEN = 14;
    }

    /**
     * Single-column projection returning only beacon_id, so BEACON_ID is index 0.
     */
    public interface IBeaconMessagesUUIDQuery {
        public static final String[] PROJECTION = {
                "beacon_messages.beacon_id"
        };
        int BEACON_ID = 0;
    }

    /**
     * Two-column projection for reading each message's has_seen flag by beacon_message_id.
     */
    public interface IBeaconMessagesHasSeenQuery {
        public static final String[] PROJECTION = {
                "beacon_messages.beacon_message_id",
                "beacon_messages.has_seen"
        };
        int BEACON_MESSAGE_ID = 0;
        int HAS_SEEN = 1;
    }

    /**
     * Expects a cursor built with IItemsQuery.PROJECTION and positioned on a row. Returns true
     * only when both date columns read as nonzero. For example, start 1000 and end 2000 give true,
     * while start 1000 and end 0 give false. Negative values count as present.
     */
    public static boolean hasTimigs(Cursor cursor) {
        try {
            // If reading start throws, end is never read and control goes straight to the catch
            // block.
            long start = cursor.getLong(UtilCursor.IItemsQuery.START_DATE);
            long end = cursor.getLong(UtilCursor.IItemsQuery.END_DATE);
            if (end != 0 && start != 0) {
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as a cursor not on a row or a projection too short for index 19
            // or 20, is logged and the method falls through to false.
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
        return false;
    }


    /**
     * Reads index 24 of an IItemsQuery cursor. Any non-null string, including an empty one, counts
     * as a summary. Unlike hasTimigs, exceptions are not caught here and reach the caller.
     */
    public static boolean hasSummary(Cursor cursor) {
        return cursor.getString(UtilCursor.IItemsQuery.SUMMARY) != null;
    }

    public static boolean hasSubjectDescription(Cursor cursor) {
        return false;
    }

    /**
     * Looks up the list row whose list_id equals listId and turns its sort value into a
     * ListSortOrder by ordinal. Falls back to UNKNOWN when no row matches or the value is too
     * large.
     */
    public static ListSortOrder getSortOrder(String listId, Context context) {
        //get sort order for topic
        SQLiteDatabase mReadDb = DataBaseHelper.getInstance(context).getReadableDatabase();
        // UNKNOWN stays the result unless a matching row with an in-range sort value is found.
        ListSortOrder sortOrder = ListSortOrder.UNKNOWN;
        // listId is bound as a selection argument rather than concatenated into the SQL. With
        // several matching rows, only the first returned row is used.
        Cursor listTable = mReadDb.query("list", new String[]{"sort"}, "list_id = ?", new String[]{listId}, null, null, null);
        if (listTable.moveToFirst()) {
            // The projection holds only sort, so getColumnIndex resolves to 0. The lookup still
            // keeps this line correct if more columns are added.
            int sortIndex = listTable.getInt(listTable.getColumnIndex("sort"));
            // Ensure valid index is used
            if (sortIndex < ListSortOrder.values().length) {
                // The mapping depends on ListSortOrder's declaration order. For example, a stored
                // 2 becomes values()[2], so reordering the enum's constants changes how existing
                // stored values are read.
                sortOrder = ListSortOrder.values()[sortIndex];
            }
        }
        if (listTable != null) {
            // Releases the cursor before returning. Only the cursor is closed here; the database
            // obtained from DataBaseHelper is left open.
            listTable.close();
        }
        return sortOrder;
    }

}
