package me.welretor.ui.poll;

import java.util.ArrayList;
import java.util.List;

import me.welretor.db.tables.PollTable;
import me.welretor.model.Poll;

/**
 * The polls a PollViewModelLoader read, with the status of the read: 0 when it found polls, 3 when
 * it found none, 2 when reading failed.
 */
public class PollViewModelList {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_NO_DATA = 3;

    /**
     * The poll columns, in the order the Poll cursor constructor reads them.
     */
    public interface PollQuery {
        String[] PROJECTION = {
                "_id",
                PollTable.PollColumns.POLL_ID,
                PollTable.PollColumns.NAME,
                PollTable.PollColumns.ITEM_ID,
                PollTable.PollColumns.START_DATE,
                PollTable.PollColumns.END_DATE,
                PollTable.PollColumns.OPTIONS,
                PollTable.PollColumns.RESPONSES
        };
    }

    private final int mStatus;
    private final List<Poll> mPolls;

    public PollViewModelList(int status, List<Poll> polls) {
        mStatus = status;
        mPolls = polls != null ? polls : new ArrayList<Poll>();
    }

    public int getStatus() {
        return mStatus;
    }

    public List<Poll> getPolls() {
        return mPolls;
    }
}
