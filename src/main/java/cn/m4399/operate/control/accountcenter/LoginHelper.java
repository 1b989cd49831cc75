package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.DialogGreeting;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the login result to the game and logs the user out.
 */
public class LoginHelper {
    // The listener of the login that runs now; it is told once.
    private static OperateCenter.OnLoginFinishedListener loginListener;

    static void setLoginListener(OperateCenter.OnLoginFinishedListener listener) {
        loginListener = listener;
    }

    /**
     * Delivers the login result (16 ok, 17 oauth2 failure, 18 cancelled ...). After a success the
     * account name is cached, the floating ball is created and the user is greeted.
     */
    public static void dispatchResult(boolean status, int resultCode, UserInfo userInfo, Activity activity) {
        Logger.info("Login finished: [%s, %d]", status, resultCode);
        if (status && userInfo != null) {
            // Logged in and cached before the listener runs, so the game sees isLogin() true in
            // its callback.
            AccountCenter.setLoggedIn(true);
            AccountStore.getInstance().addAccount(userInfo.getName());
            SdkContext.getInstance().getFloatingBall().create();
            // The greeting shows on the game's activity, the login page closes now
            Activity top = SdkContext.getInstance().getTopActivity();
            // With no top activity, greeting and pages are skipped; the result is still delivered.
            if (top != null) {
                new DialogGreeting(top).showMessage(userInfo.getHello());
                openAccountPages(top, userInfo);
            }
        }

        // Read and cleared before the call, so a login result reaches its listener at most once.
        OperateCenter.OnLoginFinishedListener listener = loginListener;
        loginListener = null;
        if (listener != null) {
            // A failure without user info hands over an empty User, never null.
            listener.onLoginFinished(status, resultCode, userInfo != null ? userInfo.toUserCopy() : new User());
        }
    }

    /**
     * The page a signed-in user must pass before the ball shows (AssistManager.isUserReady): the
     * ID bind (then the activation), the activation, or the VIP prompt; each creates the ball when
     * it closes.
     */
    private static void openAccountPages(Activity activity, UserInfo userInfo) {
        Intent intent = new Intent(activity, CommonActivity.class);
        // ID bind comes first; should_activate sends the ID page on to activation when still
        // needed. Only VIP state 2 gets the prompt.
        if (!userInfo.isIdChecked()) {
            intent.putExtra("fragment_type", FragmentFactory.TYPE_ID_BIND);
            intent.putExtra("is_ban_close", true);
            intent.putExtra("should_activate", !userInfo.isActivated());
        } else if (!userInfo.isActivated()) {
            intent.putExtra("fragment_type", FragmentFactory.TYPE_ACTIVATION);
            intent.putExtra("is_ban_close", true);
        } else if (userInfo.getVipState() == 2) {
            intent.putExtra("fragment_type", FragmentFactory.TYPE_VIP);
        } else {
            // No page is needed, so nothing opens.
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Logs the user out. The game hears onUserAccountLogout(isOn, code), isOn true when the logout
     * came from the user centre; code 200, or 10207 when no user was logged in. A logout that
     * starts a switch of account is not told: the login that follows answers.
     */
    public static void exit(boolean isOn, boolean switching) {
        // Read before clearLogin, which sets it false.
        boolean wasLogin = AccountCenter.isLogin();
        AccountCenter.clearLogin();

        OperateCenter.OnInitGloabListener listener = OperateCenter.getInstance().getOnInitGloabListener();
        if (!switching && listener != null) {
            // Example: logout with no one logged in gives 10207.
            listener.onUserAccountLogout(isOn, wasLogin ? 200 : 10207);
        }
    }

    /**
     * The JSON answer a page shows in its body, or null when the body holds none.
     */
    static JSONObject parseJsonBody(String bodyHtml) {
        if (bodyHtml == null) {
            return null;
        }
        // The page body may wrap the answer in tags and escape it.
        String text = Html.fromHtml(bodyHtml).toString();
        // From the first '{' to the last '}'. "ok {"code":200} end" yields {"code":200}.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        // Covers a missing '}' (-1) and a '}' before the first '{'.
        if (start < 0 || end < start) {
            return null;
        }
        try {
            return new JSONObject(text.substring(start, end + 1));
        } catch (JSONException e) {
            return null;
        }
    }
}
