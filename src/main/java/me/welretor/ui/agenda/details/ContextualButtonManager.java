/*
 * Chooses and wires up the single action button on an agenda item's details screen.
 * setupContextualButton hides the ColoredButton, picks one of five ContextualButtonInterface
 * strategies from cloud config, cached user state and where the current time falls around the
 * item's start and end, then fills the button with that strategy's text, the primary color and its
 * click listener. Clicks queue jobs, call the server, open activities or dialogs, and report back
 * through ContextualButtonClickCallback. The view name from setViewTracking is attached to the
 * bookmark and check-in metrics.
 */
package me.welretor.ui.agenda.details;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.BookMarkerJob;
import me.welretor.model.Item;
import me.welretor.model.ItemRating;
import me.welretor.model.Showup;
import me.welretor.model.Survey;
import me.welretor.ui.SurveyListFragmentActivity;
import me.welretor.ui.UpdateFragmentActivity;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.dialog.RatingDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.views.ColoredButton;

public class ContextualButtonManager {

    /**
     * Filled by the application's injector in the constructor; only the bookmark click uses it.
     */
    @Inject
	ApiJobManager mApiJobManager;

	/**
	 * Used for resources, config lookups and starting activities; launchRatingDialog casts it to
	 * FragmentActivity, so the rating path requires an activity context.
	 */
	private Context mContext;
	private int mButtonColor;

	private ContextualButtonClickCallback mCallback;
	private ColoredButton mContextualButton;

	/**
	 * With a session from 10:00 to 11:00, the before window ends at 9:30 and the after window
	 * starts after 10:55.
	 */
	private static final int SHOW_CHECKIN_MINUTES_BEFORE_SESSION_BEGIN = 30;
	private static final int SHOW_SURVEY_MINUTES_BEFORE_SESSION_END = 5;
	
	private String mViewName;

	/**
	 * Strategy for one button state; the boolean is whichever "already done" flag
	 * setupContextualButton computed (favorited, shown up, rated), not only check-in.
	 */
	public interface ContextualButtonInterface {
		public String getButtonText(AgendaDTO agendaDTO, boolean hasCheckedIn);
		public OnClickListener getOnClickListener(AgendaDTO agendaDTO, boolean hasCheckedIn);
	}

	public ContextualButtonManager(ColoredButton contextualButton, Context context, ContextualButtonClickCallback callback) {
	    // Injection runs first so mApiJobManager is set before any listener can use it.
	    WelreTorApplication.getInstance().inject(this);
		mContext = context;
		mCallback = callback;
		mButtonColor = UIUtils.getPrimaryColor(context);
		mContextualButton = contextualButton;
	}

	public interface ContextualButtonClickCallback {
		void afterContextualButtonClicked();
		void showContextualButtonLoading();
	}

	public String getViewTracking() {
		return mViewName;
	}

	/**
	 * Until this is called, the "View" metadata in bookmark and check-in metrics is null.
	 */
	public void setViewTracking(String viewName) {
		this.mViewName = viewName;
	}

	/**
	 * The scanner branch wins whenever attendee tracking is enabled and the user is a scanner,
	 * regardless of time, and always passes false as the flag; otherwise a time window picks the
	 * strategy.
	 */
	public void setupContextualButton(final AgendaDTO agendaDTO) {
		boolean actionHasBeenTaken = false;
		ContextualButtonInterface button = null;

		// Hiding first means the button stays gone when agendaDTO is null or no strategy
		// qualifies.
		mContextualButton.setVisibility(View.GONE);

		if (CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_ATTENDEE_TRACKING) && StateManager.isCurrentUserScanner(mContext)) {
			button = scannerContextualButton;

			mContextualButton.setVisibility(View.VISIBLE);
			mContextualButton.setData(button.getButtonText(agendaDTO, actionHasBeenTaken), mButtonColor, button.getOnClickListener(agendaDTO, actionHasBeenTaken));
		} else {
			if (agendaDTO != null) {
				Date startDate = agendaDTO.getItem().getStartDate();
				Date endDate = agendaDTO.getItem().getEndDate();
				Date now = new Date();

				// Windows for a 10:00–11:00 session: at 9:29 it is before; from 9:30 through 10:55
				// it is during, because both comparisons are strict; at 10:56 it is after.
				if (isBeforeEvent(startDate, now)) {
                    // The flag is the cached favorite state, which flips the text between add and
                    // remove; the button shows only if my-agenda is enabled.
                    actionHasBeenTaken = UserContextCacheImpl.getInstance().isFavorite(agendaDTO.getItem().getId());

					if (isMyAgendaEnabled())
						button = beforeContextualButton;

				} else if (isAfterEvent(endDate, now)) {
					// True as soon as one survey is not completed by the current user; a null,
					// empty or fully completed list leaves it false and falls through to rating.
					boolean hasSurveys = false;
					
					List<Survey> surveyList = agendaDTO.getSurveys();
					if (surveyList != null) {
						for (Survey survey : surveyList) {
							// Don't show this button if all the surveys have already been completed
							if (!survey.isCompletedByCurrentUser()) {
								hasSurveys = true;
								break;
							}
						}
					}

					// Surveys take precedence over ratings, and the flag is forced false so the
					// text is always the take-survey string.
					if (hasSurveys) {
						actionHasBeenTaken = false;
						button = afterSurveyContextualButton;
					} else if (isRatingsEnabled()) {
                        actionHasBeenTaken = UserContextCacheImpl.getInstance().hasRated(agendaDTO.getItem().getId());
						button = afterRatingContextualButton;
					}

				} else {
					// In the during window the flag is the cached show-up state; the button is
					// suppressed when the DISABLE_STATUS_UPDATE setting is on.
					actionHasBeenTaken = hasUserShownUp(agendaDTO);
					boolean isStatusUpdateDisabled = CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.DISABLE_STATUS_UPDATE);
					if (!isStatusUpdateDisabled)
						button = duringContextualButton;

				}
			}

			if (button != null)	{
				mContextualButton.setVisibility(View.VISIBLE);
				mContextualButton.setData(button.getButtonText(agendaDTO, actionHasBeenTaken), mButtonColor, button.getOnClickListener(agendaDTO, actionHasBeenTaken));
			}
		}

	}

	/**
	 * Shifts the start back 30 minutes on a Calendar and tests strictly before, so a now equal to
	 * start minus 30 counts as not before.
	 */
	public boolean isBeforeEvent(Date start, Date now) {
		//before the event starts minus 30 minutes
		Calendar c1 = Calendar.getInstance();
		c1.setTime(start);
		c1.add(Calendar.MINUTE, -SHOW_CHECKIN_MINUTES_BEFORE_SESSION_BEGIN);
		Date startEventMinus30 = c1.getTime();

		return now.before(startEventMinus30);
	}

	/**
	 * Shifts the end back 5 minutes and tests strictly after; end minus 5 itself is still inside
	 * the during window.
	 */
	public boolean isAfterEvent(Date end, Date now) {
		//after the event ends minus 5 minutes
		Calendar c2 = Calendar.getInstance();
		c2.setTime(end);
		c2.add(Calendar.MINUTE, -SHOW_SURVEY_MINUTES_BEFORE_SESSION_END);
		Date endEventMinus5 = c2.getTime();

		return now.after(endEventMinus5);
	}

	/**
	 * ToggledTo is "off" when the cache lists the item as a favorite at tracking time and "on"
	 * otherwise.
	 */
	private void trackBookmarkAction(String itemId) {
		MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("bookmarkButton")
        .addMetadata("View", getViewTracking())
        .addMetadata("ItemId", itemId)
        .addMetadata("Type", "item")
        .addMetadata("ToggledTo", UserContextCacheImpl.getInstance().isFavorite(itemId) ? "off" : "on")
        .track();
	}

	private boolean hasUserShownUp(AgendaDTO agendaDto) {
		return UserContextCacheImpl.getInstance().hasShownupForItem(agendaDto.getItem().getId());
	}

	/**
	 * Precondition: mContext must be a FragmentActivity, or the cast throws.
	 */
	private void launchRatingDialog(AgendaDTO agendaDto) {
		FragmentActivity activity = ((FragmentActivity)mContext);
		RatingDialogFragment rateSessionDialog = RatingDialogFragment.createInstance(agendaDto.getItem());
		rateSessionDialog.show(activity.getSupportFragmentManager(), "RatingDialogFragment");

	}


	/**
	 * Click queues a BookMarkerJob and notifies the callback at once without waiting for the job,
	 * then records the metric.
	 */
	private ContextualButtonInterface beforeContextualButton = new ContextualButtonInterface() {
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Item item = agendaDTO.getItem();
                    mApiJobManager.addJobInBackground(new BookMarkerJob(item));
					mCallback.afterContextualButtonClicked();
					
					trackBookmarkAction(item.getId());
				}
			};
		}

		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {

			if (actionHasBeenTaken) {
				return mContext.getResources().getString(R.string.details_remove_from_my_schedule);
			} else {
				return mContext.getResources().getString(R.string.details_add_to_my_schedule);
			}
		}
	};

	/**
	 * Both branches post a show-up; when the user has already shown up it also opens the update
	 * screen. afterContextualButtonClicked fires here immediately and again from postShowup's
	 * response handler.
	 */
	private ContextualButtonInterface duringContextualButton = new ContextualButtonInterface() {
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.showContextualButtonLoading();
					if (actionHasBeenTaken) {
						postShowup(agendaDTO.getItem());

						Intent intent = UpdateFragmentActivity.createIntent(mContext, agendaDTO.getItem());
						mContext.startActivity(intent);
					} else {
						postShowup(agendaDTO.getItem());
					}
					mCallback.afterContextualButtonClicked();

					trackCheckinMetric(agendaDTO.getItem().getId());
				}
			};
		}

		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {

			if (actionHasBeenTaken) {
				return mContext.getResources().getString(R.string.post_an_update);
			} else {
				return mContext.getResources().getString(R.string.check_in_here);
			}
		}
	};

	/**
	 * Click opens the survey list for this item's id.
	 */
	private ContextualButtonInterface afterSurveyContextualButton = new ContextualButtonInterface() {
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = SurveyListFragmentActivity.createIntent(mContext, agendaDTO.getItem().getId());
					mContext.startActivity(intent);
				}
			};
		}

		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {

			if (actionHasBeenTaken) {
				return mContext.getResources().getString(R.string.survey_complete);
			} else {
				return mContext.getResources().getString(R.string.take_survey);
			}
		}
	};

	/**
	 * Both flag values open the same rating dialog; only the text differs.
	 */
	private ContextualButtonInterface afterRatingContextualButton = new ContextualButtonInterface() {
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionHasBeenTaken) {
						launchRatingDialog(agendaDTO);
					} else {
						launchRatingDialog(agendaDTO);
					}
					mCallback.afterContextualButtonClicked();
				}
			};
		}

		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			String buttonText = mContext.getResources().getString(R.string.rate_and_review);

			if (actionHasBeenTaken) {
                ItemRating rating = UserContextCacheImpl.getInstance().getRating(agendaDTO.getItem().getId());
                // Only ratings 1 to 5 produce the star text, e.g. a rating of 4 selects the plural
                // form for 4 and formats 4 into it; 0, negatives, values above 5 or a missing
                // rating fall back to the thanks text.
                if (rating != null && rating.getRating() > 0 && rating.getRating() <= 5) {
	                int numStars = rating.getRating();
	                buttonText = mContext.getResources().getQuantityString(R.plurals.you_rated_this_n_stars, numStars, numStars);
	            } else {
					buttonText = mContext.getResources().getString(R.string.thanks_for_rating);
	            }
			}

			return buttonText;
		}
	};

	/**
	 * Passes the item's id and name to the scan screen under the "sessionID" and "sessionTitle"
	 * extras.
	 */
	private ContextualButtonInterface scannerContextualButton = new ContextualButtonInterface() {
		public OnClickListener getOnClickListener(final AgendaDTO agendaDTO, final boolean actionHasBeenTaken) {
			return new OnClickListener() {
				@Override
				public void onClick(View v) {
					String sessionId = agendaDTO.getItem().getId();
					trackScanClickMetric(sessionId);

					Intent intent = new Intent(mContext, AttendeeScanActivity.class);
					intent.putExtra("sessionID", sessionId);
					intent.putExtra("sessionTitle", agendaDTO.getItem().getName());
	                mContext.startActivity(intent);
	                mCallback.afterContextualButtonClicked();
				}
			};
		}

		public String getButtonText(AgendaDTO agendaDTO, boolean actionHasBeenTaken) {
			return mContext.getResources().getString(R.string.scan_attendees);
		}
	};


	/**
	 * Passes true as a third argument, unlike the attendee-tracking and status-update checks,
	 * which use the two-argument form.
	 */
	private boolean isMyAgendaEnabled() {
		return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_MY_AGENDA, true);
	}

	private boolean isRatingsEnabled() {
		return CloudConfigFileManager.isSettingEnabled(mContext, CloudConfigSetting.ENABLE_RATINGS, true);
	}

	/**
	 * When handleResponse runs, the show-up is stored in the cache, so the next
	 * setupContextualButton sees hasUserShownUp true and shows post-an-update.
	 */
	private void postShowup(final Item item) {
		ServerApi.createShowup(item.getId(), new NetworkRequestCallBack<Showup>() {

			@Override
			protected void handleResponse(ApiResponse<Showup> response) {
                UserContextCacheImpl.getInstance().storeShowup(item.getId());
				mCallback.afterContextualButtonClicked();
			}
		});
	}

	/**
	 * Records the check-in tap with the item id and current view name.
	 */
	private void trackCheckinMetric(String itemId){
		MetricBuilder.create()
		.setMetricType("action")
		.setIdentifier("checkinButton")
		.addMetadata("ItemId", itemId)
	    .addMetadata("View", getViewTracking())
		.track();
	}

	/**
	 * Unlike the other metrics, the scan metric carries no view name.
	 */
	private void trackScanClickMetric(String itemId){
		MetricBuilder.create()
        .setMetricType("action")
        .setIdentifier("scanAttendeesButton")
        .addMetadata("ItemId", itemId)
        .track();
	}
}
