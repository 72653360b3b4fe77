/*
 * Shows one poll, lets the user tap one of up to five options and submit it, then switches to a
 * results view with a percentage per option that keeps re-fetching the poll. A poll passed as an
 * argument is drawn at once. A poll id instead starts a loader over cached data and a network
 * fetch. PollServiceListener restarts that loader when a fetch succeeds, and onLoadFinished
 * rebuilds the view from the loaded poll. In results mode a progress-bar countdown ends by
 * requesting another fetch through the do-not-call manager, so fetch, reload and countdown repeat
 * in a loop that shares mPoll, mSubmitAnswerMode and mProgressBarAnimation.
 */
package me.welretor.ui.poll;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ApiDoNotCallManager;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.cache.UserContextCache;
import me.welretor.events.Event;
import me.welretor.model.Poll;
import me.welretor.model.PollOption;
import me.welretor.model.PollResponses;
import me.welretor.model.SinglePollResponse;
import me.welretor.ui.BaseFragment;
import me.welretor.ui.ProgressBarAnimation;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.StringUtils;

public class PollFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<PollViewModelList> {

	/**
	 * Argument key for the id-only factory; the Poll-object factory stores under the separate
	 * "ARGS" key, and onCreate reads both, leaving one of them null.
	 */
	private static final String POLL_ID = "pollId";
    /**
     * Lower bound in milliseconds for the countdown passed to Animation.setDuration, so a refresh
     * is requested at most about every five seconds.
     */
    private static final int MIN_REFRESH_DURATION = 5000;
    private static final int LOADER_ID = 1500;


    /**
     * Despite its name, this setter changes visibility: callers pass View.VISIBLE or View.GONE as
     * the value.
     */
    private static final ButterKnife.Setter<View, Integer> ENABLED = new ButterKnife.Setter<View, Integer>() {
        @Override
        public void set(View view, Integer value, int index) {
            view.setVisibility(value);
        }
    };
    /**
     * Turning select mode off also drops the click listener, so answers shown as results can no
     * longer be tapped even if submit mode had attached one earlier.
     */
    private static final ButterKnife.Setter<PollAnswerItemView, Boolean> SUBMIT_ANSWER_MODE = new ButterKnife.Setter<PollAnswerItemView, Boolean>() {
        @Override
        public void set(PollAnswerItemView view, Boolean value, int index) {
            view.setSelectMode(value);
        if (!value)
            view.setOnClickListener(null);
        }
    };
    /**
     * Applied to every answer before the tapped one is marked, so at most one option appears
     * selected.
     */
    private static final ButterKnife.Action<PollAnswerItemView> DESELECT = new ButterKnife.Action<PollAnswerItemView>() {
        @Override
        public void apply(PollAnswerItemView view, int index) {
            view.setAnswerSelected(false);
        }
    };
	/**
	 * Matches the five injected answer views; options past the fifth are never shown, and the
	 * loops over mAnswers rely on the list holding five views.
	 */
	private static final int MAX_RESPONSES = 5;

	private int mPrimaryColor;

	/**
	 * With a full Poll the view is built directly in onCreateView without the loader, and
	 * getPollId falls back to this poll's id.
	 */
	public static PollFragment createInstance(Poll poll){
		PollFragment f = new PollFragment();
		Bundle b = new Bundle();
		b.putSerializable("ARGS", poll);
		f.setArguments(b);
		return f;
	}

    /**
     * With only an id, nothing is drawn until the loader or a network fetch supplies the poll.
     */
    public static PollFragment createInstance(String pollId){
        PollFragment f = new PollFragment();
        Bundle b = new Bundle();
        b.putString(POLL_ID, pollId);
        f.setArguments(b);
        return f;
    }

    /**
     * Clamps the stored value, e.g. an unset duration of 0 gives 5000 and 12000 stays 12000.
     */
    public int getRefreshDuration() {
        return Math.max(MIN_REFRESH_DURATION, mRefreshDuration);
    }

    public void setRefreshDuration(int refreshDuration) {
        this.mRefreshDuration = refreshDuration;
    }

	@Inject UserContextCache mUserContextCache;

	@InjectView(R.id.poll_number_of_responses) TextView mNumberOfResponses;
	@InjectView(R.id.poll_title) TextView mTitle;
	@InjectView(R.id.poll_bottom_button)
	ColoredButton mActionButton;
	@InjectView(R.id.poll_bottom_button_progress) ProgressBar mRefreshProgressBar;
	@InjectView(R.id.poll_bottom_button_progress_indeterminate) ProgressBar mRefreshProgressBarLoading;
	@InjectView(R.id.poll_answers_container) LinearLayout mAnswersContainer;

    /**
     * These two lists are always toggled in opposite directions: syncing views for results mode,
     * the bottom button for submit mode.
     */
    @InjectViews(R.id.poll_bottom_syncing_container) List<View> mShowResultsOnlyViews;
    @InjectViews(R.id.poll_bottom_button) List<View> mSubmitAnswerOnlyViews;

    @InjectViews({R.id.poll_answer_1, R.id.poll_answer_2, R.id.poll_answer_3, R.id.poll_answer_4, R.id.poll_answer_5})
    List<PollAnswerItemView> mAnswers;

	/**
	 * Bound to the main looper so UI work posted from onLoadFinished runs on the UI thread after
	 * the current callback returns.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	private Context mContext;

	//Local poll object
	private Poll mPoll;

	private SyncStatusUpdaterFragment mSyncStatusUpdaterFragment;
	/**
	 * Starts true but is recomputed by calcSubmitAnswerMode each time setupView runs.
	 */
	private boolean mSubmitAnswerMode = true;
    private String mPollId;
    private ProgressBarAnimation mProgressBarAnimation;
    private ApiDoNotCallManager mApiDoNotCallManager;
    /**
     * Kept across view rebuilds so setupCommonViews can re-highlight a choice made before a
     * refresh redrew the answers.
     */
    private String mSelectedPollOptionId;
    private int mRefreshDuration;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WelreTorApplication app = (WelreTorApplication)getActivity().getApplication();
		// Injection must happen before mUserContextCache is used by setupView or answerPoll.
		app.getObjectGraph().inject(this);
        mPollId = getArguments().getString(POLL_ID);
		mPoll = (Poll) getArguments().getSerializable("ARGS");
        mSyncStatusUpdaterFragment = new SyncStatusUpdaterFragment();
        mSyncStatusUpdaterFragment.setCallback(new PollServiceListener());
        mApiDoNotCallManager = ((WelreTorApplication) getActivity().getApplication()).getApiDoNotCallManager();
	}

	@Override
	public String getViewTrackerConstant() {
		return "poll";
	}

	@Override
    protected void trackFragmentView() {
        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier(getViewTrackerConstant())
                .addMetadata("PollId", getPollId())
                .track();
    }

	@Override
	public void onAttach(Activity activity) {
            super.onAttach(activity);
            mContext = activity;
            mPrimaryColor = UIUtils.getPrimaryColor(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.poll, container, false);

		ButterKnife.inject(this, v);

        // The id path both reads cached data through the loader and starts a fetch; the poll path
        // draws immediately; with neither set, no answers are filled in.
        if (StringUtils.isNotBlank(mPollId)){
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            triggerPollDataRefresh(mPollId);
        }
        else if (mPoll != null) {
            setupView();
        }
        setRefreshTime();

        return v;
	}

    @Override
    public Loader<PollViewModelList> onCreateLoader(int i, Bundle bundle) {
        // Asks the loader for exactly one poll, by the id getPollId resolves.
        return new PollViewModelLoader(mContext, new PollViewModelLoader.PollQueryOptions(PollViewModelLoader.PollQueryType.SINGLE_POLL, getPollId(), null));
    }

    @Override
    public void onLoadFinished(Loader<PollViewModelList> pollViewModelListLoader, PollViewModelList pollViewModelList) {
        // Load results can arrive after the fragment is detached, when getLoaderManager and
        // resources are not usable.
        if (isAdded()) {
            // statuses 2 and 3 mean the cached data is still being refreshed
            if (pollViewModelList == null || pollViewModelList.getStatus() == 2 || pollViewModelList.getStatus() == 3) {
                // A null list also forces a fetch, and the loader stays alive here so onSuccess
                // can restart it with fresh data.
                triggerPollDataRefresh(getPollId());
            } else {
                // Any poll count other than one draws nothing, yet the loader below is still
                // destroyed.
                if (pollViewModelList.getPolls() != null && pollViewModelList.getPolls().size() == 1) {
                    mPoll = (Poll) pollViewModelList.getPolls().get(0);
                    setupView();
                    // In results mode this swaps the spinner back for the determinate bar and
                    // restarts the countdown after setupView has rebuilt the answers.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            refreshResponseCountView();
                            if (!mSubmitAnswerMode) {
                                mRefreshProgressBar.setVisibility(View.VISIBLE);
                                mRefreshProgressBarLoading.setVisibility(View.GONE);
                                refreshResults();
                                if (mProgressBarAnimation != null)
                                    mRefreshProgressBar.startAnimation(mProgressBarAnimation);
                            }
                        }
                    });
                }
                // Destroyed once a non-refreshing status arrives; PollServiceListener.onSuccess
                // restarts it after the next successful fetch.
                getLoaderManager().destroyLoader(LOADER_ID);
            }
        }
    }

    @Override public void onLoaderReset(Loader<PollViewModelList> pollViewModelListLoader) {}

    private void setRefreshTime() {
        if (StringUtils.isNotBlank(getPollId())) {
            // Same "polls/<id>" key that canCallAPi checks when the countdown ends, so both read
            // one throttle entry.
            String key = String.format("polls/%s", getPollId());
            // For example, 20000 ms left gives 20000, while 1000 ms left is raised to 5000.
            setRefreshDuration(Math.max(MIN_REFRESH_DURATION, (int) mApiDoNotCallManager.getDoNotCallTimeLeft(key)));
        }
    }

    private void setupView() {
        // The mode must be computed first, because setupCommonViews only attaches click listeners
        // in submit mode.
        calcSubmitAnswerMode();
        if (mSubmitAnswerMode){
            setupSubmitAnswerMode();
        } else {
            setupShowResultsMode();
        }
    }

	private void setupCommonViews () {
		mTitle.setText(mPoll.getName());
		int numOfResponses = mPoll.getResponses().getCount();
		mNumberOfResponses.setText(getResources().getQuantityString(R.plurals.responses, numOfResponses, numOfResponses));
		mNumberOfResponses.setTextColor(mPrimaryColor);

		List<PollOption> options = mPoll.getOptions();

		String answeredPollOptionId = mUserContextCache.getPollAnswerOptionId(mPoll.getId());

		for (int i=0; i < MAX_RESPONSES; i++) {
			PollAnswerItemView answer = mAnswers.get(i);
			if (options.size() > i){
				final PollOption option = options.get(i);
				// An option is highlighted if it matches the answer stored locally for this poll
				// or the choice tapped in this session.
				answer.setAnswerSelected(option.getId().equals(answeredPollOptionId) || option.getId().equals(mSelectedPollOptionId));
				answer.setVisibility(View.VISIBLE);
				answer.setName(option.getName());
				answer.setOptionId(option.getId());
				if (mSubmitAnswerMode) {
					answer.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
                            // The listener clears all highlights, records the option, marks the
                            // tapped view, resets the container background and enables submitting.
                            butterknife.ButterKnife.apply(mAnswers, DESELECT);
							mSelectedPollOptionId = option.getId();
							((PollAnswerItemView) v).setAnswerSelected(true);
							mAnswersContainer.setBackgroundColor(getResources().getColor(R.color.white));
							mActionButton.setEnabled(true);
						}
					});
				}
			} else{
				// Answer slots without a matching option are hidden.
				answer.setVisibility(View.GONE);
			}
		}
	}

	private void setupSubmitAnswerMode() {
		setupCommonViews();

        ButterKnife.apply(mShowResultsOnlyViews, ENABLED, View.GONE);
        ButterKnife.apply(mSubmitAnswerOnlyViews, ENABLED, View.VISIBLE);
        ButterKnife.apply(mAnswers, SUBMIT_ANSWER_MODE, true);

		mActionButton.setData(getString(R.string.submit_your_response), mPrimaryColor, new View.OnClickListener() {
			@Override public void onClick(View v) {
				MetricBuilder.create()
					.setMetricType("action")
					.setIdentifier("submitPollButton")
                    .addMetadata("PollId", getPollId())
					.track();

				// The view switches to results before the server replies, and answerPoll sends the
				// option chosen by the tap listener.
				setupShowResultsMode();
				answerPoll(mSelectedPollOptionId);
			}
		});
		// Submit stays disabled until a tap listener enables it, so mSelectedPollOptionId is set
		// before the click can fire.
		mActionButton.setEnabled(false);
		setActionBarTitle(R.string.poll);
	}

    private String getPollId(){
        // An explicit id argument takes precedence over the poll object's id.
        return StringUtils.isNotBlank(mPollId) ? mPollId : mPoll.getId();
    }

    private void setupShowResultsMode() {
		setupCommonViews();

        ButterKnife.apply(mShowResultsOnlyViews, ENABLED, View.VISIBLE);
        ButterKnife.apply(mSubmitAnswerOnlyViews, ENABLED, View.GONE);
        ButterKnife.apply(mAnswers, SUBMIT_ANSWER_MODE, false);

		setActionBarTitle(R.string.poll_results);

		// A fresh 0 to 100 animation replaces any previous reference each time results mode is set
		// up.
		mProgressBarAnimation = new ProgressBarAnimation(mRefreshProgressBar, 0, 100);
		mProgressBarAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
                // If the manager allows a call now it returns true and the fetch runs at once;
                // otherwise it calls onSafeToCall later.
                boolean isSafeToCall = mApiDoNotCallManager.canCallAPi(String.format("polls/%s", getPollId()), new ApiDoNotCallManager.CanCallListener()
                {

                    @Override public void onSafeToCall()
                    {
                        triggerPollDataRefresh(mPoll.getId());
                    }
                });

                if (isSafeToCall)
                    triggerPollDataRefresh(mPoll.getId());

                // The spinner stands in for the countdown until a reload restarts it.
                mRefreshProgressBar.setVisibility(View.GONE);
                mRefreshProgressBarLoading.setVisibility(View.VISIBLE);
            }
			@Override public void onAnimationRepeat(Animation animation) {}
		});
		// Uses the duration current at setup; onSuccess later updates it from the throttle time
		// left.
		mProgressBarAnimation.setDuration(getRefreshDuration());
		mProgressBarAnimation.setInterpolator(new LinearInterpolator());
		mRefreshProgressBar.setProgressDrawable(UIUtils.colorImageDrawables(R.drawable.progress_circle, mContext, mPrimaryColor));
		mRefreshProgressBar.startAnimation(mProgressBarAnimation);
		refreshResponseCountView();
		refreshResults();
	}

	private void refreshResponseCountView() {
		PollResponses responses = mPoll.getResponses();
		// Only the text is updated here; the color was set once in setupCommonViews.
		int numResponses = responses.getCount();
		mNumberOfResponses.setText(getResources().getQuantityString(R.plurals.responses, numResponses, numResponses));
	}

	private void refreshResults() {
		PollResponses responses = mPoll.getResponses();
		// The zero-count guard keeps a total of zero out of the division below.
		if (responses.getCount() > 0 && responses.getOptions() != null) {
			Map<String, Integer> responsePercentMap = new HashMap<String, Integer>();
            for (PollResponses.PollResponseOption pollResponseOption: responses.getOptions()) {
                // Each percent is rounded against the total, e.g. counts 1 and 2 of 3 give 33 and
                // 67, so sums can differ from 100.
                responsePercentMap.put(pollResponseOption.getId(), (int) Math.round(pollResponseOption.getCount() * 100.0 / responses.getCount()));
            }

            for (int i=0; i < MAX_RESPONSES; i++){
				final PollAnswerItemView answer = mAnswers.get(i);
				try {
					Integer percent = responsePercentMap.get(answer.getOptionId());
					// Options with no entry in the response keep whatever percent they showed
					// before.
					if (percent != null) {
						answer.setPercent(percent);
					}
				}catch (Exception e){
					DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
				}
			}
		}
	}

    private void triggerPollDataRefresh(String pollId){
        // Fetches can be triggered from animation and network callbacks after detach, when
        // getActivity no longer applies.
        if (!isAdded())
            return;
        // The result reaches PollServiceListener through the sync fragment's receiver, and the
        // host activity must be a BaseFragmentActivity to show refreshing.
        ServerApi.getPollById(pollId, mSyncStatusUpdaterFragment.getReceiver());
        ((BaseFragmentActivity) getActivity()).updateRefreshStatus(true);
    }

	private void answerPoll(final String optionId) {
		ServerApi.answerPoll(optionId, mPoll.getId(), new NetworkRequestCallBack<SinglePollResponse>() {
			@Override protected void handleResponse(ApiResponse<SinglePollResponse> response) {
				// Storing the answer locally makes the next calcSubmitAnswerMode choose results
				// mode and lets setupCommonViews highlight this option.
				mUserContextCache.storePollAnswer(mPoll.getId(), optionId);
				ConfirmationCardFragmentActivity.showConfirmationCards(response.getConfirmation(), getActivity());
                EventBus.getDefault().post(new Event("shouldRefresh"));
			}
		});
	}

	private void calcSubmitAnswerMode() {
		// Submit mode needs both an unanswered poll and a current time before the end date; an
		// expired poll shows results even if never answered.
		mSubmitAnswerMode = !mUserContextCache.hasAnsweredPoll(mPoll.getId()) && new Date().before(mPoll.getEndDate());
	}

    /**
     * Only success does work: it reloads cached data and updates the refresh timing; errors and
     * running notices are ignored.
     */
    private class PollServiceListener implements SyncStatusUpdaterFragment.OnFinishedCallback {

        @Override
        public void onSuccess(Bundle resultData) {
            if (isAdded()) {
                getLoaderManager().restartLoader(LOADER_ID, null, PollFragment.this);
                setRefreshTime();
                // The animation exists only once results mode has been set up, so in submit mode
                // only the stored duration changes.
                if (mProgressBarAnimation != null)
                    mProgressBarAnimation.setDuration(getRefreshDuration());
            }
        }

        @Override
        public void onError(Bundle resultData) {
        }

        @Override
        public void onRunning() {

        }
    }

}
