/*
 * A full-screen, portrait-only camera scanner that reads a QR code and acts on its text. The
 * camera starts only after camera permission is granted: onResume asks through PermissionsManager,
 * and either the granted callback takeAction or a positive permission result starts it. onPause
 * stops it again. handleResult sends app-route codes through RouteHelper and opens web links with
 * a view intent. Anything else, including any exception, shows a dialog that offers another scan
 * or closes the screen.
 */
package me.welretor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.welretor.R;
import me.welretor.api.impl.util.RouteHelper;
import me.welretor.ui.util.PermissionsManager;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;

public class QRCodeActivity extends Activity implements ZBarScannerView.ResultHandler, PermissionsManager.PermissionGrantedCallback {

    /**
     * Request code handed to PermissionsManager and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private ZBarScannerView mScannerView;
    private Context mContext;

    /**
     * Registers this activity as the result handler before the camera starts, so each decoded code
     * reaches handleResult.
     */
    @Override
    public void takeAction(int requestCode) {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void takeCancelAction(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Window features must be requested before setContentView, so the window setup comes
        // before the scanner view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so after each pause the camera is restarted once permission holds.
        requestCameraPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {

        try {

            String contents = result.getContents();

            if (contents.startsWith("tt:") || contents.startsWith("dd:")){
                Intent intent = RouteHelper.getIntentFromRoute(contents, this, null);
                // if it's a recognized route, then route, otherwise show the unknown code dialog
                if (intent != null) {
                    this.startActivity(intent);
                    // Finishing after a route or link has launched takes the scanner off the back
                    // stack.
                    finish();
                }else {
                    showUnHandledQRDialog();
                }
            } else if (contents.toLowerCase(Locale.US).startsWith("http:") || contents.toLowerCase(Locale.US).startsWith("https:")) {
                // is a url
                Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse(contents));
                this.startActivity(intent);
                finish();
            }else{
                showUnHandledQRDialog();
            }
        }catch (Exception e) {
            // Any exception, such as from route parsing or from startActivity when nothing can
            // handle the intent, is logged and falls back to the unknown-code dialog.
            DDLog.e("QRcodeActivity",e.getMessage(), e);
            showUnHandledQRDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:{
                // An empty result array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAction(REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    UIUtils.showSnackBar(mContext.getResources().getString(R.string.scan_permission_denied), this);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void requestCameraPermission() {
        // Maps each requested permission to its display name for PermissionsManager; only the
        // camera is asked for here.
        Map<String,String> permissionMessageMap = new HashMap<>();
        permissionMessageMap.put(Manifest.permission.CAMERA, mContext.getString(R.string.camera));
        PermissionsManager.askMultiplePermissions(permissionMessageMap,null, REQUEST_CODE_ASK_PERMISSIONS, this,this, mContext.getString(R.string.scan_permission_denied));
    }

    private void showUnHandledQRDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.unknown_qr_code);
        alert.setMessage(getString(R.string.we_re_not_sure_how_to_handle_this_qr_code_try_again_));
        // The positive button closes the dialog and resumes the scanner for another try;
        // the negative one leaves the activity.
        alert.setPositiveButton(R.string.qrcode_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                mScannerView.resumeCameraPreview(QRCodeActivity.this);
            }
        });
        alert.setNegativeButton(R.string.qrcode_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
            }
        });
        alert.show();
    }
}
