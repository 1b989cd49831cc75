package cn.m4399.operate.control.accountcenter;

/**
 * Told when the feedback page reports a committed complaint.
 */
public interface ComplaintsListener {
    /**
     * Called on the main thread, once for each commit the page reports.
     */
    void onCommitSuccess();
}
