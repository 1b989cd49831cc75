package cn.m4399.operate.control.accountcenter;

/**
 * Told when the login page answers with a notice (account banned etc.) instead of a user.
 */
public interface LoginListener {
    /**
     * Called on the main thread, and only with a non-empty notice.
     */
    void onNotice(String notice);
}
