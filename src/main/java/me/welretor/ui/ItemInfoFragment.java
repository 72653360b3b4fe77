/*
 * Shows one item's details: its name, image, period, an HTML description in a WebView and a
 * rebuilt row of actions. Two cursor loaders read the item and its surveys from a content
 * provider. A changed item is posted to a main-thread handler, which runs initializeWithBusiness
 * and then updateActionView. If the item cursor comes back empty, the item is fetched from the
 * server once, and the sync callbacks choose between a network-error frame and a not-found dialog.
 * The actions row is rebuilt again on survey load, on bookmark job completion and after
 * information-request results.
 */
package me.welretor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.NetworkRequestProgressDialogCallback;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.db.tables.ItemTable;
import me.welretor.db.tables.SurveyTable;
import me.welretor.image.Utils;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.job.JobStatusEvent;
import me.welretor.job.RequestMeetingJob;
import me.welretor.model.Admin;
import me.welretor.model.Item;
import me.welretor.model.Lead;
import me.welretor.model.ListType;
import me.welretor.model.Showup;
import me.welretor.ui.exhibitor.details.SendMessageFragmentActivity;
import me.welretor.ui.itemlists.RequestInformationHelper;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;
import me.welretor.util.offline.NetworkConnectivityManager;
import me.welretor.views.SubtitleTextConfig;
import me.welretor.views.SubtitleWithTextViews;

import org.apache.commons.lang3.repacked.StringEscapeUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class ItemInfoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> ,UtilCursor.IItemsQuery {
	public static final String INTENT_ITEM_ID ="ITEM_ID";
	/**
	 * Argument key for the item type, which onCreate reads with getSerializable and casts to
	 * ListType.
	 */
	public static final String INTENT_ITEM_TYPE ="ITEM_TYPE";
	
	private WebView mInfoWebView;

	/**
	 * Last item built from the details cursor; compared with equals so a reload with identical
	 * data does not redraw the view.
	 */
	private Item mItem;

	/**
	 * Last path segment of the URI in INTENT_ARG; used by both loaders, the server fetch, metrics
	 * and the RequestMeetingJob event match.
	 */
	private String mItemId;
	private FragmentActivity mActivity;
	/**
	 * Event time zone from the cloud config; stays null when no config exists, and is passed as-is
	 * to DateUtils.getPeriod.
	 */
	private String mTimeZone;
	
	private TextView mItemNameTextView;
	private TextView mItemSubtitleTextView;
	private LinearLayout mItemViewTextViewHolder;
	/**
	 * Only dismissed here, when an item arrives or a sync fails, so every use is null-checked.
	 */
	private ProgressDialog mDialog;
	private boolean mGuestModeEnabled;
	/**
	 * When true, onPause hides the chrome client's custom view before pausing the WebView.
	 */
	boolean isVideo = false;
	/**
	 * Description after formatDesc but before HTML unescaping.
	 */
	private String mWebViewHtml;
	private String mActivityId;
	private ImageView imgBusiness;
	/**
	 * Only AGENDA and EXHIBITORS items can offer the check-in action.
	 */
	private ListType mItemType;
	private View root;
	private SyncStatusUpdaterFragment mUpdaterFragment;
	/**
	 * Set once the surveys cursor has a row; nothing in this class clears it.
	 */
	private boolean hasSurveys;

	public static final String INTENT_ARG = "ARGS";

	/**
	 * Read from the "ARGS2" argument; when true, updateActionView does nothing and the update menu
	 * is not inflated.
	 */
	private boolean isMicroapp;

	/**
	 * Hides the "post an update" action and the update menu; it also stops the check-in button
	 * from turning into an update button.
	 */
	private boolean isStatusUpdateDisabled;

    @Inject
    ApiJobManager mApiJobManager;

	private boolean isBundledApp;

	private InredisChromeClient chromeClient;
	private static final int MSG_INITIALIZE_VIEW = 102;
	/**
	 * Defaults to true; only bundled apps can turn it off, in onCreate.
	 */
	private boolean addToFavsVisible = true;
	/**
	 * Set by onError on NO_NETWORK, cleared by onRunning and read by onSuccess to choose whether
	 * the network-error frame is shown.
	 */
	private boolean isNetworkSyncError = false;
	/**
	 * Limits the server fetch to one attempt per fragment when the local cursor has no row.
	 */
	private boolean mIsApiSynced = false;
	
	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on these two values.
	 */
	private static final int ITEM_DETAILS_LOADER = 100;
	private static final int SURVEYS_FOR_ITEM_LOADER = 101;

	// handle UI redraw on main thread
	private final Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(final Message msg) {
			// The activity is checked first because a message may arrive after it has started
			// finishing, and initializeWithBusiness touches its views.
			switch (msg.what) {
			case MSG_INITIALIZE_VIEW:
				if (mActivity != null && !mActivity.isFinishing()) 
					initializeWithBusiness(mItem);
				break;
			}
		}
	};

	/**
	 * Rebuilds the "Actions" section from scratch: it removes any earlier section found by tag,
	 * builds an ordered map of button configs to listeners, and adds the new section. Each call
	 * re-reads the cache, config and item flags, so labels such as favorite or request state
	 * reflect the current values. It does nothing unless the fragment is added and this is not a
	 * microapp.
	 */
	public void updateActionView(final Item item){
		if(isAdded() && !isMicroapp){
			int actionIndex = 0;

			// The tag lets repeated calls replace the section instead of stacking copies.
			SubtitleWithTextViews actionView =(SubtitleWithTextViews)mItemViewTextViewHolder.findViewWithTag(R.string.actions);
			if(actionView != null){
				actionIndex = mItemViewTextViewHolder.indexOfChild(actionView);
				mItemViewTextViewHolder.removeView(actionView);
			}

			actionView = new SubtitleWithTextViews(mActivity);
			actionView.setTitle(getActivity().getString(R.string.actions));
			actionView.setTag(R.string.actions);

			// LinkedHashMap keeps insertion order, so the order of the blocks below decides the
			// order in which the actions are passed to configureTextViews.
			Map<SubtitleTextConfig,View.OnClickListener> actionTextConfig  = new LinkedHashMap<SubtitleTextConfig, View.OnClickListener>();

			// Shared listener, also swapped onto the check-in button after its first tap.
			final View.OnClickListener postUpdateOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchUpdateActivity(item);
				}
			};

			// Check-in is offered only for agenda or exhibitor items the cache has no showup for;
			// any other item gets "post an update", unless status updates are disabled.
			if ((mItemType == ListType.AGENDA || mItemType == ListType.EXHIBITORS) && UserContextCacheImpl.getInstance().hasShownupForItem(item.getId())== false ) {
				final SubtitleTextConfig postAnUpdate = new SubtitleTextConfig(getString(R.string.check_in), R.drawable.check, mActivity);
				actionTextConfig.put(postAnUpdate, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						postShowup(item);
						//Update title from Check In to Update
						if(!isStatusUpdateDisabled)
						{
							((TextView)v.findViewById(R.id.textView)).setText(R.string.post_an_update);
							v.setOnClickListener(postUpdateOnClickListener);
						}
					}
				});
			} else {
				if(!isStatusUpdateDisabled)
				{
					SubtitleTextConfig postAnUpdate = new SubtitleTextConfig(getString(R.string.post_an_update), R.drawable.check, mActivity);
					actionTextConfig.put(postAnUpdate, postUpdateOnClickListener);
				}
			}

			// The favorite toggle is only for items without timings; timed items get the schedule
			// action below instead, and both call performScheduleAction.
			if (addToFavsVisible && !item.hasItemTimings()) {
				// Add/Remove as favorite
				int scheduleStringResID;
				int scheduleDrawableID;
				// Label and icon follow the current favorite state: a favorite item shows
				// "remove", any other item shows "add".
				if (UserContextCacheImpl.getInstance().isFavorite(item.getId())) {
					scheduleStringResID = R.string.remove_from_my_favorite;
					scheduleDrawableID = R.drawable.fav_remove;
				} else {
					scheduleStringResID = R.string.add_to_my_favorite;
					scheduleDrawableID = R.drawable.fav_add;
				}
				SubtitleTextConfig favScheduleaction = new SubtitleTextConfig(scheduleStringResID, scheduleDrawableID, mActivity);
				actionTextConfig.put(favScheduleaction, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performScheduleAction(item);
					}
				});
			}

			// For timed items, the subtitle shows the period in the event time zone, and a
			// calendar insert intent is prepared.
			if (item.hasItemTimings())
			{
				final Date startDate = item.getStartDate();
				final Date endDate = item.getEndDate();

				mItemSubtitleTextView.setText(DateUtils.getPeriod(startDate, endDate, mTimeZone));
				mItemSubtitleTextView.setVisibility(View.VISIBLE);
				
			
				// ACTION_EDIT with the event MIME type prefills a new calendar event; begin and
				// end are epoch milliseconds from Date.getTime.
				final Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
		        calendarIntent.setType("vnd.android.cursor.item/event");
		        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
		        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
		        calendarIntent.putExtra(CalendarContract.Events.TITLE, item.getName());
		        calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, item.getDescription());
				
		        // The calendar action is listed only when Utils.canIntentBeHandled accepts the
		        // intent.
		        if (Utils.canIntentBeHandled(mActivity, calendarIntent)) {
			        // Add To calendar action
					final SubtitleTextConfig addToCalendar = new SubtitleTextConfig(R.string.details_add_to_calendar,
							R.drawable.cal, mActivity);
					actionTextConfig.put(addToCalendar, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(calendarIntent);
						}
					});
		        }
					

				// The My Agenda setting defaults to enabled when it is absent from the config.
				if (isMyAgendaEnabled()) {
					// Add to my schedule action
					int scheduleStringResID;
					int scheduleDrawableID;
					if (UserContextCacheImpl.getInstance().isFavorite(item.getId())) {
						scheduleStringResID = R.string.details_remove_from_my_schedule;
						scheduleDrawableID = R.drawable.sched_remove;
					} else {
						scheduleStringResID = R.string.details_add_to_my_schedule;
						scheduleDrawableID = R.drawable.sched_add;
					}
					final SubtitleTextConfig addToMyScheduleaction = new SubtitleTextConfig(scheduleStringResID, scheduleDrawableID, mActivity);
					actionTextConfig.put(addToMyScheduleaction, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							performScheduleAction(item);
						}
					});
				}
			}

			// View on maps action
			if (item.hasLocation()) {
				final SubtitleTextConfig viewOnMap = new SubtitleTextConfig(R.string.view_on_map, R.drawable.message, mActivity);
				actionTextConfig.put(viewOnMap, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performViewOnMapsOperation(item.getId());
					}
				});
			}

			{
				TypedArray ratingsVisible = getResources().obtainTypedArray(R.array.ratings_visible);
				if(ratingsVisible.getBoolean(0, true))
				{
					SubtitleWithTextViews sb = new SubtitleWithTextViews(mActivity);
					sb.setTitle(getString(R.string.info));
				}
				ratingsVisible.recycle();
			}
			// Ratings default to enabled. The click uses mItem, the loaded item, rather than the
			// item passed in.
			if(CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.ENABLE_RATINGS, true))
			{
				// Rate and review action
				final SubtitleTextConfig addReview = new SubtitleTextConfig(R.string.rate_and_review, R.drawable.rate, mActivity);
				actionTextConfig.put(addReview, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = RatingListFragmentActivity.createIntent(mActivity, mItem);
						startActivity(intent);
					}
				});
			}


			// hasSurveys may become true after the first build; the survey loader callback then
			// calls this method again.
			if (hasSurveys) {
				// View surveys
				final SubtitleTextConfig viewSurveys = new SubtitleTextConfig(R.string.view_surveys, R.drawable.ic_surveys, mActivity);
				actionTextConfig.put(viewSurveys, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = SurveyListFragmentActivity.createIntent(mActivity, mItem.getId());
						startActivity(intent);
					}
				});
			}

			// Messaging needs the config flag, the item's permission and a non-guest user.
			if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.EXHIBITOR_MESSAGING_ENABLED) && item.isCanMessage() && !mGuestModeEnabled) {
				// View messaging
				final SubtitleTextConfig viewMessaging = new SubtitleTextConfig(R.string.request_meeting, R.drawable.ic_cal_check, mActivity);
				actionTextConfig.put(viewMessaging, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().startActivity(SendMessageFragmentActivity.createIntent(getActivity(), mItemId));
					}
				});
			}

			// Under the same three conditions, the button toggles between request and cancel
			// according to the item's requested flag; either result flips the flag and rebuilds
			// this section.
			if (CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.EXHIBITOR_REQUEST_INFORMATION_ENABLED) && item.isCanRequestInformation() && !mGuestModeEnabled) {
				// View info request
				if (!item.isHasRequestedInformation()) {
					// Request information button
					final SubtitleTextConfig viewMessaging = new SubtitleTextConfig(R.string.request_information, R.drawable.ic_info, mActivity);
					actionTextConfig.put(viewMessaging, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendInformationRequest(item);
						}
					});
				} else {
					// Cancel information request button
					final SubtitleTextConfig viewMessaging = new SubtitleTextConfig(R.string.cancel_request, R.drawable.ic_info, mActivity);
					actionTextConfig.put(viewMessaging, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelInformationRequest(item);
						}
					});
				}
			}

			actionView.configureTextViews(actionTextConfig);

			//Put the actions view back in the old one's place, or append it if the old one was first or missing
			if(actionIndex == 0)
				mItemViewTextViewHolder.addView(actionView);
			else
				mItemViewTextViewHolder.addView(actionView,actionIndex);
		}
	}

    /**
     * greenrobot EventBus delivers to methods named onEventMainThread on the UI thread. Meeting
     * job toasts appear only for jobs whose item id matches this one, ignoring case; any finished
     * bookmark job rebuilds the actions, whatever its item.
     */
    public void onEventMainThread(JobStatusEvent jobStatusEvent) {
        if (isAdded()) {
            if (jobStatusEvent.mJob instanceof RequestMeetingJob) {
                final RequestMeetingJob job = (RequestMeetingJob) jobStatusEvent.mJob;

                if (job.mItemId.equalsIgnoreCase(mItemId)) {
                    switch (jobStatusEvent.mApiSyncStatus) {
                        case SYNCING:
                            Toast.makeText(getActivity(), R.string.sending_message_, Toast.LENGTH_SHORT).show();
                            break;
                        case ERROR:
                            Toast.makeText(getActivity(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
                            break;
                        case SYNC_COMPLETE:
                            Toast.makeText(getActivity(), R.string.message_sent, Toast.LENGTH_SHORT).show();

                            break;
                    }
                }
            }

            if (jobStatusEvent.mJob instanceof BookMarkerJob) {
                final BookMarkerJob job = (BookMarkerJob) jobStatusEvent.mJob;

                switch (jobStatusEvent.mApiSyncStatus) {
                    case SYNCING:
                        break;
                    case ERROR:
                        break;
                    case SYNC_COMPLETE:
                        // Rebuilding refreshes the favorite and schedule labels after the bookmark
                        // state changes.
                        updateActionView(mItem);
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before anything uses mApiJobManager.
        WelreTorApplication.getInstance().inject(this);

        Admin admin = CloudConfigFileManager.getEventConfig(getActivity());
        if (admin != null) {
            mTimeZone = admin.getTimeZone();
        }

		// INTENT_ARG must hold a URI string whose last segment is the item id; for example, a path
		// ending in /items/42 gives the id "42".
		Uri loaderUri = Uri.parse(getArguments().getString(INTENT_ARG));
		if(loaderUri == null)
			loaderUri = Uri.parse(getArguments().getString(INTENT_ARG));

		mActivity = getActivity();
		mActivityId = getArguments().getString("activity_id");
		mItemType = (ListType) getArguments().getSerializable(INTENT_ITEM_TYPE);
		mGuestModeEnabled = StateManager.isGuestMode(mActivity);
		isMicroapp = getArguments().getBoolean("ARGS2", false);
		isStatusUpdateDisabled = CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.DISABLE_STATUS_UPDATE);
		// mItemId is set next, before the loaders start, because onCreateLoader builds both URIs
		// from it.
		setHasOptionsMenu(true);

		mItemId = loaderUri.getLastPathSegment();

		// The updater fragment is looked up by the CheckinCommentsFragment class name. Its
		// receiver is what triggerDataSync hands to the server call, so these callbacks report
		// that fetch.
		mUpdaterFragment = SyncStatusUpdaterFragment.getInstance(CheckinCommentsFragment.class.getSimpleName(), getFragmentManager());
		mUpdaterFragment.setCallback(new SyncStatusUpdaterFragment.OnFinishedCallback() {
			@Override
			public void onRunning() {
				isNetworkSyncError = false;
				if(isAdded() && getActivity() instanceof BaseNavigationDrawerFragmentActivity ) 
					((BaseNavigationDrawerFragmentActivity) getActivity()).hideNetworkErrorFrame();
			}

			@Override
			public void onSuccess(final Bundle resultData) {
				if(isAdded() && getActivity() instanceof BaseNavigationDrawerFragmentActivity ) {
					if(isNetworkSyncError)
						((BaseNavigationDrawerFragmentActivity) getActivity()).showNetworkErrorFrame();
					else
						((BaseNavigationDrawerFragmentActivity) getActivity()).hideNetworkErrorFrame();
				}
			}

			@Override
			public void onError(final Bundle resultData) {
				if (mDialog != null)
					mDialog.dismiss();

				// A missing network only raises the flag, and onSuccess later shows the frame. Any
				// other error while connected shows the not-found dialog; while offline, nothing
				// is shown.
				final boolean noNetwork = resultData.getInt("ERROR_CODE") == ResponseException.NO_NETWORK; 
				if(noNetwork)
					isNetworkSyncError = true;
				else if (WelreTorApplication.getInstance().getConnectivityManager().getNetworkState() == NetworkConnectivityManager.State.CONNECTED) {
					displayNoItemFoundDialog();
				}
			}
		});

		// restartLoader discards any earlier loader with the same id, so both queries start afresh
		// for this fragment.
		getLoaderManager().restartLoader(ITEM_DETAILS_LOADER, null, this);
		getLoaderManager().restartLoader(SURVEYS_FOR_ITEM_LOADER, null, this);

		//bundled apps show favorites only when enabled and the bookmarks microapp is present
		isBundledApp = StateManager.isBundledApp(getActivity());
		// Bundled apps show favorites only when the setting is on and the bookmarks microapp is
		// present.
		if(isBundledApp)	
			addToFavsVisible = CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.FAVORITES_ENABLED) && Utils.isBookmarksMicroappsPresent(mActivity);

        // Registration here is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The update menu follows the same conditions as the "post an update" action.
		if(!isMicroapp && !isStatusUpdateDisabled)
			inflater.inflate(R.menu.action_update_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retvalue = false;
		// mItem can still be null before the first load; launchUpdateActivity then shows an error
		// toast.
		if(item.getItemId() == R.id.checkin_menu_item)
		{
			launchUpdateActivity(mItem);
			retvalue = true;
		}else
		{
			retvalue = super.onOptionsItemSelected(item);
		}

		return retvalue;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's separator and section header take the app's primary color, and JavaScript
		// is enabled at once; init sets it again.
		root = inflater.inflate(R.layout.item_information, container, false);

		imgBusiness = (ImageView) root.findViewById(R.id.item_details_imageView);
		mItemNameTextView = (TextView) root.findViewById(R.id.name_item_details_textView);
		mItemViewTextViewHolder = (LinearLayout) root.findViewById(R.id.item_textViewsHolder_linearLayout);
		mItemSubtitleTextView = (TextView) root.findViewById(R.id.sub_title_item_details_textView);
		int linkColor = UIUtils.getPrimaryColor(mActivity);
		root.findViewById(R.id.info_seperator).setBackgroundDrawable(new ColorDrawable(linkColor));
		((TextView) root.findViewById(R.id.list_section_separator_text)).setTextColor(linkColor);

		mInfoWebView = (WebView) root.findViewById(R.id.item_details_webText);
		mInfoWebView.getSettings().setJavaScriptEnabled(true);

		return root;
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
		if (isVideo ) {
			chromeClient.onHideCustomView();
		}
		mInfoWebView.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		mInfoWebView.onResume();
	}

	@Override
	public String getViewTrackerConstant() {
		return "item";
	}

	@Override
	protected void trackFragmentView() {
		// Records a view metric tagged with the item id.
		MetricBuilder.create().setMetricType("view").setIdentifier(getViewTrackerConstant())
		.addMetadata("ItemId", mItemId).track(); 
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null for any id other than the two loader ids. Items are sorted by localized
		// name. Surveys are sorted by completion ascending, then by start descending, then by
		// name.
		CursorLoader cursorLoader = null;

		switch (id) {
			case ITEM_DETAILS_LOADER:
				cursorLoader = new CursorLoader(getActivity(), ItemTable.buildItemCompleteUri(String.valueOf(mItemId)), PROJECTION, null, null, "items.name COLLATE LOCALIZED");
				break;
			case SURVEYS_FOR_ITEM_LOADER:
				cursorLoader = new CursorLoader(getActivity(), SurveyTable.buildSurveysForItemIdUri(mItemId), UtilCursor.ISurveysQuery.PROJECTION, null, null,
						"survey_reference.complete ASC, survey_reference.started DESC, surveys.name COLLATE LOCALIZED");
				break;
		}
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case ITEM_DETAILS_LOADER:
				if (cursor != null && cursor.moveToFirst()) {
					Item item = new Item(cursor, false);
					if (mItem == null || !mItem.equals(item)) {
						mItem = item;
						// The redraw is posted to the handler instead of being run directly, so it
						// happens on a later main-loop turn, after the activity check.
						handler.sendEmptyMessage(MSG_INITIALIZE_VIEW);

						if (mDialog != null)
							mDialog.dismiss();
					}
				} else if (mIsApiSynced == false && isAdded()) {
					triggerDataSync(mUpdaterFragment);
					mIsApiSynced = true;
				}
				break;
				
			case SURVEYS_FOR_ITEM_LOADER:
				if (cursor != null && cursor.moveToFirst()) {
					hasSurveys = true;
					if (mItem != null) {
						updateActionView(mItem);
					}
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

	/**
	 * Replaces every "&amp;" with " &" before the whole string is unescaped, so "A&amp;B" becomes
	 * "A &B".
	 */
	private static String formatDesc(String desc) {
		return desc.replaceAll("&amp;", " &");
	}

	/**
	 * The response goes to the updater fragment's receiver and drives the callbacks registered in
	 * onCreate.
	 */
	private void triggerDataSync(final SyncStatusUpdaterFragment syncStatusUpdaterFragment) {
		ServerApi.getItemById(mItemId, syncStatusUpdaterFragment.getReceiver());
	}

	protected void initializeWithBusiness(final Item item)
	{
		// Clearing the holder means updateActionView finds no old section and appends a new one.
		mItemViewTextViewHolder.removeAllViews();
		setFlockActionBarTitle(item.getName());
		mItemNameTextView.setText(Html.fromHtml(item.getName()));

		final String imageUrl = item.getImageUrl();
		// The image is scaled to fit inside the view; without a URL the view is hidden.
		if (!StringUtils.isEmpty(imageUrl)) {
			Picasso.with(mActivity).load(imageUrl).fit().centerInside().into(imgBusiness);
		} else {
			imgBusiness.setVisibility(View.GONE);
		}
		updateActionView(item);

		init(mInfoWebView, item);
	}

	/**
	 * Needs an attached activity; a null item gives an error toast instead of opening the update
	 * screen.
	 */
	protected void launchUpdateActivity(final Item item){
		if(mActivity != null){
			if(item != null){
				final Intent intent = UpdateFragmentActivity.createIntent(mActivity,item);
				startActivity(intent);
			}else
				Toast.makeText(mActivity, R.string.generic_error_message, Toast.LENGTH_SHORT).show();

		}
	}

	private void performViewOnMapsOperation(final String itemId) {
		// The host activity must be a BaseNavigationDrawerFragmentActivity, because of the cast
		// below.
		Intent intent = new Intent(getActivity(), MapsActivity.class);
		intent.putExtra(INTENT_ARG, itemId);
		((BaseNavigationDrawerFragmentActivity) getActivity()).openActivityOrFragment(intent);
	}

	protected void performScheduleAction(final Item item) {
        // The bookmark change runs as a background job; its completion arrives as a
        // JobStatusEvent, which rebuilds the actions.
        mApiJobManager.addJobInBackground(new BookMarkerJob(item));

		trackBookMarkAction(item.getId());
	}

	private void trackBookMarkAction(final String itemId) {
		// ToggledTo is read from the cache when this runs: an item that is currently a favorite
		// records "off".
		MetricBuilder.create().setMetricType("action").setIdentifier("bookmarkButton")
		.addMetadata("View", getViewTrackerConstant()).addMetadata("ItemId", itemId)
		.addMetadata("Type", "item")
		.addMetadata("ToggledTo", (UserContextCacheImpl.getInstance().isFavorite(itemId)) ? "off" : "on" ).track();
	}

	void init(WebView wView, final Item bInfo) {
		// A new chrome client is made on each call, and it is the one onPause later uses.
		chromeClient = new InredisChromeClient(getActivity());
		wView.setWebViewClient(new ItemDetailsWebViewClient(getActivity()));
		wView.getSettings().setJavaScriptEnabled(true);
		wView.setWebChromeClient(chromeClient);
		wView.getSettings().setDomStorageEnabled(true);
		wView.getSettings().setDefaultTextEncodingName("utf-8");
		String description = bInfo.getDescription();
		// A null description renders as an empty page.
		if (description == null) {
			description = "";
		}
		mWebViewHtml = ItemInfoFragment.formatDesc(description);
		// Entity-encoded markup is unescaped before loading, so "&lt;b&gt;" renders as bold. With
		// a null base URL the page has no origin for relative links.
		wView.loadDataWithBaseURL(null, StringEscapeUtils.unescapeHtml4(mWebViewHtml), "text/html", "UTF-8", null);
	}

	private void postShowup(final Item item) {
		// The showup is stored in the cache only when the server responds.
		ServerApi.createShowup(item.getId(), new NetworkRequestCallBack<Showup>() {
			@Override
			protected void handleResponse(ApiResponse<Showup> response) {
				UserContextCacheImpl.getInstance().storeShowup(item.getId());
			}
		});
	}

	private boolean isMyAgendaEnabled() {
		return CloudConfigFileManager.isSettingEnabled(mActivity, CloudConfigSetting.ENABLE_MY_AGENDA, true);
	}

	/**
	 * Pressing OK leaves for the main activity, since there is no item to show.
	 */
	private void displayNoItemFoundDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.unable_to_find_item);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Utils.startMainActivity(mActivity);
			}
		});
		builder.show();
	}

	private void sendInformationRequest(final Item item) {

		// The progress callback shows its own sending and sent messages. On success, the item is
		// marked, the actions are rebuilt and the local record is updated; onError adds nothing
		// here.
		ServerApi.sendInformationRequest(item.getId(), null, new NetworkRequestProgressDialogCallback<List<Lead>>(getActivity(), R.string.sending_information_request_, R.string.request_sent) {
			@Override
			public void onResult(final ApiResponse<List<Lead>> response) {
				// mark Item as having requested information
				item.setHasRequestedInformation(true);
				updateActionView(item);
				RequestInformationHelper.updateItem(getActivity(), item.getId(), true);
			}

			@Override
			public void onError(final ResponseException e) {
			}
		});
	}

	private void cancelInformationRequest(final Item item) {

		// Mirrors sendInformationRequest, clearing the requested flag instead of setting it.
		ServerApi.cancelInformationRequest(item.getId(), new NetworkRequestProgressDialogCallback<List<Lead>>(getActivity(), R.string.cancelling_information_request_, R.string.request_cancelled) {
			@Override
			public void onResult(final ApiResponse<List<Lead>> response) {
				// mark Item as no longer having requested information
				item.setHasRequestedInformation(false);
				updateActionView(item);
				RequestInformationHelper.updateItem(getActivity(), item.getId(), false);
			}

			@Override
			public void onError(final ResponseException e) {
			}
		});
	}
}
