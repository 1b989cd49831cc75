package cn.m4399.common.permission;

/**
 * Answer of a runtime permission check.
 */
public interface PermissionListener {
    void onGranted();

    void onDenied();
}
