package cn.m4399.common.permission;

/**
 * Answer of a runtime permission request; onPermanentlyDenied is told in addition to onDenied
 * when the user asked not to be asked again.
 */
public abstract class PermissionCallback implements PermissionListener {

    public void onPermanentlyDenied() {
    }
}
