/*
 * Toggles one item's bookmark. executeNetworkRequest reads the cached favorite flag to choose the
 * direction and sends it through ServerApi.bookmark. On success it writes the favorite and
 * waitlist flags to UserContextCacheImpl, then creates or cancels the session reminder. Results go
 * to at most one listener, which can be swapped or cleared while the request runs; only the
 * listener present when the answer arrives hears it.
 */
package me.welretor.action;

import me.welretor.WelreTorApplication;
import me.welretor.alarm.AgendaAlarmService;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;

/**
 * Toggles an item's bookmark through the server right away, for items with a waitlist: the
 * local cache changes only once the server has answered (it may put the user on the waitlist).
 */
public class Bookmarker {

    public interface BookmarkerListener {
        void onBookmarkLocalCacheSuccess();

        void onBookmarkNetworkSuccess(ItemFavorite itemfavorite);

        void onBookmarkNetworkError(ResponseException exception);

        void onBookmarkNoNetworkError(ResponseException exception);
    }

    private final Item mItem;
    private final String mItemId;
    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private BookmarkerListener mListener;

    public Bookmarker(Item item, String itemId) {
        mItem = item;
        mItemId = itemId;
    }

    public void addListener(BookmarkerListener listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    public void executeNetworkRequest() {
        // The direction is the opposite of the cached state: an item cached as a favorite sends
        // bookmark false, and one that is not sends true.
        final boolean bookmark = !UserContextCacheImpl.getInstance().isFavorite(mItemId);
        ServerApi.bookmark(mItemId, bookmark, new NetworkRequestCallBack<ItemFavorite>() {
            @Override
            protected void handleResponse(ApiResponse<ItemFavorite> response) {
                ItemFavorite favorite = response.getValue();
                UserContextCacheImpl.getInstance().setFavorite(mItemId, bookmark);
                // Waitlisted only when bookmarking and the server's answer says so; an unbookmark,
                // or an answer with no value, clears the flag.
                UserContextCacheImpl.getInstance().setWaitlisted(mItemId, bookmark && favorite != null && favorite.isWaitlisted());
                updateAgendaAlarm(mItem, bookmark);
                // Cache and alarm are updated even with no listener attached. When there is one,
                // the local-cache callback always comes before the network one.
                if (mListener != null) {
                    mListener.onBookmarkLocalCacheSuccess();
                    mListener.onBookmarkNetworkSuccess(favorite);
                }
            }

            @Override
            protected void handleServerError(ResponseException exception) {
                // The base handling runs first, then the listener hears of the failure; the cache
                // and the alarm are left as they were.
                super.handleServerError(exception);
                if (mListener != null) {
                    mListener.onBookmarkNetworkError(exception);
                }
            }

            @Override
            protected void handleNoNetwork(ResponseException exception) {
                super.handleNoNetwork(exception);
                if (mListener != null) {
                    mListener.onBookmarkNoNetworkError(exception);
                }
            }
        });
    }

    /**
     * A bookmarked session gets its reminder, an unbookmarked one loses it.
     */
    public static void updateAgendaAlarm(Item item, boolean bookmarked) {
        if (item != null) {
            WelreTorApplication app = WelreTorApplication.getInstance();
            app.startService(AgendaAlarmService.createIntent(app, item,
                    bookmarked ? AgendaAlarmService.CREATE_SINGLE : AgendaAlarmService.CANCEL_SINGLE));
        }
    }
}
