package cn.m4399.operate.control.accountcenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Server side of the phone bind page: picture code, sms code and the bind itself. It keeps the
 * picture code id between the calls and tells the game the bind result.
 */
public class AccountCenterRequest {
    // Results handed to OnPhoneBindResultListener, as the login codes: 16 bound, 18 cancelled, 20 bound before
    static final int BIND_SUCCESS = 16;
    static final int BIND_CANCELLED = 18;
    static final int BIND_EXIST = 20;

    /**
     * Static, so it outlives the page instance; one bind waits at a time.
     */
    private static OperateCenter.OnPhoneBindResultListener bindListener;
    /**
     * Starts empty so the first request asks for a new code, then holds the id of the code last
     * shown.
     */
    private String picCodeId = "";

    static void setBindListener(OperateCenter.OnPhoneBindResultListener listener) {
        bindListener = listener;
    }

    // Tells the game once, then forgets the listener.
    private static void notifyBindResult(int code, String message) {
        // Read and cleared before the call, so a later cancel after a success finds null and does
        // nothing.
        OperateCenter.OnPhoneBindResultListener listener = bindListener;
        bindListener = null;
        if (listener != null) {
            listener.onPhoneBindResult(code, message);
        }
    }

    public static void cancelBind() {
        notifyBindResult(BIND_CANCELLED, ResourceUtils.getString("m4399_ope_bind_phone_cancel_bind"));
    }

    public void setPicCodeId(String picCodeId) {
        this.picCodeId = picCodeId;
    }

    /**
     * Fetches a picture code (a PNG, base64 in the answer); an empty id asks for a new one.
     */
    public void requestPicCode(final PicCodeCallback callback) {
        RequestParams params = newParams();
        params.put("pic_id", picCodeId);
        post(ApiUrls.picCodeUrl, params, new Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                Bitmap bitmap = null;
                // Success is reported only when a bitmap was decoded; a failed decode counts as
                // failure with the server's message.
                if (success && result != null) {
                    // The id is kept even if its image fails to decode.
                    picCodeId = result.optString("id");
                    byte[] png = Base64.decode(result.optString("image"), Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                }
                callback.onResult(bitmap != null, bitmap, message);
            }
        });
    }

    /**
     * Asks the server to send the SMS code to the phone, checked against the picture code.
     */
    public void sendSmsCode(String phone, String picCode, final SmsCallback callback) {
        RequestParams params = newParams();
        params.put("phone", phone);
        params.put("pic_code", picCode);
        // Must be the id of the picture the user read, so requestPicCode comes first.
        params.put("pic_id", picCodeId);
        post(ApiUrls.smsCodeUrl, params, new Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                callback.onResult(success, message);
            }
        });
    }

    /**
     * Binds the phone with the SMS code; once bound, the user is fetched again and the game told.
     */
    public void bindPhone(String phone, String smsCode, final ResultCallback callback) {
        RequestParams params = newParams();
        params.put("phone", phone);
        params.put("sms_code", smsCode);
        post(ApiUrls.bindPhoneUrl, params, new Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                if (!success) {
                    callback.onResult(false, message);
                    return;
                }
                // The bind is done on the server, so success is reported whether or not the user
                // refresh works.
                new ReValidateController().reValidateUser(null, true, new ReValidateController.UserInfoCallback() {
                    @Override
                    public void onSuccess(User user) {
                        finish();
                    }

                    @Override
                    public void onFailure(int code, String message, String data) {
                        finish();
                    }

                    private void finish() {
                        String text = ResourceUtils.getString("m4399_ope_bind_phone_success");
                        callback.onResult(true, text);
                        // The page is told first, then the game, whose listener is then cleared.
                        notifyBindResult(BIND_SUCCESS, text);
                    }
                });
            }
        });
    }

    /**
     * Binds the real name and ID card number to the user; once bound, UserInfo's id state is set.
     */
    public void bindId(String realName, String idCard, final ResultCallback callback) {
        RequestParams params = newParams();
        params.put("realname", realName);
        params.put("idcard", idCard);
        post(ApiUrls.idBindUrl, params, new Answer() {
            @Override
            void onAnswer(boolean success, String message, JSONObject result) {
                if (success && result != null) {
                    UserInfo userInfo = SdkContext.getInstance().getUserInfo();
                    // Missing fields: id_checked defaults to true, and idcard_state keeps its
                    // current value.
                    userInfo.setIdChecked(result.optBoolean("id_checked", true));
                    userInfo.setIdcardState(result.optInt("idcard_state", userInfo.getIdcardState()));
                }
                callback.onResult(success, message);
            }
        });
    }

    // Every account call sends the login state and the device
    static RequestParams newParams() {
        // User info must be set in SdkContext; its state identifies the user to the server.
        RequestParams params = new RequestParams();
        params.put("state", SdkContext.getInstance().getUserInfo().getState());
        params.put("device", SdkContext.getInstance().getDeviceJson());
        return params;
    }

    static void post(final String url, RequestParams params, final Answer answer) {
        new HttpClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // onSuccess is HTTP success only; the body's code decides the answer.
                Logger.debug("Account request %s: %s", url, response);
                answer.onAnswer(response.optInt("code") == 200, response.optString("message"),
                        response.optJSONObject("result"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Transport failures drop the status and answer a generic message with a null
                // result.
                answer.onAnswer(false, ResourceUtils.getString("m4399_ope_error_known"), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                answer.onAnswer(false, ResourceUtils.getString("m4399_ope_error_known"), null);
            }
        });
    }

    // The answer {code, message, result} of one call, code 200 being success
    abstract static class Answer {
        /**
         * result may be null, on failure or when the answer has none.
         */
        abstract void onAnswer(boolean success, String message, JSONObject result);
    }

    public interface PicCodeCallback {
        void onResult(boolean success, Bitmap bitmap, String error);
    }

    public interface SmsCallback {
        void onResult(boolean success, String error);
    }

    public interface ResultCallback {
        void onResult(boolean isSuccess, String message);
    }
}
