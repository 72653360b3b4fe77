/*
 * Builds targeted offer view models off the main thread. Each load first sends a request for the
 * offer list and reads the stored offers. It then looks up their exhibitor items through the
 * content resolver and requests any item ids it did not find. Results are cached in the loader and
 * re-delivered on start, and a content observer on the offer and item URIs forces a reload when
 * either changes. Requested item ids are kept in a static set shared by all instances, and an id
 * leaves it only on result code 2.
 */
package me.welretor.ui.targetedoffers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.welretor.api.ServerApi;
import me.welretor.db.dao.TargetedOfferDAO;
import me.welretor.db.spec.TargetedOffer;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class TargetedOfferLoader extends AsyncTaskLoader<List<TargetedOfferViewModel>> {

    private Loader<List<TargetedOfferViewModel>>.ForceLoadContentObserver mObserver;
    /**
     * Last delivered list; onStartLoading reuses it and onReset clears it.
     */
    private List<TargetedOfferViewModel> mTargetedOfferViewModelList;

    /**
     * Set only by the offer list request's callback on result code 3; it is per instance, so a new
     * loader requests again.
     */
    private boolean mIsOfferListFetched = false;

    private Context mContext;

    /**
     * Shared by all instances and backed by a ConcurrentHashMap, so adds from background loads and
     * removes from request callbacks need no extra locking.
     */
    private static Set<String> mExhibitorItemsNetworkFetched = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public TargetedOfferLoader(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public List<TargetedOfferViewModel> loadInBackground() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Set<String> uniqueExhibitorItemIds = new HashSet<>();
        Set<String> requiredToFetchExhibitorItemIds = new HashSet<>();
        List<TargetedOfferViewModel> targetedOfferViewModelList = new ArrayList<>();

        // Only a callback is passed and its result is not used below, so this load reads whatever
        // offers are stored at this point.
        fetchOfferListFromNetwork();

        TargetedOfferDAO targetedOfferDAO = new TargetedOfferDAO();
        List<TargetedOffer> targetedOfferList = targetedOfferDAO.getAllTargetedOffersAsList();

        // Only offers with a non-blank offer id and a non-zero item id give lookups. Ids become
        // strings to match the item map's keys, so offers on items 5, 5 and 7 yield {"5", "7"}.
        for (TargetedOffer targetedOffer : targetedOfferList) {
            if (StringUtils.isNotBlank(targetedOffer.getOfferID())) {
                if (targetedOffer.getExhibitorItemID() != 0) {
                    uniqueExhibitorItemIds.add(String.valueOf(targetedOffer.getExhibitorItemID()));
                }
            }
        }

        // Starts as all ids and loses those found locally; with {"5", "7"} and only item 5 stored,
        // only "7" is requested.
        requiredToFetchExhibitorItemIds.addAll(uniqueExhibitorItemIds);
        Map<String, Item> itemDetailMap = new HashMap<>();
        // An empty id set skips the query and leaves the map empty.
        if (!uniqueExhibitorItemIds.isEmpty()) {
            itemDetailMap = getOfferingExhibitorItemDetails(uniqueExhibitorItemIds, contentResolver);
        }

        for (String exhibitorItemId : uniqueExhibitorItemIds) {
            if (itemDetailMap.containsKey(exhibitorItemId)) {
                requiredToFetchExhibitorItemIds.remove((exhibitorItemId));
            }
        }

        fetchExhibitorItemsFromNetwork(requiredToFetchExhibitorItemIds);

        // Every stored offer becomes a model, including those skipped above; one whose item is not
        // in the map keeps null exhibitor fields.
        for (TargetedOffer targetedOffer : targetedOfferList) {
            TargetedOfferViewModel targetedOfferViewModel = new TargetedOfferViewModel(targetedOffer);
            int itemId = targetedOffer.getExhibitorItemID();
            Item item = itemDetailMap.get(String.valueOf(itemId));
            if (item != null) {
                targetedOfferViewModel.setExhibitorDetails(item);
            }
            targetedOfferViewModelList.add(targetedOfferViewModel);
        }
        return targetedOfferViewModelList;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Cancels a running load so that none continues while the loader is stopped.
        cancelLoad();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mTargetedOfferViewModelList != null) {
            // Hands back the cached list at once; a reload may still follow below.
            deliverResult(mTargetedOfferViewModelList);
        }

        if (mObserver == null) {
            // Registered once until reset; the true flag also covers descendant URIs, so any
            // change under either URI triggers a reload while the loader is started.
            mObserver = new Loader.ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(TargetedOffer.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(ItemTable.CONTENT_URI, true, mObserver);
        }

        // Loads when nothing is cached or a change arrived while stopped; takeContentChanged also
        // clears that pending flag.
        if (takeContentChanged() || mTargetedOfferViewModelList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        mTargetedOfferViewModelList = null;

        if (mObserver != null) {
            // Unregistering and clearing the field lets the next start register a new observer.
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(List<TargetedOfferViewModel> data) {
        // Caches the result unless the loader was reset and already cleared.
        if (!isReset() || mTargetedOfferViewModelList == null) {
            mTargetedOfferViewModelList = data;

            if (isStarted()) {
                super.deliverResult(mTargetedOfferViewModelList);
            }
        }
    }

    private Map<String, Item> getOfferingExhibitorItemDetails(Set<String> itemIdsToFetch, ContentResolver contentResolver) {
        Map<String, Item> offeringExhibitors = new HashMap<>();
        // The projection order must match the TargetedOfferItemColumn indices used to read each
        // row below.
        Cursor cursor = contentResolver.query(ItemTable.buildItemListUri(new ArrayList<>(itemIdsToFetch)),
                TargetedOfferViewModel.TargetedOfferItemColumn.PROJECTION, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Item exhibitorItem = new Item();
                String exhibitorItemId = cursor.getString(TargetedOfferViewModel.TargetedOfferItemColumn.ID);
                String imageUrl = cursor.getString(TargetedOfferViewModel.TargetedOfferItemColumn.IMAGE_URL);
                String exhibitorName = cursor.getString(TargetedOfferViewModel.TargetedOfferItemColumn.NAME);
                String exhibitorBoothName = cursor.getString(TargetedOfferViewModel.TargetedOfferItemColumn.BOOTH_IDENTIFIER);
                exhibitorItem.setId(exhibitorItemId);
                exhibitorItem.setImageUrl(imageUrl);
                exhibitorItem.setName(exhibitorName);
                exhibitorItem.setBoothIdentifier(exhibitorBoothName);
                // Keys are the id strings from the cursor, which match the string form of the ids
                // used for lookups.
                offeringExhibitors.put(exhibitorItemId, exhibitorItem);
            }
        } catch (Exception e) {
            // Any exception while reading is logged, and the map keeps the rows read before it.
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return offeringExhibitors;
    }


    private void fetchExhibitorItemsFromNetwork(Set<String> toFetchExhibitorItems) {
        for (final String id : toFetchExhibitorItems) {
            // Ids are marked before the request is sent, so later loads skip them while their
            // requests are pending.
            if (!mExhibitorItemsNetworkFetched.contains(id)) {
                mExhibitorItemsNetworkFetched.add(id);
                ServerApi.getItemById(id, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // On result code 2 the id is released so a later load may request it
                        // again; any other code keeps it marked for the rest of the process.
                        if (resultCode == 2) {
                            mExhibitorItemsNetworkFetched.remove(id);
                        }
                    }
                });
            }
        }
    }

    private void fetchOfferListFromNetwork() {
        // Once code 3 has been seen, later loads of this instance send no request; until then
        // every load sends one.
        if (!mIsOfferListFetched) {
            ServerApi.getAllTargetedOffers(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 3) {
                        mIsOfferListFetched = true;
                    }
                }
            });
        }
    }
}
