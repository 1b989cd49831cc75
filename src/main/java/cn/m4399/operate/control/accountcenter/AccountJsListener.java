package cn.m4399.operate.control.accountcenter;

/**
 * Result of a change-password or bind-phone page that answered with a JSON body.
 */
public interface AccountJsListener {
    /**
     * Called on the main thread with the page's message, empty when the answer has none.
     */
    void onSuccess(String message);

    void onFailure(String message);
}
