package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.ui.fragment.PerfectInfoFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.fragment.WebFragmentCallback;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.PictureDialogs;
import cn.m4399.operate.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;
import cn.m4399.common.http.HttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码、投诉、答疑、绑定手机
 */
public class AccountCenterNavigator {
    private final String sdkScheme = "sdk://";
    private final String gameboxScheme = "gamebox://";
    private final String httpScheme = "http://";
    private final String httpsScheme = "https://";
    /**
     * activity is set by every constructor. fragmentActivity is null after the Activity
     * constructor. fragment holds the fragment this navigator was built from; the password and
     * bind flows null it once they report an outcome.
     */
    private Activity activity;
    private FragmentActivity fragmentActivity;
    private Fragment fragment;
    /**
     * Created lazily by showLoading and reused for every later request, so repeated loads never
     * stack dialogs.
     */
    private FtnnProgressDialog progressDialog = null;

    public AccountCenterNavigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * getActivity() is read here, once, so the fragment should already be attached; otherwise both
     * activity fields keep whatever it returned.
     */
    public AccountCenterNavigator(Fragment f) {
        this.fragmentActivity = f.getActivity();
        this.fragment = f;
        this.activity = f.getActivity();
    }

    public AccountCenterNavigator(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        this.activity = fragmentActivity;
    }

    /**
     * Replaces whatever sits in the container and records a back-stack entry named after the
     * fragment class, so popBackStack in closeCurrentPage returns to the previous screen.
     * commitAllowingStateLoss lets this run even after the activity saved its state, at the cost
     * of the transaction being lost if that state is restored.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager manager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(ResourceUtils.getId("framelayout"), fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the password page unless a CustomWebFragment is already running, in which case the
     * call does nothing. Outcomes come two ways: the "TimeoutCheck" JS handler (success or failure
     * closes the page and toasts the message), and a finished URL containing "result=success",
     * which closes the page and forces a logout dialog. backup is loaded only if the first URL
     * itself fails.
     */
    public void openChangePassword(String url, final String backup) {
        if (CustomWebFragment.isRunning()) {
            return;
        }

        final CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_change_pwd"));
        fragment.setUrl(url);
        fragment.setContainerId(ResourceUtils.getId("framelayout"));

        AccountJsHandler handler = new AccountJsHandler();

        handler.setListener(new AccountJsListener() {
            @Override
            public void onSuccess(String message) {
                closeCurrentPage();
                AccountCenterNavigator.this.fragment = null;
                Toast.makeText(fragmentActivity, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String message) {
                closeCurrentPage();
                AccountCenterNavigator.this.fragment = null;
                Toast.makeText(fragmentActivity, message, Toast.LENGTH_LONG).show();
            }
        });
        // The interface name must match window.TimeoutCheck in the script injected on every page
        // finish below; the script hands the page body HTML to checkResponse.
        fragment.addJavascriptInterface(handler, "TimeoutCheck");
        showFragment(fragment);
        final String old = url;

        fragment.setCustomWebClient(new WebFragmentCallback() {
            @Override
            public void onCloseWebView(CustomWebFragment from) {
                super.onCloseWebView(from);
                closeCurrentPage();
            }

            @Override
            public void onPageFinished(CustomWebFragment from, WebView view, final String url) {
                view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                super.onPageFinished(from, view, url);
                if (url.indexOf("result=success") > 0) {
                    closeCurrentPage();
                    AccountCenterNavigator.this.fragment = null;
                    final DialogCommon dialog = new DialogCommon(fragmentActivity);
                    DialogCommon.DialogConfig config = new DialogCommon.DialogConfig();
                    config.title = ResourceUtils.getString("m4399_ope_warnning");
                    config.message = ResourceUtils.getString("m4399_ope_usercenter_change_pwd_warnning_msg");
                    config.buttons = new String[]{ResourceUtils.getString("m4399_ope_confirm")};
                    dialog.setConfigWithListeners(config, new DialogCommon.RightClickListener() {
                        @Override
                        public void onRightClick() {
                            dialog.dismiss();
                            logout();
                        }
                    }, null);
                    // The dialog can't be dismissed by touch or back, so its single confirm
                    // button, which logs out, is the only way past it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            public void onReceivedError(CustomWebFragment from, WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(from, view, errorCode, description, failingUrl);
                if (failingUrl.equals(old) && !TextUtils.isEmpty(backup) && !backup.equals(old)) {
                    view.loadUrl(backup);
                }
            }
        });
    }

    /**
     * Shows a web page with a back button. The "CommitComplaintsSuccess" JS handler closes the
     * page once the page reports a committed complaint. Like the other web openers, it returns
     * silently while another CustomWebFragment is running.
     */
    public void openComplaints(String url, String title) {
        if (CustomWebFragment.isRunning()) {
            return;
        }

        final CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(title);
        fragment.setUrl(url);
        fragment.setContainerId(ResourceUtils.getId("framelayout"));
        fragment.enableBackButton();

        ComplaintsJSHandler handler = new ComplaintsJSHandler();
        fragment.addJavascriptInterface(handler, "CommitComplaintsSuccess");
        handler.setListener(new ComplaintsListener() {
            @Override
            public void onCommitSuccess() {
                closeCurrentPage();
            }
        });

        showFragment(fragment);

        fragment.setCustomWebClient(new WebFragmentCallback() {
            @Override
            public void onCloseWebView(CustomWebFragment from) {
                super.onCloseWebView(from);
                closeCurrentPage();
            }
        });
    }

    public void openQuestions(String url, String title) {
        url += "?tab=question";
        openComplaints(url, title);
    }

    /**
     * Same primary/backup fallback as openChangePassword, but the fragment is shown before its
     * handler and client are attached. On a "result=success" URL the user info is revalidated and
     * the phone item of the originating settings screen is refreshed.
     */
    public void openBindPhone(String url, final String backup) {
        if (CustomWebFragment.isRunning()) {
            return;
        }

        final CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone"));
        fragment.setUrl(url);
        fragment.setContainerId(ResourceUtils.getId("framelayout"));

        showFragment(fragment);
        final String old = url;
        AccountJsHandler handler = new AccountJsHandler();

        handler.setListener(new AccountJsListener() {
            @Override
            public void onSuccess(String message) {
                closeCurrentPage();
                AccountCenterNavigator.this.fragment = null;
                Toast.makeText(fragmentActivity, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String message) {
                closeCurrentPage();
                AccountCenterNavigator.this.fragment = null;
                Toast.makeText(fragmentActivity, message, Toast.LENGTH_LONG).show();
            }
        });
        fragment.addJavascriptInterface(handler, "TimeoutCheck");

        fragment.setCustomWebClient(new WebFragmentCallback() {
            @Override
            public void onCloseWebView(CustomWebFragment from) {
                super.onCloseWebView(from);
                closeCurrentPage();
            }

            @Override
            public void onPageFinished(CustomWebFragment from, WebView view, final String url) {
                view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                super.onPageFinished(from, view, url);
                if (url.indexOf("result=success") > 0) {
                    // 刷新用户信息
                    new ReValidateController().reValidateUser(fragmentActivity, true, new ReValidateController.UserInfoCallback() {
                        @Override
                        public void onSuccess(User user) {
                            // The cast just below needs this navigator to have been built from a
                            // PersonalSettingFragment, with the field still set; it is nulled only
                            // after the refresh.
                            Toast.makeText(fragmentActivity,
                                    ResourceUtils.getString("m4399_ope_usercenter_action_bind_phone_success"),
                                    Toast.LENGTH_LONG).show();
                            // 刷新手机绑定信息
                            ((PersonalSettingFragment) AccountCenterNavigator.this.fragment).refreshPhoneItem();
                            fragmentActivity.getSupportFragmentManager().getFragments();
                            AccountCenterNavigator.this.fragment = null;
                        }

                        @Override
                        public void onFailure(int code, String message, String data) {
                            Toast.makeText(fragmentActivity, ResourceUtils.getString("m4399_ope_error_unlogin"), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The page is closed right away, without waiting for revalidation; the
                    // callbacks above run later against fragmentActivity and the stored fragment.
                    closeCurrentPage();
                }
            }

            @Override
            public void onReceivedError(CustomWebFragment from, WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(from, view, errorCode, description, failingUrl);
                if (failingUrl.equals(old) && !TextUtils.isEmpty(backup) && !backup.equals(old)) {
                    view.loadUrl(backup);
                }
            }
        });
    }

    /**
     * Two-button warning: the left button (cancel) only dismisses, and the right button (confirm)
     * dismisses and then logs out.
     */
    public void showLogoutDialog() {
        final DialogCommon dialog = new DialogCommon(fragmentActivity);
        DialogCommon.DialogConfig config = new DialogCommon.DialogConfig();
        config.title = ResourceUtils.getString("m4399_ope_warnning");
        config.message = ResourceUtils.getString("m4399_ope_usercenter_logout_warnning_msg");
        config.buttons = new String[]{
                ResourceUtils.getString("m4399_ope_cancel"),
                ResourceUtils.getString("m4399_ope_confirm")};
        dialog.setConfigWithListeners(config, new DialogCommon.RightClickListener() {
            @Override
            public void onRightClick() {
                dialog.dismiss();
                logout();
            }
        }, new DialogCommon.LeftClickListener() {
            @Override
            public void onLeftClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the same back-enabled web page as openWebPage but doesn't show it. It returns null
     * while another CustomWebFragment runs, so callers must check, as openInformationCenter does.
     */
    public CustomWebFragment createWebFragment(String url, String title) {
        if (CustomWebFragment.isRunning()) {
            return null;
        }

        final CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(title);
        fragment.setUrl(url);
        fragment.setContainerId(ResourceUtils.getId("framelayout"));
        fragment.enableBackButton();

        fragment.setCustomWebClient(new WebFragmentCallback() {
            @Override
            public void onCloseWebView(CustomWebFragment from) {
                super.onCloseWebView(from);
                closeCurrentPage();
            }
        });

        return fragment;
    }

    public void openInformationCenter(String url) {
        CustomWebFragment fragment = createWebFragment(url, ResourceUtils.getString("m4399_ope_usercenter_information_center"));
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    /**
     * The host activity is finished first, and then LoginHelper.exit ends the session with the
     * flags given.
     */
    private void logout() {
        fragmentActivity.finish();
        LoginHelper.exit(true, false);
    }

    /**
     * One attached fragment means the page being closed is the only screen, so the whole activity
     * finishes. Example: the user center opened straight onto the password page gives size 1 and
     * finishes; opened from the settings list, it gives 2 and pops back to the list.
     */
    private void closeCurrentPage() {
        FragmentManager manager = fragmentActivity.getSupportFragmentManager();
        if (manager.getFragments().size() == 1) {
            fragmentActivity.finish();
        } else {
            manager.popBackStack();
        }
    }

    /**
     * Posts through requestWithParams and reads result.url and result.url_backup when code is 200.
     * With no backup, the callback gets (url, ""). Otherwise a HEAD probe decides: success passes
     * (url, backup), and failure passes (backup, backup), so the open methods see backup equal to
     * old and skip their own fallback. A non-200 code, a missing "result" object or an HTTP
     * failure shows a generic error toast instead.
     */
    public void requestLink(String url, String type, final LinkCallback callback) {
        requestWithParams(url, type, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.info("rquest link success: %s", response);
                // Closes the shared loading dialog from requestWithParams before any branch,
                // including the one that opens its own probe dialog.
                hideLoading();
                try {
                    if (response.optInt("code") == 200) {
                        final String url = response.getJSONObject("result").optString("url");
                        final String backup = response.getJSONObject("result").optString("url_backup");
                        if (TextUtils.isEmpty(backup)) {
                            callback.onLinkReady(url, "");
                        } else {
                            final FtnnProgressDialog dialog = FtnnProgressDialog.show(activity, ResourceUtils.getString("m4399_ope_loading_page"));
                            // In the loopj constructor, false leaves the no-HTTP-response
                            // workaround off, and 80 and 443 are the HTTP and HTTPS ports.
                            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                            client.head(url, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    callback.onLinkReady(url, backup);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    callback.onLinkReady(backup, backup);
                                }
                            });
                        }
                    } else {
                        ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_error_known"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_error_known"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject data) {
                hideLoading();
                ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_error_known"));
            }
        });
    }

    /**
     * Shows the shared loading dialog before posting, so the handler must call hideLoading on
     * every outcome; requestLink does this in both onSuccess and onFailure. Each request sends
     * type, device JSON, the user's state and a fixed top_bar of 1.
     */
    private void requestWithParams(String url, String type, final JsonHttpResponseHandler handler) {
        showLoading();
        HttpClient client = new HttpClient();

        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("device", SdkContext.getInstance().getDeviceJson());
        params.put("state", SdkContext.getInstance().getUserInfo().getState());
        params.put("top_bar", 1);

        client.post(url, params, handler);
    }

    /**
     * The dialog is bound to activity on first use, and the isShowing check keeps a second call
     * from showing it twice.
     */
    private void showLoading() {
        if (progressDialog == null) {
            progressDialog = new FtnnProgressDialog(activity, ResourceUtils.getString("m4399_ope_loading_page"));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void openPerfectInfo() {
        showFragment(new PerfectInfoFragment());
    }

    public void openCouponList() {
        showFragment(new CouponListFragment());
    }

    /**
     * Shows a back-enabled web page titled and pointed at url; closing it goes through
     * closeCurrentPage. Nothing happens while another CustomWebFragment is running.
     */
    public void openWebPage(String title, String url) {
        if (CustomWebFragment.isRunning()) {
            return;
        }

        final CustomWebFragment fragment = new CustomWebFragment();

        fragment.setTitle(title);
        fragment.setUrl(url);
        fragment.setContainerId(ResourceUtils.getId("framelayout"));
        fragment.enableBackButton();
        showFragment(fragment);

        fragment.setCustomWebClient(new WebFragmentCallback() {
            @Override
            public void onCloseWebView(CustomWebFragment from) {
                super.onCloseWebView(from);
                closeCurrentPage();
            }
        });
    }

    public void handleUrl(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show(fragmentActivity, "no url");
        } else {
            if (url.startsWith(httpScheme) || url.startsWith(httpsScheme)) {
                SdkContext context = SdkContext.getInstance();
                Uri.Builder builder = Uri.parse(url).buildUpon();
                builder.appendQueryParameter("deviceid", context.getDeviceInfo().getId());
                builder.appendQueryParameter("gamekey", context.getGameInfo().getGameKey());
                builder.appendQueryParameter("uid", context.getUserInfo().getUid());
                builder.appendQueryParameter("state", context.getUserInfo().getState());
                builder.appendQueryParameter("orientation", String.valueOf(OperateCenter.getInstance().getConfig().getOrientation()));

                openWebPage(title, builder.build().toString());
            } else if (url.startsWith(gameboxScheme) && canOpenGamebox(url)) {
                Intent intent = createIntent(url);
                fragmentActivity.startActivity(intent);
            } else if (url.startsWith(gameboxScheme)) {
                // The action is "" when the link has no action parameter, and showActionPopup then
                // uses its default picture and message.
                showActionPopup(getActionParam(url));
            }
        }
    }

    /**
     * Starts the zone-topic screen with the game and session extras when some activity handles the
     * action; otherwise shows the popup variant for ZONE_TOPIC.
     */
    public void openZoneTopic() {
        String action = "com.m4399.gamecenter.action.ZONE_TOPIC";
        if (canResolveAction(action)) {
            Intent intent = new Intent(action);
            SdkContext context = SdkContext.getInstance();
            intent.putExtra("uid", SdkContext.getInstance().getUserInfo().getUid());
            intent.putExtra("game_id", Convert.toInt(context.getGameInfo().getGameBoxId(), 0));
            intent.putExtra("client_id", context.getGameInfo().getClientId());
            intent.putExtra("uid", context.getUserInfo().getUid());
            intent.putExtra("access_token", context.getUserInfo().getAccessToken());
            intent.putExtra("device_id", SdkContext.getInstance().getDeviceInfo().getId());
            fragmentActivity.startActivity(intent);
        } else {
            showActionPopup(action);
        }
    }

    /**
     * On confirm, pushes the store page with a back-stack name taken from the current time, so
     * each push gets its own entry. Putting addToBackStack before replace is fine because nothing
     * applies until the commit. Closing this page only pops the back stack, so it never finishes
     * the activity the way closeCurrentPage can.
     */
    private void showGameStorePopup() {
        PictureDialogs.showDownloadDialog(fragmentActivity,
                ResourceUtils.getDrawableId("m4399_ope_dialog_img_user_account"),
                ResourceUtils.getString("m4399_ope_pop_user_center_msg"),
                new PictureDialogs.ConfirmListener() {
                    @Override
                    public void onChoice(boolean confirmed) {
                        if (confirmed) {
                            CustomWebFragment storeFragment = new CustomWebFragment();
                            storeFragment.setTitle(ResourceUtils.getString("m4399_ope_game_store"));
                            storeFragment.setUrl(SdkContext.getInstance().getStoreUrl());
                            storeFragment.setContainerId(ResourceUtils.getId("framelayout"));
                            FragmentManager manager = fragmentActivity.getSupportFragmentManager();
                            FragmentTransaction transaction = manager.beginTransaction();
                            transaction.addToBackStack(String.valueOf(System.currentTimeMillis()));
                            transaction.replace(ResourceUtils.getId("framelayout"), storeFragment).commitAllowingStateLoss();
                            storeFragment.setCustomWebClient(new WebFragmentCallback() {
                                @Override
                                public void onCloseWebView(CustomWebFragment from) {
                                    super.onCloseWebView(from);
                                    FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                                    fm.popBackStack();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * No activity handling SWITCH_USER leads to the store popup. Otherwise the game and user ids
     * go into the intent, and it starts for a result with request code 0, which the host
     * activity's onActivityResult receives. The game id is converted with 0 passed as the
     * fallback.
     */
    public void switchAccount() {
        String action = "com.m4399.gamecenter.action.SWITCH_USER";
        Intent intent = new Intent(action);
        PackageManager pm = fragmentActivity.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        if (infoList.size() == 0) {
            // 没有安装游戏盒
            showGameStorePopup();
        } else {
            String clientId = SdkContext.getInstance().getGameInfo().getClientId();
            String gameKey = OperateCenter.getInstance().getConfig().getGameKey();
            String channel = SdkContext.getInstance().getGameInfo().getChannel();
            intent.putExtra("client_id", clientId);
            String gameId = SdkContext.getInstance().getGameInfo().getGameBoxId();
            intent.putExtra("game_id", Convert.toInt(gameId, 0));
            String uid = SdkContext.getInstance().getUserInfo().getUid();
            intent.putExtra("uid", uid);
            intent.putExtra("game_key", gameKey);
            intent.putExtra("channel", channel);
            Logger.info("Will change account, [" + clientId + ", " + gameId + ", " + uid + "]");
            fragmentActivity.startActivityForResult(intent, 0);
        }
    }

    private void showActionPopup(String action) {
        // A link with an unknown action offers the game box like a game's detail link
        int image = ResourceUtils.getDrawableId("m4399_ope_dialog_img_website");
        String message = ResourceUtils.getString("m4399_ope_pop_website_msg");

        // Each known action picks its own picture and message; an empty or unknown action keeps
        // the defaults set above. GAME_DETAILS repeats those defaults, and ZONE_TOPIC shares the
        // game-circle pair with FORUMS_DETAILS.
        if (action.equals("com.m4399.gamecenter.action.GAME_STRATEGY")) {
            image = ResourceUtils.getDrawableId("m4399_ope_dialog_raiders");
            message = ResourceUtils.getString("m4399_ope_pop_user_raiders_msg");
        } else if (action.equals("com.m4399.gamecenter.action.GAME_GIFT")) {
            image = ResourceUtils.getDrawableId("m4399_ope_dialog_img_gift_bag");
            message = ResourceUtils.getString("m4399_ope_pop_gift_bag_msg");
        } else if (action.equals("com.m4399.gamecenter.action.FORUMS_DETAILS")) {
            image = ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle");
            message = ResourceUtils.getString("m4399_ope_pop_game_circle_msg");
        } else if (action.equals("com.m4399.gamecenter.action.GAME_DETAILS")) {
            image = ResourceUtils.getDrawableId("m4399_ope_dialog_img_website");
            message = ResourceUtils.getString("m4399_ope_pop_website_msg");
        } else if (action.equals("com.m4399.gamecenter.action.ZONE_TOPIC")) {
            image = ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle");
            message = ResourceUtils.getString("m4399_ope_pop_game_circle_msg");
        }

        PictureDialogs.showDownloadDialog(activity, image, message, new PictureDialogs.ConfirmListener() {
            @Override
            public void onChoice(boolean confirmed) {
                if (confirmed) {
                    // Confirming shows the store URL through openWebPage, so it is skipped while
                    // another CustomWebFragment runs.
                    openWebPage("游戏盒", SdkContext.getInstance().getStoreUrl());
                }
            }
        });
    }

    public Intent createIntent(String url) {
        Intent intent = null;
        if (isActionUrl(url)) {
            if (url.startsWith(sdkScheme)) {
                intent = buildUserCenterIntent(url);
            } else if (url.startsWith(gameboxScheme)) {
                intent = buildGameboxIntent(url);
            }
        }

        return intent;
    }

    /**
     * The intent action is the URL's action parameter; if the parameter is absent it is "".
     * Numeric ids go through Convert.toInt with 0 as the fallback, and CLEAR_TOP reuses an
     * existing instance of the target screen.
     */
    private Intent buildGameboxIntent(String url) {
        String action = getActionParam(url);
        Intent intent = new Intent(action);
        SdkContext context = SdkContext.getInstance();

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("forums_id", Convert.toInt(context.getGameInfo().getForumsId(), 0));
        intent.putExtra("game_id", Convert.toInt(context.getGameInfo().getGameBoxId(), 0));
        intent.putExtra("client_id", context.getGameInfo().getClientId());
        intent.putExtra("uid", context.getUserInfo().getUid());
        intent.putExtra("access_token", context.getUserInfo().getAccessToken());
        intent.putExtra("device_id", SdkContext.getInstance().getDeviceInfo().getId());

        Logger.info(intent.toString());
        return intent;
    }

    /**
     * Only the scheme matters; the rest of the URL is ignored, and the intent always targets
     * UserCenterActivity through the app context.
     */
    private Intent buildUserCenterIntent(String url) {
        Intent intent = new Intent();
        intent.setClass(OperateCenter.getInstance().getConfig().getAppContext(), UserCenterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Logger.info(intent.toString());
        return intent;
    }

    private boolean isActionUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(httpScheme)) {
                return true;
            } else if (url.startsWith(gameboxScheme) || url.startsWith(sdkScheme)) {
                return url.contains("action");
            }
        }
        return false;
    }

    /**
     * Looks up activities for the URL's action through the app context's PackageManager and
     * reports whether at least one matched. URLs that fail isActionUrl return false without a
     * lookup.
     */
    public boolean canOpenGamebox(String url) {
        boolean can = false;
        if (isActionUrl(url)) {
            Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
            String action = getActionParam(url);
            Intent intent = new Intent(action);
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            can = infoList.size() > 0;
        }
        return can;
    }

    /**
     * Same lookup as canOpenGamebox for a bare action string, with no URL parsing.
     */
    public boolean canResolveAction(String action) {
        Context ctx = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(action);
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        return infoList.size() > 0;
    }

    /**
     * Returns the decoded "action" query value, or "" when url is empty or has no such parameter,
     * so callers never receive null.
     */
    public String getActionParam(String url) {
        String action = "";

        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getQueryParameter("action") != null) {
                action = uri.getQueryParameter("action");
            }
        }
        return action;
    }

    /**
     * Swaps the container's content for a NetworkFragment that keeps fragment as its fallback and
     * receives the error type, title and container id as arguments. No back-stack entry is added,
     * so Back doesn't return to the replaced screen through this transaction.
     */
    public void showNetworkError(Fragment fragment, int errorType) {
        FragmentManager manager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setFallbackFragment(fragment);

        Bundle bundle = new Bundle();
        bundle.putInt("error_type", errorType);
        bundle.putString("nav_title", ResourceUtils.getString("m4399_ope_index_title"));
        bundle.putInt("container_id", ResourceUtils.getId("framelayout"));

        networkFragment.setArguments(bundle);

        transaction.replace(ResourceUtils.getId("framelayout"), networkFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * url is the page to load first. backup is "" when the server gave none, and equals url when
     * the primary failed its probe, which turns off the open methods' fallback.
     */
    public interface LinkCallback {
        void onLinkReady(String url, String backup);
    }
}
