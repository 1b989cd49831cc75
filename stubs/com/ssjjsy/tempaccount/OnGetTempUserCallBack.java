/*
 * Stand-in for the temp-account library's callback (com.ssjjsy.tempaccount). Only the members
 * the SDK calls.
 */
package com.ssjjsy.tempaccount;

public interface OnGetTempUserCallBack {
    void onSucceed(TempUser tempUser);

    void onFailed(int code, String msg);

    void onCancel();
}
