/*
 * Stand-in for the aggregator host's platform base class (not part of this project): the members
 * the adapter uses, and the public calls by which a host drives a platform, each handing on to
 * the adapter's platform methods.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.os.Bundle;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public abstract class Platform {
    public static SQResultListener initListener;
    public static SQResultListener listener;
    public static SQResultListener back2GameListener;
    public static boolean upingData25g;

    protected Context context;
    protected InitBean init;

    public Platform(Context context, InitBean initBean, SQResultListener sqResultListener) {
        this.context = context;
        this.init = initBean;
        initListener = sqResultListener;
    }

    protected abstract void initPlatform();

    protected abstract void loginPlatform(SQResultListener loginListener);

    protected abstract void payPlatform(Context context, String doid, String dpt, String dcn, String dsid,
                                        String dsname, String dext, String drid, String drname, int drlevel,
                                        float dmoney, int dradio, String moid, String data,
                                        SQResultListener payListener);

    public void init(Context context) {
        this.context = context;
        initPlatform();
    }

    public void login(Context context, SQResultListener loginListener) {
        this.context = context;
        listener = loginListener;
        upingData25g = true;
        loginPlatform(loginListener);
    }

    public void pay(Context context, String doid, String dpt, String dcn, String dsid, String dsname,
                    String dext, String drid, String drname, int drlevel, float dmoney, int dradio,
                    String moid, String data, SQResultListener payListener) {
        payPlatform(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney, dradio, moid,
                data, payListener);
    }

    public void setBack2GameListener(SQResultListener back2GameListener) {
        Platform.back2GameListener = back2GameListener;
    }

    public void changeAccount(Context context, SQResultListener changeAccountListener) {
        this.context = context;
    }

    public void logout(Context context, SQResultListener logoutListener) {
        this.context = context;
    }

    public void showExitDailog(Context context, SQResultListener exitListener) {
        this.context = context;
    }

    public void setSwitchAccountListener(SQResultListener switchAccountListener) {
    }

    public void submitRoleInfo(HashMap<String, String> roleInfo) {
    }

    public void onDestroy() {
    }

    protected String mapToJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The aggregator's sign-in answered: the host's listener gets the user's uid and token.
     */
    protected void loginSuccessCallBack(String content, SQResultListener loginListener) {
        try {
            JSONObject json = new JSONObject(content);
            Bundle bundle = new Bundle();
            bundle.putString("uid", json.optString("uid"));
            bundle.putString("uname", json.optString("uname"));
            bundle.putString("token", json.optString("token"));
            loginListener.onSuccess(bundle);
        } catch (Exception e) {
            loginListener.onFailture(203, "登陆失败");
        }
    }
}
