/*
 * Builds an ExhibitorDetailsViewModel in the background from the content provider. It reads the
 * exhibitor row, its categories and its booth staff, and for exhibitors with a UID also collateral
 * and products from the DAOs. It also starts server requests for collateral, products and missing
 * booth staff. One content observer on the item, collateral and product URIs triggers a reload
 * when those change. The last result is cached, delivered again on start, and cleared on reset.
 */
package me.welretor.ui.exhibitor.details;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.db.dao.CollateralDao;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Collateral;
import me.welretor.db.spec.Product;
import me.welretor.db.tables.FilterTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.UserExhibitorMappingTable;
import me.welretor.model.User;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

public class ExhibitorDetailsLoader extends AsyncTaskLoader<ExhibitorDetailsViewModel>{

    /**
     * The fragment passes this id to restartLoader.
     */
    public static final int LOADER_ID = 100;

    /**
     * Holds the last delivered result, so onStartLoading can deliver it again without querying.
     */
    private ExhibitorDetailsViewModel mExhibitorDetailsViewModel;
    /**
     * Holds one observer for all three URIs. It is created on the first start and unregistered and
     * nulled in onReset.
     */
    private Loader<ExhibitorDetailsViewModel>.ForceLoadContentObserver mObserver;
    /**
     * Set once and never cleared, so a loader instance makes at most one booth staff request.
     */
    private boolean mIsGettingBoothStaff = false;
    /**
     * Becomes true only when the server reports code 3, so until then every load requests the
     * collateral again.
     */
    private boolean mIsCollateralFetched = false;
    /**
     * Follows the same rule as mIsCollateralFetched, but for products.
     */
    private boolean mIsProductFetched = false;
    private final String mItemId;

    public ExhibitorDetailsLoader(Context context, String itemId) {
        super(context);
        this.mItemId = itemId;
    }

    @Override
    public ExhibitorDetailsViewModel loadInBackground() {
        // Runs on the AsyncTaskLoader worker thread, which is why the blocking queries in load are
        // allowed here.
        return load(getContext().getContentResolver());
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Cancels any load in progress when the loader stops.
        cancelLoad();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Hands the cached result straight back so the fragment can show it before any reload.
        if (mExhibitorDetailsViewModel != null) {
            deliverResult(mExhibitorDetailsViewModel);
        }

        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();

            // The observer is registered once, when it is created, since onReset unregisters it
            // once.
            getContext().getContentResolver().registerContentObserver(ItemTable.buildItemUri(mItemId), true, mObserver);
            getContext().getContentResolver().registerContentObserver(Collateral.CONTENT_URI, true, mObserver);
            getContext().getContentResolver().registerContentObserver(Product.CONTENT_URI, true, mObserver);
        }

        // takeContentChanged is true when the observer fired while the loader was stopped. A load
        // is forced then, or when nothing is cached yet.
        if (takeContentChanged() || mExhibitorDetailsViewModel == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Drops the cache so the next start runs a new load.
        mExhibitorDetailsViewModel = null;

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    public void deliverResult(ExhibitorDetailsViewModel data) {
        // Results that arrive after a reset are discarded.
        if (isReset()) {
            return;
        }
        // The result is cached even when the loader is not started, so the next onStartLoading can
        // deliver it.
        mExhibitorDetailsViewModel = data;
        if (isStarted()) {
            super.deliverResult(mExhibitorDetailsViewModel);
        }
    }

    /**
     * Get the exhibitor item details
     */
    private ExhibitorDetailsViewModel load(ContentResolver resolver) {
        ExhibitorDetailsViewModel vm = null;
        // Queries the exhibitor row, and only the first row is used.
        final Cursor cursor = resolver.query(ItemTable.buildExhibitorItemUri(mItemId), ExhibitorDetailsViewModel.ExhibitorDetailsColumn.PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    vm = new ExhibitorDetailsViewModel(cursor);
                    // Exhibitors with a UID also get their collateral and products
                    if (StringUtils.isNotBlank(vm.exhibitorUID) && StringUtils.isNotBlank(mItemId)) {
                        // The server requests are only started here, so this pass reads whatever
                        // the DAOs hold locally. If their writes reach the Collateral or Product
                        // URIs, the observer causes another load.
                        getCollateral();
                        getProducts();
                        vm.collateral = new CollateralDao(mItemId).getCollateralByItemId();
                        vm.products = new ProductDao(mItemId).getProductByItemId();
                    }
                    List<ExhibitorDetailsViewModel.Category> categoryList = getCategories(resolver);
                    List<User> boothStaffList = getBoothStaff(resolver);
                    // Runs after the local booth staff are read, because it compares its count
                    // with the mapped ids.
                    checkForMissingBoothStaff(resolver, boothStaffList);
                    vm.categoryList = categoryList;
                    vm.boothStaff = boothStaffList;

                } else {
                    // A missing row and a null cursor both give a view model built with code 3.
                    vm = new ExhibitorDetailsViewModel(3, mItemId);
                }
            } catch (Exception ex) {
                // Any exception drops the partly built view model and returns one built with code
                // 2 in its place.
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                vm = new ExhibitorDetailsViewModel(2, mItemId);
            } finally {
                cursor.close();
            }
        } else {
            vm = new ExhibitorDetailsViewModel(3, mItemId);
        }
        return vm;
    }

    private List<ExhibitorDetailsViewModel.Category> getCategories(ContentResolver cr) {
        List<ExhibitorDetailsViewModel.Category> cats = new ArrayList<>();
        // Rows are sorted by filter_name with localized ascending order. A failure keeps the
        // categories read so far.
        Cursor cursor = cr.query(FilterTable.buildExhibitorCategoryByItemId(mItemId), ExhibitorDetailsViewModel.CategoryColumn.PROJECTION, null, null, "filter_name  COLLATE LOCALIZED ASC ");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ExhibitorDetailsViewModel.Category cat = new ExhibitorDetailsViewModel.Category(cursor);
                    cats.add(cat);
                }
            } catch (Exception ex) {
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
            } finally {
                cursor.close();
            }
        }
        return cats;
    }

    private List<User> getBoothStaff(ContentResolver cr) {
        List<User> boothStaff = new ArrayList<>();
        // Sorted by last name with localized order, then by user id so equal names keep a fixed
        // order.
        Cursor cursor = cr.query(UserExhibitorMappingTable.buildGetLocalBoothStaffUsersByExhibitorId(mItemId), UtilCursor.IUserDetailsQuery.PROJECTION, null, null, "last_name COLLATE LOCALIZED, user.user_id");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    User u = User.createUserFromCursor(cursor);
                    boothStaff.add(u);
                }
            } catch (Exception ex) {
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
            } finally {
                cursor.close();
            }
        }
        return boothStaff;
    }

    /**
     * Fetches the booth staff from the server when fewer users are cached
     * than are mapped to the exhibitor
     */
    private void checkForMissingBoothStaff(ContentResolver cr, List<User> boothStaff) {
        List<String> remoteBoothStaff = new ArrayList<>();
        // Only the mapped user ids are projected, so column index 0 holds the id.
        Cursor cursor = cr.query(UserExhibitorMappingTable.buildGetBoothStaffUserIdsByExhibitorId(mItemId), new String[]{"user_exhibitor_mapping.user_id"}, null, null, null);
        if (cursor != null) {
            int iUserId = 0;
            try {
                while (cursor.moveToNext()) {
                    String bsUserId = cursor.getString(iUserId);
                    remoteBoothStaff.add(bsUserId);
                }
            } catch (Exception ex) {
                DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
                // On a failure no server request is made, and the finally block still closes the
                // cursor.
                return;
            } finally {
                cursor.close();
            }
            // Example: 5 mapped ids but 3 local users gives 3 < 5, so one request is sent, if none
            // has been sent before.
            if ((boothStaff.size() < remoteBoothStaff.size()) && !mIsGettingBoothStaff) {
                mIsGettingBoothStaff = true;
                ServerApi.getBoothStaffByItemId(mItemId, new ResultReceiver((null)) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == 3) {
                            // The user table is not among the observed URIs, so a code 3 reply
                            // forces a reload to pick up the new staff.
                            forceLoad();
                        }
                    }
                });
            }
        }
    }

    private void getCollateral() {
        if (!mIsCollateralFetched) {
            ServerApi.getCollateralByItemId(mItemId, new ResultReceiver((null)) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 3) {
                        // Later loads skip the request once this is true. Any other result code
                        // leaves it false, so the next load asks again.
                        mIsCollateralFetched = true;
                    }
                }
            });
        }
    }

    private void getProducts() {
        if (!mIsProductFetched) {
            ServerApi.getProductsByItemId(mItemId, new ResultReceiver((null)) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 3) {
                        // Any result code other than 3 leaves the flag false, so the next load
                        // requests the products again.
                        mIsProductFetched = true;
                    }
                }
            });
        }
    }
}
