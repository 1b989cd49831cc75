package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.widget.PictureDialogs;
import cn.m4399.operate.user.GameInfo;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The account module: login, logout, quit, cached accounts and phone binding.
 */
public class AccountCenter {
    /**
     * Scheme link opened in the game box; canOpenGamebox decides whether it can be handled.
     */
    private static final String FORUM_URL = "gamebox://?action=com.m4399.gamecenter.action.FORUMS_DETAILS";

    // A user is signed in: restored at init, set by a login, cleared by a logout
    private static boolean loggedIn = false;

    /**
     * The account store needs the context before the cached-account calls below are used.
     */
    public AccountCenter(Context context) {
        AccountStore.getInstance().init(context);
    }

    /**
     * @param isInited true when init finished with the user of an earlier run signed in
     */
    public static void notifyInitState(boolean isInited) {
        Logger.info("Account center, init state: %s", isInited);
        loggedIn = isInited;
    }

    /**
     * Set true by LoginHelper once a login succeeds.
     */
    static void setLoggedIn(boolean isLogin) {
        loggedIn = isLogin;
    }

    public static boolean isLogin() {
        return loggedIn;
    }

    /**
     * A kept session is answered at once with 20; otherwise the login page links are fetched and
     * LoginActivity is opened.
     */
    public void login(final Context context, OperateCenter.OnLoginFinishedListener l) {
        // The listener is answered synchronously: no request is made and the pending login
        // listener is left untouched.
        if (isLogin()) {
            l.onLoginFinished(true, 20, getCurrentAccount());
            return;
        }
        // Stored before the request so every failure path below, through dispatchResult, reaches
        // it.
        LoginHelper.setLoginListener(l);

        final FtnnProgressDialog dialog = FtnnProgressDialog.show(context,
                ResourceUtils.getString("m4399_ope_fetching_login_url"));
        RequestParams params = new RequestParams();
        params.put("type", ApiUrls.loginAction);
        params.put("device", SdkContext.getInstance().getDeviceJson());
        new HttpClient().post(ApiUrls.oauthGetUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismiss(dialog);
                JSONObject result = response.optJSONObject("result");
                // Anything but code 200 with a result object counts as an oauth2 failure, 17.
                if (response.optInt("code") == 200 && result != null) {
                    String url = result.optString("url");
                    String backup = result.optString("url_backup");
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("login_url", url);
                    // An empty backup falls back to the main URL, so LoginActivity always gets two
                    // URLs.
                    intent.putExtra("backup_url", TextUtils.isEmpty(backup) ? url : backup);
                    context.startActivity(intent);
                } else {
                    // With no user, the listener is handed an empty User rather than null.
                    LoginHelper.dispatchResult(false, 17, null, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                dismiss(dialog);
                LoginHelper.dispatchResult(false, 17, null, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                dismiss(dialog);
                LoginHelper.dispatchResult(false, 17, null, null);
            }
        });
    }

    /**
     * Skips dialogs already closed, so every answer path can call it.
     */
    private static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * @param switching true when the account is switched, false for a plain logout
     */
    public void logoutAccount(boolean switching) {
        Logger.info("Logout, switching: %s", switching);
        // isOn is false: this logout comes from the game, not the user centre.
        LoginHelper.exit(false, switching);
    }

    /**
     * Expects SdkContext to hold user info and a floating ball; neither is checked for null.
     */
    static void clearLogin() {
        loggedIn = false;
        SdkContext.getInstance().getUserInfo().clearUser();
        SdkContext.getInstance().getFloatingBall().hide();
    }

    public void setServer(String server) {
        SdkContext.getInstance().getUserInfo().setServer(server);
    }

    /**
     * The quit window: quit the game, or go to the game circle and stay.
     */
    public void checkQuitGame(final Context context, final OperateCenter.OnQuitGameListener l) {
        final Dialog dialog = new Dialog(context, ResourceUtils.getStyleId("m4399DialogStyle"));
        dialog.setContentView(ResourceUtils.getLayoutId("m4399_ope_dialog_quit_window"));
        // Each button dismisses first and then tells the listener. dismiss() does not fire the
        // cancel listener, so the game hears once.
        dialog.findViewById(ResourceUtils.getId("btn_dialog_quit_game")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                l.onQuitGame(true);
            }
        });
        dialog.findViewById(ResourceUtils.getId("btn_dialog_go_gamecircle")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The context must be an Activity here, or the cast throws ClassCastException.
                showGameForum((Activity) context);
                l.onQuitGame(false);
            }
        });
        // Back or an outside touch counts as staying in the game.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                l.onQuitGame(false);
            }
        });
        dialog.show();
    }

    public User getCurrentAccount() {
        return SdkContext.getInstance().getUserInfo().toUserCopy();
    }

    public boolean removeCacheAccount(String name) {
        return AccountStore.getInstance().removeAccount(name);
    }

    public String[] getCacheAccounts() {
        return AccountStore.getInstance().getAccounts();
    }

    /**
     * Opens the game's forum in the game box; without the game box, offers its download page.
     */
    public void showGameForum(final Activity activity) {
        GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
        // Game info must be set; without a forum id only a toast shows.
        if (!gameInfo.hasForumsId()) {
            ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"));
            return;
        }

        AccountCenterNavigator navigator = new AccountCenterNavigator(activity);
        if (navigator.canOpenGamebox(FORUM_URL)) {
            activity.startActivity(navigator.createIntent(FORUM_URL));
        } else {
            PictureDialogs.showDownloadDialog(activity,
                    ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"),
                    ResourceUtils.getString("m4399_ope_pop_game_circle_msg"),
                    new PictureDialogs.ConfirmListener() {
                        @Override
                        public void onChoice(boolean confirm) {
                            if (confirm) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(SdkContext.getInstance().getStoreUrl())));
                            }
                        }
                    });
        }
    }

    /**
     * Opens the phone bind page; the result comes back through AccountCenterRequest.
     */
    public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener l) {
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        // A bound phone answers BIND_EXIST at once; the page is not opened and the listener is not
        // kept.
        if (!TextUtils.isEmpty(userInfo.getBindedPhone())) {
            l.onPhoneBindResult(AccountCenterRequest.BIND_EXIST,
                    ResourceUtils.getString("m4399_ope_bind_phone_has_bound"));
            return;
        }
        // Replaces any earlier listener. AccountCenterRequest tells it once, when the bind
        // succeeds or is cancelled.
        AccountCenterRequest.setBindListener(l);

        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra("fragment_type", FragmentFactory.TYPE_PHONE_BIND);
        intent.putExtra("is_ban_close", true);
        context.startActivity(intent);
    }

    /**
     * Answers with the phone state of the user: the code is UserInfo's phone_bound (-1 when the
     * server has not set it), the message tells whether a phone is bound.
     */
    public void checkBindPhoneState(OperateCenter.OnCheckPhoneBindStateListener l) {
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        int state = userInfo.getPhoneBound();
        boolean bound = !TextUtils.isEmpty(userInfo.getBindedPhone());
        String name;
        // A negative state means the server has not set it. Example: -1 with a bound phone gives
        // "no_set_bind".
        if (state < 0) {
            name = bound ? "m4399_ope_bind_phone_state_no_set_bind" : "m4399_ope_bind_phone_state_no_set_unbind";
        } else {
            name = bound ? "m4399_ope_bind_phone_state_set_bound" : "m4399_ope_bind_phone_state_set_unbind";
        }
        l.onCheckPhoneBindState(state, ResourceUtils.getString(name));
    }
}
