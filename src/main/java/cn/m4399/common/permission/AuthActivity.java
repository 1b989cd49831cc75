package cn.m4399.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import cn.m4399.operate.screenshot.ScreenshotController;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * A window-less activity that asks the user for what needs an activity: runtime permissions
 * (started by {@link PermissionChecker}) and the screen capture of a screenshot share (extra
 * "screenshot_request").
 */
public class AuthActivity extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 10085;
    public static final int SCREEN_CAPTURE_REQUEST_CODE = 10086;

    private int requestId;
    private String[] permissions;
    private ScreenshotController screenshotController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent.getBooleanExtra("screenshot_request", false)) {
            screenshotController = new ScreenshotController(this);
            screenshotController.getCapturer().requestPermission(this);
            return;
        }

        requestId = intent.getIntExtra(PermissionChecker.EXTRA_REQUEST_ID, 0);
        permissions = intent.getStringArrayExtra(PermissionChecker.EXTRA_PERMISSIONS);
        String rationale = intent.getStringExtra(PermissionChecker.EXTRA_RATIONALE);

        if (!TextUtils.isEmpty(rationale) && shouldShowRationale()) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(AuthActivity.this, permissions, PERMISSION_REQUEST_CODE);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            report(false, false);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    private boolean shouldShowRationale() {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        boolean granted = grantResults.length > 0;
        boolean permanentlyDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // Denied with no rationale to show: the user asked not to be asked again
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    permanentlyDenied = true;
                }
            }
        }
        report(granted, permanentlyDenied);
    }

    private void report(boolean granted, boolean permanentlyDenied) {
        finish();
        PermissionChecker.onRequestResult(requestId, granted, permanentlyDenied);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && screenshotController != null) {
                // The share dialog finishes this activity when it is dismissed
                screenshotController.startCapture(resultCode, data);
            } else {
                // A refused capture ends the share with the failure toast
                ToastUtil.show(this, ResourceUtils.getString("m4399_ope_screenshot_failure"));
                finish();
            }
        }
    }
}
