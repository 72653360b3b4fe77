/*
 * Queues a bookmark change for one item as a persistent job in the bookmark_action group that runs
 * only with network. The constructor fixes the value to send by reading the cache, onAdded writes
 * that value, and onRun sends it through ServerApi. The callback reports on the default EventBus
 * with JobStatusEvents, plus a BookmarkJobErrorEvent when the server refuses. Each instance
 * carries a fixed target value rather than a toggle, so running it again sends the same value.
 */
package me.welretor.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import me.welretor.action.Bookmarker;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.events.ApiSyncStatus;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;

/**
 * Toggles the bookmark of an item: the local cache flips as soon as the job is added, the server
 * is told when the job runs, and a refusal flips the cache back. With the whole item at hand, the
 * session's reminder is set or removed too.
 */
public class BookMarkerJob extends Job {

    /**
     * Posted when the server refused the bookmark of the item.
     */
    public static class BookmarkJobErrorEvent {
        public final String itemId;
        public final ResponseException responseException;

        public BookmarkJobErrorEvent(String itemId, ResponseException responseException) {
            this.itemId = itemId;
            this.responseException = responseException;
        }
    }

    /**
     * Group name shared by every bookmark job; the queue runs jobs of one group one after another,
     * so bookmark calls reach the server in the order they were added.
     */
    public static final String BOOKMARK_ACTION = "bookmark_action";

    private final String mItemId;
    private final Item mItem;
    private final boolean mBookmark;

    public BookMarkerJob(Item item) {
        this(item.getId(), item);
    }

    public BookMarkerJob(String itemId) {
        this(itemId, null);
    }

    private BookMarkerJob(String itemId, Item item) {
        super(new Params(Priority.HIGH).requireNetwork().persist().groupBy(BOOKMARK_ACTION));
        mItemId = itemId;
        mItem = item;
        // For example, an item cached as not a favorite gives mBookmark true. The read must happen
        // here, before onAdded overwrites the cached value.
        mBookmark = !UserContextCacheImpl.getInstance().isFavorite(itemId);
    }

    @Override
    public void onAdded() {
        UserContextCacheImpl.getInstance().setFavorite(mItemId, mBookmark);
    }

    @Override
    public void onRun() throws Throwable {
        EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNCING, this));
        ServerApi.bookmark(mItemId, mBookmark, new NetworkRequestCallBack<ItemFavorite>() {
            @Override
            protected void handleResponse(ApiResponse<ItemFavorite> response) {
                Bookmarker.updateAgendaAlarm(mItem, mBookmark);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.SYNC_COMPLETE, BookMarkerJob.this));
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                super.handleServerError(exception);
                UserContextCacheImpl.getInstance().setFavorite(mItemId, !mBookmark);
                EventBus.getDefault().post(new JobStatusEvent(ApiSyncStatus.ERROR, BookMarkerJob.this));
                // Posted after the ERROR status, carrying the item id and the server's exception
                // for listeners that need the item.
                EventBus.getDefault().post(new BookmarkJobErrorEvent(mItemId, exception));
            }
        });
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
