package me.welretor.ui.agenda.attendeescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.WelreTorApplication;
import me.welretor.EventConfigManager;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.job.ApiJobManager;
import me.welretor.job.AttendeeScanJob;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.RandomStringUtils;
import org.apache.commons.lang3.repacked.StringUtils;

public class AttendeeScanActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler,
        LoaderManager.LoaderCallbacks<List<AttendeeScanViewModel>>, PermissionsManager.PermissionGrantedCallback {
    /**
     * Passed to the permission request and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final int ATTENDEE_SCAN_COUNT_LOADER_ID = 1;
    @Inject
    ApiJobManager mApiJobManager;
    @InjectView(R.id.scan_user_view)
    ZBarScannerView mScannerView;
    @InjectView(R.id.scanner_overlay_view)
    View mScannerOverlayView;
    @InjectView(R.id.scanned_user_count)
    TextView mScannedUsers;
    @InjectView(R.id.footer_scan_user)
    LinearLayout mScannedAttendeeFooter;
    /**
     * Holds the delayed preview resumes; onPause clears them so none run after the camera is
     * stopped.
     */
    private Handler mScanDelayHandler;
    private Context mContext;
    private String mSessionId;
    private String mEventId;
    private String mSessionName;
    /**
     * Size of the last non-empty load. It hides or shows the view-all item, is passed to the list
     * screen and is reported in the pause metric.
     */
    private int mScanCount;



    @Override
    public Loader<List<AttendeeScanViewModel>> onCreateLoader(int id, Bundle args) {
        // The query uses mSessionId, so initSetup must already have run.
        return new AttendeeScanLoader(mContext, mSessionId);
    }

    @Override
    public void onLoadFinished(Loader<List<AttendeeScanViewModel>> loader, List<AttendeeScanViewModel> data) {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the view-all item follows
        // the new count.
        if (data != null && data.size() > 0) {
            mScanCount = data.size();
            mScannedUsers.setText(mScanCount + " " + getString(R.string.scanned));
        } else {
            mScannedUsers.setText("0 " + getString(R.string.scanned));
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<AttendeeScanViewModel>> loader) {
        mScannedUsers.setText("");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        mScanDelayHandler = new Handler();
        // initSetup must come first because triggerDataSync reads mSessionId.
        initSetup();
        triggerDataSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupCustomToolbar();
        // Restarted on every resume so the count is reloaded each time the screen returns, for
        // example from the scanned list.
        getSupportLoaderManager().restartLoader(ATTENDEE_SCAN_COUNT_LOADER_ID, null, this);
        // Permission is asked on every resume; the camera starts only from the takeAction
        // callback.
        requestCameraPermission();
    }


    @Override
    public void onPause() {
        super.onPause();
        // A view metric with the current count is sent on every pause.
        trackAttendeeScanView(mSessionId, mScanCount);
        mScanDelayHandler.removeCallbacksAndMessages(null);
        mScannerView.stopCamera();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_view_all_scan, menu);
        // Hidden while no scans are loaded.
        if (mScanCount == 0) {
            menu.findItem(R.id.view_all_scan).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.view_all_scan) {
            trackViewAllMetric();
            Intent viewAllIntent = ScannedUserListActivity.createIntent(mContext, mSessionId, String.valueOf(mScanCount));
            mContext.startActivity(viewAllIntent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void handleResult(Result result) {
        String scannedData = result.getContents();
        String userId;
        // Blank content is logged and scanning resumes at once, whereas the valid-scan branch
        // resumes after a delay.
        if (StringUtils.isBlank(scannedData)) {
            DDLog.e("Scanned content is either empty or in idle mode scanning random numbers");
            mScannerView.resumeCameraPreview(this);
        } else {
            if (scannedData.startsWith("dd://")) {
                userId = StringUtils.substringAfter(scannedData, "dd://");
            } else {
                userId = parseIdFromScannedData(scannedData);
            }
            // Recorded for every non-blank scan, including ones that yield no id.
            trackAttendeeScanMetric(mSessionId, scannedData);
            try {
                if (StringUtils.isNotBlank(userId)) {
                    // Each job gets its own random 10-character alphanumeric sync id and creation
                    // time.
                    String syncId = RandomStringUtils.randomAlphanumeric(10);
                    long createdAt = System.currentTimeMillis();
                    mApiJobManager.addJobInBackground(new AttendeeScanJob(mSessionId, userId, scannedData, mEventId, syncId, createdAt));
                    // The flash is posted to the overlay view's queue rather than run inline.
                    mScannerOverlayView.post(new Runnable() {
                        @Override
                        public void run() {
                            triggerFlashAnimation();
                        }
                    });
                    ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                    // Resumes scanning after one second, so the same badge is not read again at
                    // once. If state was lost, it runs setup again first.
                    mScanDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (StringUtils.isBlank(mSessionId) || StringUtils.isBlank(mSessionName) || mScannerView == null || mScannerOverlayView == null) {
                                initSetup();
                            }
                            mScannerView.resumeCameraPreview(AttendeeScanActivity.this);
                        }
                    }, 1000);
                } else {
                    // With no id, the user sees a toast, and the preview still resumes after one
                    // second.
                    Toast.makeText(mContext, mContext.getString(R.string.scan_invalid), Toast.LENGTH_SHORT).show();
                    mScanDelayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScannerView.resumeCameraPreview(AttendeeScanActivity.this);
                        }
                    }, 1000);
                }
            } catch (Exception e) {
                // Any exception while queueing shows a toast, is logged and closes the screen.
                Toast.makeText(this, "Scanned Failed! Data not recognized", Toast.LENGTH_SHORT).show();
                DDLog.e("Offline", e.getMessage(), e);
                finish();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Handle different request code
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // A grant starts the camera through takeAction. A denial shows a snackbar and
                // leaves the camera off. Other request codes go to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAction(REQUEST_CODE_ASK_PERMISSIONS);
                    break;
                } else {
                    UIUtils.showSnackBar(mContext.getResources().getString(R.string.scan_permission_denied), this);
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void takeAction(int permissionGrantedRequestCode) {
        // The handler is set before the camera starts so decoded results reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void takeCancelAction(int i) {
        // No op
    }

    private void triggerDataSync() {
        // Asks ServerApi for the attendance of this session once, at creation.
        ServerApi.getSessionAttendance(mSessionId);
    }

    private void setupCustomToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.scan_toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        final int customColor = UIUtils.getCustomColor(StateManager.getPrimaryColor(this), R.color.action_bar_background, this);
        ColorDrawable colorDrawable = new ColorDrawable(customColor);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // The title is the session name from the intent.
        getSupportActionBar().setTitle(mSessionName);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Also called again from the delayed resume when fields are blank or views are null. finish()
     * only schedules closing, so the layout and injection below still run for an invalid session.
     */
    private void initSetup() {
        mContext = this;
        mSessionId = getIntent().getStringExtra("sessionID");
        mSessionName = getIntent().getStringExtra("sessionTitle");
        mEventId = EventConfigManager.getInstance(mContext).getEventConfig().getId();
        if (StringUtils.isBlank(mSessionId) || StringUtils.isBlank(mSessionName)) {
            Toast.makeText(this, "Session has invalid identifier", Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.session_scan_user);
        // ButterKnife binds the @InjectView fields and the application injects mApiJobManager.
        // Both must happen before the scanner, overlay or job manager is used.
        ButterKnife.inject(this);
        WelreTorApplication.getInstance().inject(this);
    }

    private void trackAttendeeScanMetric(String itemId, String scannedData) {
        MetricBuilder.create().setMetricType("action").setIdentifier("scanBadge").addMetadata("ItemId", itemId).addMetadata("ScannedData", scannedData).track();
    }

    private void trackAttendeeScanView(String itemId, int itemCount) {
        MetricBuilder.create().setMetricType("view").setIdentifier("scanner").addMetadata("ItemId", itemId).addMetadata("ScanCount", itemCount).track();
    }

    private void trackViewAllMetric() {
        MetricBuilder.create().setMetricType("action").setIdentifier("viewAllScanListButton").addMetadata("ItemId", mSessionId).track();
    }

    /**
     * The overlay is shown and fades from opaque to clear over 450 ms. The listener hides it again
     * at the end, so it is visible only during the flash.
     */
    private void triggerFlashAnimation() {
        mScannerOverlayView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(450);
        animation.setFillAfter(false);
        animation.setFillEnabled(false);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScannerOverlayView.setVisibility(View.GONE);
                mScannerOverlayView.setAnimation(null);
            }
        });
        mScannerOverlayView.startAnimation(animation);
    }

    /**
     * Both settings must be non-empty. The groups setting is a comma list naming capture groups in
     * order, and its entries are not trimmed. The first entry equal to "id", ignoring case, whose
     * group exists gives the value. Example: expression "(\w+)-(\d+)" with groups "name,id" on
     * "ABC-77" has two groups; entry 1 is "id", so group 2, "77", is returned. With no match or no
     * "id" entry, the whole scanned text is returned.
     */
    private String parseIdFromScannedData(String result) {
        String value = result;
        String scanExpression = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
        String scanParseGroups = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
        if (!StringUtils.isEmpty(scanParseGroups) && !StringUtils.isEmpty(scanExpression)) {
            Pattern p = Pattern.compile(scanExpression, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(result);

            if (m.find()) {
                int groupCount = m.groupCount();
                String[] groups = scanParseGroups.split(",");
                for (int i = 0; i < groups.length; i++) {
                    int groupNumber = i + 1;
                    if (groupCount > i && "id".equalsIgnoreCase(groups[i])) {
                        value = m.group(groupNumber);
                        break;
                    }
                }
            }
        }
        return value;
    }

    private void requestCameraPermission() {
        Map<String, String> permissionsWithMessages = new HashMap<>();
        String camera = android.Manifest.permission.CAMERA;
        String cameraMessage = mContext.getString(R.string.camera);
        permissionsWithMessages.put(camera, cameraMessage);
        // Maps the camera permission to its display label. This activity serves as both host and
        // callback, so a grant arrives in takeAction.
        PermissionsManager.askMultiplePermissions(permissionsWithMessages, null, REQUEST_CODE_ASK_PERMISSIONS, this,
                this, mContext.getString(R.string.scan_permission_denied));
    }
}
