package me.welretor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.model.Lead;
import me.welretor.model.LeadUser;
import me.welretor.model.User;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.util.offline.LeadContentProviderAction;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.repacked.RandomStringUtils;
import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Acts as both the scanner's result handler and the permission callback, so both decode results
 * and permission outcomes come back to this activity.
 */
@SuppressLint("Registered")
public class LeadScannerActivity extends Activity implements ZBarScannerView.ResultHandler, PermissionsManager.PermissionGrantedCallback {

    /**
     * Injected by ButterKnife.inject in onCreate, so it is null before that call.
     */
    @InjectView(R.id.lead_scanner_view)
    ZBarScannerView mScannerView;
    private Context mContext;
    private static final int QRCODE = 1;
    private static final int BARCODE = 2;
    /**
     * Passed to PermissionsManager and matched in onRequestPermissionsResult to tell this request
     * apart from others.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @InjectView(R.id.explore_leads_button)
    ColoredButton mExploreLeadsButton;

    /**
     * Registers this activity as the result handler before starting the camera, so the first
     * decode already reaches handleResult.
     */
    @Override
    public void takeAction(int action) {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    /**
     * Nothing to undo on denial, because the camera only starts in takeAction.
     */
    @Override
    public void takeCancelAction(int action) {

    }


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        mContext = this;

        // requestWindowFeature must run before setContentView, or Android throws when the content
        // is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.qr_scanner);
        // Must follow setContentView so the layout's views exist to inject. Until then
        // mExploreLeadsButton and mScannerView are null.
        ButterKnife.inject(this);
        mExploreLeadsButton.setData(getResources().getString(R.string.explore_leads), UIUtils.getPrimaryColor(mContext), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent leadListIntent = new Intent(mContext, LeadListFragmentActivity.class);
                mContext.startActivity(leadListIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startCamera is called only from takeAction, which this permission flow leads to. Asking
        // again on every resume is what brings the preview back after onPause stopped it.
        requestCameraPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {

        String result = rawResult.getContents();
        BarcodeFormat formatCode = rawResult.getBarcodeFormat();

        try {

            // resumeCameraPreview hands the preview back to this handler so scanning goes on after
            // an empty read.
            if (StringUtils.isBlank(result)) {
                DDLog.e("Scanned content is empty");
                mScannerView.resumeCameraPreview(this);
            } else {
                // The lead is passed to the save action first, and then the details screen is
                // opened by its temp id with mode 1.
                Lead lead = createLeadObject(result, formatCode.getId());
                saveLeadinDb(lead);
                if (StringUtils.isNotBlank(lead.getTempId())) {
                    startActivity(LeadDetailsFragmentActivity
                            .createIntent(mContext, lead.getTempId(), 1));
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.lead_is_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Scanned Failed! Data not recognized", Toast.LENGTH_SHORT).show();
            DDLog.e("Offline", e.getMessage(), e);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAction(REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    UIUtils.showSnackBar(mContext.getResources().getString(R.string.scan_permission_denied), this);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestCameraPermission() {
        // Only the camera permission is requested, mapped to the label PermissionsManager uses in
        // its messages.
        Map<String, String> permissionMessageMap = new HashMap<>();
        permissionMessageMap.put(Manifest.permission.CAMERA, mContext.getString(R.string.camera));
        PermissionsManager.askMultiplePermissions(permissionMessageMap, null, REQUEST_CODE_ASK_PERMISSIONS, this,
                this, mContext.getString(R.string.scan_permission_denied));
    }

    /**
     * Builds a two-button prompt. "Yes" only closes the dialog and leaves the scanner open, while
     * "No" finishes the activity.
     */
    private void showUnHandledQRDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.unknown_qr_code);
        alert.setMessage(getString(R.string.we_re_not_sure_how_to_handle_this_qr_code_try_again_));
        alert.setPositiveButton(R.string.qrcode_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing just accept and allow the dialog to close.
            }
        });
        alert.setNegativeButton(R.string.qrcode_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();
    }


    private Lead createLeadObject(String scannedData, int barCodeType) {

        Lead lead = new Lead();
        lead.setScannedData(scannedData);

        LeadUser leadUser = new LeadUser();

        // Scan type 1 means QR code, and 2 covers every other barcode format.
        if (barCodeType == BarcodeFormat.QRCODE.getId()) {
            lead.setScanType(1);
        } else {
            lead.setScanType(2);
        }
        String expression = null;
        String groups = null;

        //If QR-Code Data starts with "dd://" set identifier of the user
        if (scannedData.startsWith("dd://")) {
            leadUser.setIdentifier(StringUtils.substringAfter(scannedData, "dd://"));
        } else {
            expression = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_EXPRESSION);
            groups = CloudConfigFileManager.getSetting(this, CloudConfigSetting.BADGE_SCAN_PARSE_GROUPS);
        }

        // Both cloud-config values must be non-empty; otherwise no fields beyond what the prefix
        // gave are filled.
        if (!StringUtils.isEmpty(groups) && !StringUtils.isEmpty(expression)) {

            // DOTALL lets "." match line breaks, so one expression can span multi-line badge data.
            // CASE_INSENSITIVE relaxes letter case.
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(scannedData);

            // Only the first match is used. When nothing matches, the LeadUser stays empty apart
            // from any earlier identifier.
            if (matcher.find()) {
                //Match found. Map each capture group to its configured field.
                int groupCount = matcher.groupCount();
                // The name at position i maps to capture group i+1, since group 0 is the whole
                // match. Names beyond the group count are ignored, as are unknown names. Names are
                // compared without trimming, so " email" matches nothing.
                String[] groupNames = groups.split(",");
                for (int i = 0; i < groupNames.length; i++) {
                    if (groupCount > i) {
                        if ("id".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setIdentifier(matcher.group(i + 1));
                        } else if ("firstname".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setFirstName(matcher.group(i + 1));
                        } else if ("lastname".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setLastName(matcher.group(i + 1));
                        } else if ("email".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setEmailAddress(matcher.group(i + 1));
                        } else if ("title".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setTitle(matcher.group(i + 1));
                        } else if ("company".equalsIgnoreCase(groupNames[i])) {
                            leadUser.setCompany(matcher.group(i + 1));
                        }
                    }
                }
            }
        }
        // The creation date reuses this same millisecond value, so created and tryNextStamp start
        // out equal.
        lead.setTryNextStamp(System.currentTimeMillis());
        lead.setSynced(false);
        lead.setLeadUser(leadUser);
        lead.setSource(1);
        // A random 15-character alphanumeric id is never blank, and handleResult uses it to open
        // the details screen.
        lead.setTempId(RandomStringUtils.randomAlphanumeric(15));
        lead.setCreated(new Date(lead.getTryNextStamp()));

        //The capturing user is the logged-in user
        User user = new User();
        // Only the logged-in user's id is filled in; the capturing user has no other fields set.
        user.setId(StateManager.getUserId(this));
        lead.setUser(user);

        return lead;
    }

    private void saveLeadinDb(Lead lead) {
        new LeadContentProviderAction(this).execute(lead);
    }

}
