package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.m4399.common.ApiCallback;
import cn.m4399.common.ApiResult;
import cn.m4399.common.http.HttpClient;
import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.CouponHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

/**
 * Hosts one user-center page, picked by the "FRG_TYPE" intent extra. It also handles the results
 * of activities started for a result, including switching to another account.
 */
public class UserCenterActivity extends FragmentActivity {

    private int fragmentType = 0;
    private AccountCenterNavigator accountCenter;
    private Fragment currentFragment;
    // 标记是否需要在销毁时发起截图请求。
    public static boolean screenshotRequested = false;
    private String messageUrl;

    private CouponHelper switchUserTask;

    /**
     * The default callback does nothing, so a 1001 result that arrives before setResultCallback is
     * called is consumed silently.
     */
    private ResultCallback resultCallback = new ResultCallback() {

        @Override
        public void onResult() {

        }

    };

    /**
     * Replaces the handler run when request code 1001 returns. Passing null makes that result
     * throw.
     */
    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs only when ActivityGuard does not report the page as expired. Otherwise no
        // fragment is added and no layout is set.
        if (!ActivityGuard.checkPageExpired(this)) {
            setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
            // A missing extra yields 0, which selects IndexFragment.
            fragmentType = getIntent().getIntExtra("FRG_TYPE", 0);
            accountCenter = new AccountCenterNavigator(this);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            currentFragment = createFragment();
            // With no page to show (see createFragment) the activity closes.
            if (currentFragment == null) {
                finish();
                return;
            }
            // commitAllowingStateLoss lets the transaction go through even after state was saved,
            // but it may then be lost when the activity is restored.
            ft.replace(ResourceUtils.getId("framelayout"), currentFragment)
              .commitAllowingStateLoss();

            setContentView(ResourceUtils.getLayout("m4399_ope_activity_usercenter"));
        }
    }

    /**
     * Maps fragmentType to a page: 0 and any unknown value give IndexFragment, 1 the coupon list,
     * 2 the message web page, 3 the how-to-get-coupon web page. Type 2 without a "MSG_URL" extra
     * returns null.
     */
    private Fragment createFragment() {
        Fragment fragment;

        switch (fragmentType) {
        case 0:
        default:
            // Default IndexFragment
            fragment = new IndexFragment();
            break;
        case 1:
            // Coupon List Fragment
            fragment = new CouponListFragment();
            break;
        case 2:
            // Message webview fragment
            messageUrl = getIntent().getStringExtra("MSG_URL");
            if (messageUrl == null) {
                fragment = null;
            } else {
                fragment = accountCenter.createWebFragment(messageUrl,
                        ResourceUtils.getString("m4399_ope_usercenter_information_center"));
            }
            break;
        case 3:
            // How-to-get coupon web page.
            fragment = accountCenter.createWebFragment(AccountManager.getInstance()
                            .getCouponStore().getCouponUrl(),
                    ResourceUtils.getString("m4399_ope_coupon_how_to_get"));
            break;
        }

        return fragment;
    }

    /**
     * Request codes are checked before result codes. 8888 with data loads the picked image into
     * the share dialog. 1001 runs the callback whatever the resultCode is. Any other request is
     * judged by resultCode: 0 is Activity.RESULT_CANCELED and -1 is Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 8888 result with null data falls through to the resultCode checks.
        if (requestCode == 8888
                && data != null) {
            Uri uri = data.getData();
            ShareDialog.instance.loadImage(uri);
        } else if (requestCode == 1001) {
            resultCallback.onResult();
        } else if (resultCode == 0) {
            onResultCancelled();
        }
        else if (resultCode == -1) {
            if (data != null) {
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                // Stays empty when the result carries no "uid" extra.
                String uid = "";
                if (data.hasExtra("uid")) {
                    // The uid extra may be a String or a long.
                    try {
                        uid = (String) data.getExtras().get("uid");
                    } catch (Exception e) {
                        uid = String.valueOf(data.getLongExtra("uid", 0));
                    }
                }
                Logger.log("After account changed: [" + accountType + ", "
                        + uid + "]");
                // Switch to the returned account.
                switchAccount(refreshToken, uid, accountType);
            } else {
                onResultCancelled();
            }
        } else {
            onResultCancelled();
        }
    }

    /**
     * Trades the refresh token for a session of the returned account and drives the loading bar of
     * the index page. The cast needs currentFragment to be an IndexFragment, which holds for
     * fragmentType 0 or an unknown type.
     */
    private void switchAccount(final String refreshToken, final String uid,
                               final String accountType) {
        final IndexFragment indexFragment = (IndexFragment) currentFragment;

        // Using the refresh token to request a new token.
        HttpClient httpClient = new HttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        // The device description is built with the new account's uid.
        params.add("device", SdkContext.getInstance().getDeviceJsonWithUid(uid));
        // suid is sent only when the game enables it, and it is read from the user info held
        // before the switch.
        if(SdkContext.getInstance().getGameInfo().hasGuangzhouClient()){
            params.put("suid", SdkContext.getInstance().getUserInfo().getEffectiveSuid());
        }
        httpClient.post(ApiUrls.oauthRefreshUrl,
                        params,
                        new JsonHttpResponseHandler() {

                            // Moves the bar a random fraction of the remaining gap. For example,
                            // at 40 with a random 0.5 it becomes 40 + 0.5 * 60 = 70. It is always
                            // set to 100 at the end.
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers,
                                                  JSONObject response) {
                                // Increase the progress to end.
                                indexFragment.setLoadingProgress((int) (indexFragment.getLoadingProgress() + Math.random()
                                                                                                                 * (100 - indexFragment.getLoadingProgress())));
                                Logger.log("onSuccess: [ statusCode=" + statusCode
                                        + ", response=" + response + "]");

                                // Success is judged by the body's "code" being 200, not by the
                                // HTTP status. optInt gives 0 when the field is missing.
                                if (response.optInt("code") == 200) {
                                    UserInfo userInfo = SdkContext.getInstance()
                                                                  .getUserInfo();
                                    if(response.optJSONObject("result") != null){
                                        // For a different uid, the floating ball is reset and
                                        // rebound before the user info is overwritten, and then
                                        // coupons are fetched for the new user. For the same uid,
                                        // only the fields are refreshed.
                                        if(!uid.equals(userInfo.getUid())){
                                            SdkContext.getInstance().getFloatingBall().resetState();
                                            SdkContext.getInstance().getFloatingBall().bindUid(uid);
                                            userInfo.updateFromJsonFor(response.optJSONObject("result"),
                                                    accountType);
                                            switchUserTask = new CouponHelper();
                                            switchUserTask.queryDelayCoupon(new ApiCallback() {

                                                @Override
                                                public void onResult(ApiResult result) {
                                                    if (result.isSuccess()
                                                            && switchUserTask.getDelayCoupon() != null) {
                                                        int remainingNum = SdkContext
                                                                .getInstance()
                                                                .getFloatingBall()
                                                                .getCountRecord()
                                                                .readInt(switchUserTask.getDelayCoupon()
                                                                                  .getSerial());
                                                        // A count of -1 or below means there is no local
                                                        // count for that serial, so the server's remaining
                                                        // seconds are used instead, as the ball does.
                                                        if (remainingNum <= -1) {
                                                            remainingNum = switchUserTask.getDelayCoupon()
                                                                                         .getRemainSeconds();
                                                        }
                                                        // The badge is cleared first and shown again only
                                                        // for a positive count, so a count of 0 leaves it
                                                        // hidden.
                                                        SdkContext
                                                                .getInstance()
                                                                .getFloatingBall()
                                                                .stopCountdown();
                                                        if (remainingNum > 0) {
                                                            SdkContext
                                                                    .getInstance()
                                                                    .getFloatingBall()
                                                                    .startCountdown(remainingNum);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            userInfo.updateFromJsonFor(response.optJSONObject("result"),
                                                    accountType);
                                        }
                                    }
                                    // With a global listener, the host is told and the page is
                                    // refreshed in place. Without one, the app's launch activity
                                    // is started with CLEAR_TOP.
                                    OperateCenter.OnInitGloabListener onInitGloabListener = OperateCenter.getInstance()
                                                                                          .getOnInitGloabListener();
                                    if (onInitGloabListener != null) {
                                        onInitGloabListener.onSwitchUserAccountFinished(true,
                                                userInfo.toUserCopy());
                                        ((IndexFragment) currentFragment).refreshUserInfo();
                                    }
                                    else {
                                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                } else {
                                    String message = response.optString("message");
                                    // Falls back to a generic failure text when the server sends
                                    // no message.
                                    if (Convert.isEmpty(message)) {
                                        Toast.makeText(UserCenterActivity.this,
                                                ResourceUtils.getString("m4399_ope_switch_user_failed_error_known"),
                                                Toast.LENGTH_SHORT)
                                             .show();
                                    } else {
                                        Toast.makeText(UserCenterActivity.this,
                                                message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                indexFragment.setLoadingProgress(100);
                            }

                            /**
                             * 刷新 token 失败。
                             */
                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers,
                                                  String errorResponse,
                                                  Throwable e) {
                                Logger.log("onFailure: [ statusCode=" + statusCode
                                        + ", errorResponse=" + errorResponse
                                        + "]");
                                Toast.makeText(UserCenterActivity.this,
                                               ResourceUtils.getString("m4399_ope_switch_user_failed_error_known"),
                                               Toast.LENGTH_SHORT)
                                     .show();
                                indexFragment.setLoadingProgress(100);
                            }

                            @Override
                            public void onStart() {
                                // Starts the bar at a random value from 0 to 99.
                                indexFragment.setLoadingProgress((int) (100 * Math.random()));
                                super.onStart();
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                            }

                        });
    }

    /**
     * Cancelled or unmatched results change nothing.
     */
    private void onResultCancelled() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press notifies the floating ball while an IndexFragment is visible. The event
        // still goes to super, so back handling works as usual.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (int i = 0; i < fragments.size(); i++) {
            Fragment fRet = fragments.get(i);
            // 判断 fragment 的存在性。
            if(fRet instanceof IndexFragment && fRet.isVisible()){
                SdkContext.getInstance().getFloatingBall().refreshAfterLogin();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Type 2 is the message center page.
        if (fragmentType == 2) {
            SdkContext.getInstance().getFloatingBall().refreshCustomPopup();
        }

        // The flag is static and shared by all instances. The screenshot request goes to
        // AuthActivity once this page closes, and clearing the flag makes it run only once.
        if (screenshotRequested) {
            Intent intent = new Intent(this, AuthActivity.class);
            intent.putExtra("screenshot_request", true);
            startActivity(intent);

            screenshotRequested = false;
        }

        super.onDestroy();
    }

    /**
     * 请求码 1001 返回时的回调。
     */
    public interface ResultCallback {

        void onResult();

    }

}
