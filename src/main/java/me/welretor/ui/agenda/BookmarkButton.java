/*
 * Shows an add or added icon for one Item, choosing the icon from whether the user context cache
 * marks the item a favorite. A tap either queues a background BookMarkerJob, or, when the waitlist
 * setting is on, runs a Bookmarker network request and receives its result through the listener
 * callbacks. While attached to a window the view is registered on the default EventBus, so job
 * errors for its item show as a toast. setDrawables and refreshButtonState read mItem, so setData
 * must run before them.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.action.Bookmarker;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.ItemFavorite;
import me.welretor.ui.dialog.WaitlistRemoveDialog;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;

import org.apache.commons.lang3.repacked.StringUtils;

public class BookmarkButton extends FrameLayout implements Bookmarker.BookmarkerListener {
    /**
     * Fragment manager tag under which the waitlist removal dialog is shown.
     */
    private static final String DIALOG_REMOVE_FROM_WAITLIST_TAG = "removeFromWaitlistDialog";
    private Context mContext;
    private Item mItem;
    /**
     * When set, this replaces the built-in metric tracking on tap.
     */
    protected MetricButtonClickListener mMetricButtonClickListener;
    private String mViewTrackerConstant;
    private Drawable mAddedDrawable;
    private Drawable mAddDrawable;

    /**
     * Created only on the waitlist path, with a new one on each tap; its listener is removed on
     * network success, network error or detach.
     */
    private Bookmarker mBookmarker;

    @InjectView(R.id.agenda_list_item_loading_button)
    ProgressBar mProgressBar;
    @InjectView(R.id.agenda_list_item_add_to_agenda_button)
    ImageButton mAddToAgendaButton;

    public BookmarkButton(Context context) {
        this(context, null);
    }

    public BookmarkButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so inflation, view binding and the visibility decision happen
     * once per view.
     */
    public BookmarkButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setMetricButtonClickListener(MetricButtonClickListener metricButtonClickListener) {
        this.mMetricButtonClickListener = metricButtonClickListener;
    }

    /**
     * Rebuilds both icons, then clears any loading state and shows the icon that matches the
     * cache.
     */
    public void setData(@NonNull Item item, @Nullable Drawable addedDrawable) {
        mItem = item;

        setupDrawables(addedDrawable);
        updateActionView();
    }

    /**
     * EventBus delivers this on the main thread; the id check keeps other buttons' job errors from
     * showing a toast here.
     */
    public void onEventMainThread(BookMarkerJob.BookmarkJobErrorEvent event){
        if(StringUtils.equals(mItem.getId(), event.itemId)){
            showBookmarkErrorToast(event.responseException);
        }
    }

    /**
     * Convenience method to individually set add and added drawables dynamically.
     *
     * This method will generate the appropriate drawables and persist them for the
     * button to reference.
     *
     * @param addDrawableId   the resource id for the bitmap to generate the add to agenda drawable
     * @param addedDrawableId the resource id for the bitmap to generate the added to agenda drawable
     */
    public void setDrawables(@DrawableRes int addDrawableId, @DrawableRes int addedDrawableId) {
        // A zero resource id leaves that drawable as it was. The add icon is tinted with the
        // border color and the added icon with the primary color.
        int tintColor = UIUtils.getPrimaryColor(mContext);

        if (addDrawableId != 0) {
            mAddDrawable = UIUtils.colorImageDrawablesAndMutate(addDrawableId, mContext, mContext.getResources().getColor(R.color.feed_target_background_border));
        }

        if (addedDrawableId != 0) {
            mAddedDrawable = UIUtils.colorImageDrawablesAndMutate(addedDrawableId, mContext, tintColor);
        }

        updateAddToAgendaIcon();
    }

    /**
     * Refresh the button state without making another query to cloudconfig file
     */
    public void refreshButtonState() {
        updateAddToAgendaIcon();
    }

    /**
     * Allow the button to be passed along to Metrics API to identity which view the bookmark button was clicked in
     * @param viewTrackerConstant
     */
    public void setViewTrackerConstant(String viewTrackerConstant) {
        mViewTrackerConstant = viewTrackerConstant;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister call in onDetachedFromWindow, so the bus stops delivering
        // events once the view leaves the window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null unless a waitlist tap has happened since the view was created.
        if(mBookmarker!=null){
            mBookmarker.removeListener();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBookmarkLocalCacheSuccess() {

    }

    @Override
    public void onBookmarkNetworkSuccess(ItemFavorite itemfavorite) {
        // Success and error both end the spinner and re-read the favorite flag, then detach the
        // listener so later callbacks no longer reach this view.
        hideNetworkErrorFrame();
        updateActionView();
        mBookmarker.removeListener();
    }

    @Override
    public void onBookmarkNetworkError(ResponseException exception) {
        hideNetworkErrorFrame();
        updateActionView();
        showBookmarkErrorToast(exception);
        mBookmarker.removeListener();
    }

    @Override
    public void onBookmarkNoNetworkError(ResponseException exception) {
        // Unlike the other two outcomes, this keeps the listener attached and shows the host's
        // network error frame.
        updateActionView();
        showNetworkErrorFrame();
    }

    private void hideNetworkErrorFrame() {
        // Only BaseFragmentActivity hosts have a network error frame; any other context skips this
        // step.
        if (mContext instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mContext).hideNetworkErrorFrame();
        }
    }

    private void showNetworkErrorFrame() {
        if (mContext instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) mContext).showNetworkErrorFrame();
        }
    }

    private void showBookmarkErrorToast(ResponseException exception){
        // A missing exception or a blank message shows nothing.
        if(mContext!=null && exception!=null && StringUtils.isNotBlank(exception.getMessage())){
            Toast.makeText(mContext, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    private void init(Context context) {
        mContext = context;
        // Inflating with this as root returns this view, so inject binds the annotated fields of
        // this button.
        View v = inflate(context, R.layout.bookmark_button, this);
        ButterKnife.inject(v);

        // In the layout preview, cloud config and click handling are skipped.
        if(isInEditMode()) return;

        // Visibility is decided once here; the button stays GONE for the life of the view if the
        // settings hide it.
        if(shouldButtonBeVisible()){
            mAddToAgendaButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before setData are ignored.
                    if(mItem!=null){
                        if(isWaitlistEnabled()){
                            bookmarkOnlineForWaitlist();
                        }else{
                            bookmarkOffline();
                        }
                        // A supplied listener replaces trackBookmarkAction, so only one metric is
                        // recorded per tap.
                        if (mMetricButtonClickListener != null) {
                            mMetricButtonClickListener.onButtonClicked(mItem.getId());
                        } else {
                            trackBookmarkAction(mItem.getId());
                        }
                        // Redraws from the cache at once; a network callback or job event may
                        // update the icon later.
                        refreshButtonState();
                    }
                }
            });
        }else{
            setVisibility(GONE);
        }
    }

    private void setupDrawables(@Nullable Drawable addedDrawable) {
        int tintColor = UIUtils.getPrimaryColor(mContext);

        // The add icon is always rebuilt from the default resource; only the added icon can come
        // from the caller.
        mAddDrawable = UIUtils.colorImageDrawablesAndMutate(R.drawable.add_to_agenda, mContext, mContext.getResources().getColor(R.color.feed_target_background_border));

        if(addedDrawable != null) {
            mAddedDrawable = addedDrawable;
        } else {
            mAddedDrawable = UIUtils.colorImageDrawablesAndMutate(R.drawable.added_to_agenda, mContext, tintColor);
        }
    }

    private void updateActionView() {
        setLoadingState(false);
        updateAddToAgendaIcon();
    }

    private void setLoadingState(boolean value){
        // The spinner and the button are never visible together.
        mProgressBar.setVisibility(value?VISIBLE:GONE);
        mAddToAgendaButton.setVisibility(value?GONE:VISIBLE);
    }

    private void updateAddToAgendaIcon() {
        if (mAddToAgendaButton != null && mContext != null) {
            // The icon depends only on the cache's favorite flag for the item id.
            boolean isFavorite = UserContextCacheImpl.getInstance().isFavorite(mItem.getId());
            if (!isFavorite) {
                mAddToAgendaButton.setImageDrawable(mAddDrawable);
            } else {
                mAddToAgendaButton.setImageDrawable(mAddedDrawable);
            }
        }
    }

    private void bookmarkOffline(){
        // No listener is attached here; failures reach this view only through the
        // BookmarkJobErrorEvent handler.
        ApiJobManager.getInstance(mContext).addJobInBackground(new BookMarkerJob(mItem));
    }

    private void bookmarkOnlineForWaitlist(){
        mBookmarker = new Bookmarker(mItem,mItem.getId());
        mBookmarker.addListener(this);
        boolean isFavorite = UserContextCacheImpl.getInstance().isFavorite(mItem.getId());

        // An item that is already a favorite needs confirmation in a dialog before the request
        // runs; otherwise the spinner shows and the request starts at once.
        if(isFavorite){
            showRemoveFromWaitlistDialog(mBookmarker);
        }else{
            setLoadingState(true);
            mBookmarker.executeNetworkRequest();
        }

    }

    private void showRemoveFromWaitlistDialog(@NonNull final Bookmarker bookmarker){
        WaitlistRemoveDialog newFragment = WaitlistRemoveDialog.newInstance(mItem.getId());
        newFragment.setWaitlistRemoveDialogListener(new WaitlistRemoveDialog.WaitlistRemoveDialogListener() {
            @Override
            public void onRemoveItemClicked() {
                setLoadingState(true);
                bookmarker.executeNetworkRequest();
            }
        });

        // The cast requires the host context to be a FragmentActivity.
        newFragment.show(((FragmentActivity)mContext).getSupportFragmentManager(), DIALOG_REMOVE_FROM_WAITLIST_TAG );
    }



    private boolean isWaitlistEnabled(){
        return CloudConfigFileManager.isSettingEnabled(mContext,CloudConfigSetting.WAITLIST_ENABLED,false);
    }

    private boolean shouldButtonBeVisible() {
        // Visible only when My Agenda is enabled, the user is not a guest, and
        // USE_AGENDA_FOR_MYAGENDA is off.
        return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_MY_AGENDA, false) && !StateManager.isGuestMode(mContext) && !CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.USE_AGENDA_FOR_MYAGENDA);
    }

    private void trackBookmarkAction(@NonNull String itemId) {
        MetricBuilder metricBuilder = MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("bookmarkButton")
                .addMetadata("ItemId", itemId)
                .addMetadata("Type", "item")
                .addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(itemId)?"off":"on");

        // Without a tracker constant the view is reported as "list".
        if(StringUtils.isNotEmpty(mViewTrackerConstant)){
            metricBuilder.addMetadata("View", mViewTrackerConstant);
        }else{
            metricBuilder.addMetadata("View", "list");
        }

        // An algorithm id of -1 leaves that key out of the metadata.
        if(mItem.getAlgorithmId()!=-1){
            metricBuilder.addMetadata("AlgorithmId", mItem.getAlgorithmId());
        }

        if(StringUtils.isNotEmpty(mItem.getHeaderId())){
            metricBuilder.addMetadata("HeaderId", mItem.getHeaderId());
        }

        metricBuilder.track();
    }

    public static interface MetricButtonClickListener {
        void onButtonClicked(String itemId);
    }

}
