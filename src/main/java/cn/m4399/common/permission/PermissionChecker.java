package cn.m4399.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.SparseArray;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Checks runtime permissions; what is not granted yet is requested through {@link AuthActivity},
 * which reports back to the listener.
 */
public class PermissionChecker {
    static final String EXTRA_REQUEST_ID = "permission_request_id";
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale";

    private static final SparseArray<PermissionListener> pending = new SparseArray<>();
    private static int nextRequestId = 1;

    /**
     * Tells onGranted at once when every permission is held, otherwise requests them.
     */
    public void check(Context context, PermissionListener listener, String rationale, String... permissions) {
        if (isGranted(context, permissions)) {
            listener.onGranted();
            return;
        }

        int requestId;
        synchronized (pending) {
            requestId = nextRequestId++;
            pending.put(requestId, listener);
        }
        Logger.debug("Request permissions: %s", java.util.Arrays.toString(permissions));

        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_RATIONALE, rationale);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void requestPermission(Context context, PermissionCallback callback, String rationale, String... permissions) {
        check(context, callback, rationale, permissions);
    }

    public void request(Activity activity, PermissionCallback callback, String rationale, String... permissions) {
        check(activity, callback, rationale, permissions);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by AuthActivity with the outcome of a request.
     */
    static void onRequestResult(int requestId, boolean granted, boolean permanentlyDenied) {
        PermissionListener listener;
        synchronized (pending) {
            listener = pending.get(requestId);
            pending.remove(requestId);
        }
        if (listener == null) {
            return;
        }

        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
            if (permanentlyDenied && listener instanceof PermissionCallback) {
                ((PermissionCallback) listener).onPermanentlyDenied();
            }
        }
    }
}
