/*
 * Downloads data for one event, passed as a serialized Admin extra, through DataManager while a
 * progress dialog stays on screen and back press is ignored. The download starts only once the
 * dialog reports it is visible. Progress callbacks recreate the dialog if it is missing, and the
 * dialog's finishing animation closes the activity with RESULT_OK. An error clears event data and
 * restarts onboarding instead.
 */
package me.welretor.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import me.welretor.WelreTorApplication;
import me.welretor.gcm.GcmUtils;
import me.welretor.model.Admin;
import me.welretor.progressindicatorfab.FabProgressIndicatorView;
import me.welretor.ui.dialog.EventPickerDialogFragment;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class ConfigDownloadActivity extends AppCompatActivity implements DataManager.ProgressListener {

  public static final String EVENT = "event";
  public static final String EVENT_PICKER_DIALOG_TAG = "event_picker";

  private Admin mCurrentlySelectedEvent;
  private EventPickerDialogFragment mEventPickerDialogFragment;
  private DataManager dataManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    dataManager = new DataManager(this, this);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // The event is expected under EVENT as a Serializable extra.
      mCurrentlySelectedEvent = (Admin) extras.getSerializable(EVENT);
    } else {
      DDLog.e("No event sent");
      // With no extras at all, the screen is handled like a failed download: event data cleared
      // and onboarding restarted.
      onError(null);
    }
  }

  @Override
  protected void onDestroy() {
    GcmUtils.closeDialog();
    super.onDestroy();
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Only this first call passes a visibility listener, so the download starts once, after the
    // dialog exists to receive progress.
    ensureFragment(new EventPickerDialogFragment.EventPickerDialogVisibilityListener() {
      @Override
      public void onEventPickerDialogVisible() {
        setProgress(ProgressStep.START);
        dataManager.startDownload(mCurrentlySelectedEvent);
      }
    });

  }

  @Override
  public void onBackPressed() {
    //prevent them from cancelling.
  }

  @Override
  public void setProgress(float progress) {
    // Recreates the dialog if it was dismissed or not yet added; the null listener keeps a
    // recreated dialog from starting another download.
    ensureFragment(null);
    mEventPickerDialogFragment.setProgress(progress);
  }

  @Override
  public void onError(Exception e) {
    WelreTorApplication.getInstance().clearEventData(true);
    Intent intent = OnboardingFlowActivity.createIntent(this);
    startActivity(intent);
    finish();
  }

  @Override
  public void setProgress(ProgressStep progressStep) {
    ensureFragment(null);
    mEventPickerDialogFragment.setProgress(progressStep.getProgress(), progressStep.getProgressIcon());
    // The brand colour is applied only at the ASSET_DOWNLOAD_COMPLETE step.
    if (ProgressStep.ASSET_DOWNLOAD_COMPLETE.equals(progressStep)) {
      mEventPickerDialogFragment.setBrandColor(UIUtils.getPrimaryColor(this));
    }

  }

  private void dismissProgressIndicatorFragment() {
    if (mEventPickerDialogFragment != null && mEventPickerDialogFragment.isAdded()) {
      // dismissAllowingStateLoss avoids the IllegalStateException a normal dismiss throws if the
      // activity state is already saved.
      mEventPickerDialogFragment.dismissAllowingStateLoss();
    }
  }

  private void ensureFragment(EventPickerDialogFragment.EventPickerDialogVisibilityListener eventPickerDialogVisibilityListener) {
    if (mEventPickerDialogFragment == null || !mEventPickerDialogFragment.isAdded()) {
      mEventPickerDialogFragment = new EventPickerDialogFragment();
      mEventPickerDialogFragment.setEventPickerDialogVisibilityListener(eventPickerDialogVisibilityListener);
      mEventPickerDialogFragment.show(getSupportFragmentManager(), EVENT_PICKER_DIALOG_TAG);
      // The end of the progress animation is the only path here that returns RESULT_OK.
      mEventPickerDialogFragment.setAnimationCompletedListener(new FabProgressIndicatorView.AnimationCompleteListener() {
        @Override
        public void onAnimationCompleted() {
          dismissProgressIndicatorFragment();
          setResult(RESULT_OK);
          finish();
        }
      });
    }
  }

}
