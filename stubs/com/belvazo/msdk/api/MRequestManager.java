/*
 * Stand-in for the aggregator host's sign-in check (not part of this project): it answers from
 * what it is given, as the aggregator's server would, on the main thread.
 */
package com.belvazo.msdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class MRequestManager {

    public MRequestManager(Context context) {
    }

    /**
     * @param pdata  JSON with the platform's puid and puname
     * @param ptoken the platform's token
     */
    public void verifyTokenRequst(final String pdata, final String ptoken, final MRequestCallBack callBack,
                                  boolean showProgress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(pdata);
                    String uid = data.optString("puid");
                    if (uid.length() == 0 || ptoken == null || ptoken.length() == 0) {
                        callBack.onRequestError("token verify failed");
                        return;
                    }
                    JSONObject content = new JSONObject()
                            .put("uid", uid)
                            .put("uname", data.optString("puname"))
                            .put("token", ptoken);
                    callBack.onRequestSuccess(content.toString());
                } catch (Exception e) {
                    callBack.onRequestError("bad request: " + e.getMessage());
                }
            }
        });
    }
}
