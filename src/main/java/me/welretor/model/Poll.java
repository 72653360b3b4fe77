/*
 * Maps a poll between its table row and content provider operations. The cursor constructor looks
 * columns up by name and rebuilds the option list and response counts from JSON.
 * getContentProviderOperation writes them back as JSON, with dates as epoch milliseconds. Both
 * sides must keep the same encoding: 0 for a missing date and Gson JSON for options and responses.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.db.tables.PollTable;

/**
 * A poll, optionally tied to an item (session), with its options and the answers so far.
 */
public class Poll extends BaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * One Gson instance is shared by every poll, both for reading and for writing the JSON
     * columns.
     */
    private static final Gson GSON = new Gson();

    private String name;
    private String itemId;
    private Date startDate;
    private Date endDate;
    private List<PollOption> options;
    private PollResponses responses;

    /**
     * Reads a row of the poll table by column name.
     */
    public Poll(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(PollTable.PollColumns.POLL_ID));
        name = cursor.getString(cursor.getColumnIndex(PollTable.PollColumns.NAME));
        itemId = cursor.getString(cursor.getColumnIndex(PollTable.PollColumns.ITEM_ID));
        long start = cursor.getLong(cursor.getColumnIndex(PollTable.PollColumns.START_DATE));
        // 0 stands for no date, matching how a null date is written, so a date at exactly the
        // epoch reads back as null.
        startDate = start == 0 ? null : new Date(start);
        long end = cursor.getLong(cursor.getColumnIndex(PollTable.PollColumns.END_DATE));
        endDate = end == 0 ? null : new Date(end);
        // The TypeToken keeps the element type so Gson builds PollOption objects; a plain
        // List.class would give maps instead.
        options = GSON.fromJson(cursor.getString(cursor.getColumnIndex(PollTable.PollColumns.OPTIONS)),
                new TypeToken<List<PollOption>>() {
                }.getType());
        responses = GSON.fromJson(cursor.getString(cursor.getColumnIndex(PollTable.PollColumns.RESPONSES)),
                PollResponses.class);
    }

    /**
     * A disabled poll removes its row; any other is written (replacing the stored one).
     */
    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        // The batch always holds exactly one operation, either a delete or an insert.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (isDisabled()) {
            // The delete targets the single poll's URI, built from its id.
            batch.add(ContentProviderOperation.newDelete(PollTable.buildPollForIdUri(id)).build());
        } else {
            batch.add(ContentProviderOperation.newInsert(PollTable.CONTENT_URI)
                    .withValue(PollTable.PollColumns.POLL_ID, id)
                    .withValue(PollTable.PollColumns.NAME, name)
                    .withValue(PollTable.PollColumns.ITEM_ID, itemId)
                    .withValue(PollTable.PollColumns.START_DATE, startDate == null ? 0 : startDate.getTime())
                    .withValue(PollTable.PollColumns.END_DATE, endDate == null ? 0 : endDate.getTime())
                    .withValue(PollTable.PollColumns.OPTIONS, GSON.toJson(options))
                    .withValue(PollTable.PollColumns.RESPONSES, GSON.toJson(responses))
                    .withValue(PollTable.PollColumns.UPDATED, updated == null ? 0 : updated.getTime())
                    .build());
        }
        return batch;
    }

    public String getName() {
        return name;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<PollOption> getOptions() {
        return options;
    }

    public PollResponses getResponses() {
        return responses;
    }
}
