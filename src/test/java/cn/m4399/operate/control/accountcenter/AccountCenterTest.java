package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.LoginHandlers;
import standin.ServerStandIn;
import standin.UserCenterHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, switch, logout, quit and the account state, each from OperateCenter as a game calls it.
 * The login page is played as its WebView would: the form is fetched from the stand-in and posted
 * with a name, and the callback page's body goes to the LoginNativeInterface bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest {
    /**
     * This is the intent action the game box's login activity is registered for.
     */
    private static final String BOX_ACTION = "com.m4399.gamecenter.action.OAUTH";

    private ServerStandIn server;
    private FragmentActivity game;
    /**
     * All tests share this instance, and each one runs init again.
     */
    private final OperateCenter center = OperateCenter.getInstance();
    /**
     * Login answers are kept as "isOk code name".
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Logouts are kept as "isOn code".
     */
    private final List<String> logouts = new ArrayList<>();
    private LoginActivity page;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void init() throws Exception {
        game = TestSdk.initSdk(new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isOK, User user) {
            }

            @Override
            public void onUserAccountLogout(boolean isOn, int code) {
                logouts.add(isOn + " " + code);
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isOk, User current) {
            }
        });
    }

    private final OperateCenter.OnLoginFinishedListener listener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean isOk, int resultCode, User user) {
            // This calls getName on every answer, so failure answers must carry a non-null user.
            // Their names are empty, as in "false 17 ".
            answers.add(isOk + " " + resultCode + " " + user.getName());
        }
    };

    private void awaitAnswers(final int count) throws Exception {
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is at least, not equal, so a late extra answer cannot stall the wait.
                return answers.size() >= count;
            }
        });
    }

    /** Starts a login and opens the page the SDK starts. */
    private void openLoginPage() throws Exception {
        center.login(game, listener);
        page = TestSdk.openLoginPage(game);
    }

    private void login(String name) throws Exception {
        // Counting from before lets each login wait for exactly one new answer.
        int before = answers.size();
        openLoginPage();
        TestSdk.signIn(page, name);
        awaitAnswers(before + 1);
    }

    @Test
    public void loginThroughWebPage() throws Exception {
        init();
        login("player1");

        assertEquals("[true 16 player1]", answers.toString());
        WebView web = (WebView) page.findViewById(ResourceUtils.getViewId("webview_browser"));
        // Once the callback page has finished, the page runs the bridge's script through loadUrl.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("LoginNativeInterface.parseLoginResponse(document.body.innerHTML);"));
        assertTrue(page.isFinishing());
        // After login the floating ball is attached to the game's activity.
        assertSame(game, SdkContext.getInstance().getFloatingBall().getActivity());
        // The session state maps back to the signed-in name on the server.
        assertEquals("player1", server.login.nameOfState(center.getCurrentAccount().getState()));
    }

    @Test
    public void loginPageFailures() throws Exception {
        init();
        // An unknown name: the server's notice closes the page and shows as a toast
        login("nobody");
        assertTrue(page.isFinishing());
        assertEquals("用户名不存在", ShadowToast.getTextOfLatestToast());
        // An empty name, and a closed page
        login("");
        openLoginPage();
        // The close button answers 18, apart from the 17 of a failed sign-in.
        page.findViewById(ResourceUtils.getId("nav_right_btn")).performClick();
        awaitAnswers(3);
        // The login link cannot be fetched
        server.override(LoginHandlers.LINK, ServerStandIn.answer(500, "busy"));
        center.login(game, listener);
        awaitAnswers(4);

        assertEquals("[false 17 , false 17 , false 18 , false 17 ]", answers.toString());
        assertFalse(center.isLogin());
    }

    @Test
    public void loginPageTimeoutShowsNetworkErrorThenRetries() throws Exception {
        init();
        openLoginPage();
        WebView web = (WebView) page.findViewById(ResourceUtils.getViewId("webview_browser"));
        // The page starts and never finishes. Fifteen seconds of looper time trips the load
        // timeout.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getIntent().getStringExtra("login_url"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        int frame = ResourceUtils.getViewId("framelayout");
        assertTrue(page.getSupportFragmentManager().findFragmentById(frame) instanceof NetworkFragment);
        assertEquals("服务器开小差了，请稍后再试",
                ((TextView) page.findViewById(ResourceUtils.getId("check_network_info"))).getText().toString());
        // The retry button swaps the error view back to the web page.
        page.findViewById(ResourceUtils.getId("webview_network_error")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getSupportFragmentManager().findFragmentById(frame) instanceof CustomWebFragment);
    }

    @Test
    public void loginThroughGameBox() throws Exception {
        ComponentName box = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.OauthActivity");
        IntentFilter filter = new IntentFilter(BOX_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A registered game box activity for the action makes login go through the box, not the
        // web form.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(box);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(box, filter);
        init();

        List<String> types = new ArrayList<>();
        // The three tokens are a valid one, one the server rejects, and none. None plays a cancel
        // and answers 18.
        for (String token : Arrays.asList(server.login.refreshTokenFor("player2"), "expired", null)) {
            int before = answers.size();
            openLoginPage();
            Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
            shadowOf(page).getNextStartedActivity();
            assertEquals(BOX_ACTION, asked.getAction());
            Intent data = new Intent().putExtra("refresh_token", token).putExtra("account_type", "qq")
                    .putExtra("udid", "udid-1").putExtra("uid", "100002");
            shadowOf(page).receiveResult(asked, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            awaitAnswers(before + 1);
            types.add(SdkContext.getInstance().getUserInfo().getAccountType());
            // Logout between rounds makes the next login open a page. A live session would answer
            // 20 at once.
            center.logout();
        }

        assertEquals("[true 16 player2, false 17 , false 18 ]", answers.toString());
        // The game box's account type is kept
        assertEquals("qq", types.get(0));
        // The box's uid extra is sent as UID with the refresh request.
        assertEquals("100002", server.getRequests(LoginHandlers.REFRESH).get(0).device().getString("UID"));

        // The box may give the uid as a number
        openLoginPage();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        // A long uid must give the same "100002" as the string one. The cancelled round sent no
        // refresh, so this is request 2.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("refresh_token", server.login.refreshTokenFor("player2"))
                .putExtra("account_type", "4399").putExtra("udid", "udid-1").putExtra("uid", 100002L));
        awaitAnswers(4);
        assertEquals("true 16 player2", answers.get(3));
        assertEquals("100002", server.getRequests(LoginHandlers.REFRESH).get(2).device().getString("UID"));
    }

    @Test
    public void switchAccount() throws Exception {
        init();
        login("player1");
        center.switchAccount(game, listener);
        // Switching logs the account out before the new sign-in starts.
        assertFalse(center.isLogin());
        TestSdk.signIn(TestSdk.openLoginPage(game), "player2");
        awaitAnswers(2);

        assertEquals("[true 16 player1, true 16 player2]", answers.toString());
        assertEquals("player2", center.getCurrentAccount().getName());
        // A switch does not report a logout to the game.
        assertTrue(logouts.isEmpty());
    }

    @Test
    public void logout() throws Exception {
        init();
        login("player1");
        center.logout();
        center.logout();

        // The first logout answers 200. The second, with no one signed in, answers 10207.
        assertEquals("[false 200, false 10207]", logouts.toString());
        assertFalse(center.isLogin());
        assertEquals("", center.getCurrentAccount().getName());
    }

    @Test
    public void quitDialog() throws Exception {
        init();
        final List<Boolean> quits = new ArrayList<>();
        OperateCenter.OnQuitGameListener l = new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean shouldQuitGame) {
                quits.add(shouldQuitGame);
            }
        };
        // A null entry stands for cancelling the dialog. Only the quit button answers true.
        for (String button : Arrays.asList("btn_dialog_quit_game", "btn_dialog_go_gamecircle", null)) {
            center.shouldQuitGame(game, l);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (button == null) {
                dialog.cancel();
            } else {
                dialog.findViewById(ResourceUtils.getId(button)).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }

        assertEquals("[true, false, false]", quits.toString());
        // This game has no forum
        assertEquals("该游戏暂无游戏圈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentAccountGivesSuidWhenConfigured() throws Exception {
        // With these keys configured, the current account's uid is the account's suid.
        server.getInitHandlers().operateConfig.put("guangzhou_client_id", "gz1").put("guangzhou_client_key", "gzkey");
        init();
        assertFalse(center.isLogin());
        login("player1");
        // A second login keeps the session
        center.login(game, listener);

        assertTrue(center.isLogin());
        // A login while signed in answers 20 without opening a page.
        assertEquals("[true 16 player1, true 20 player1]", answers.toString());
        assertEquals(server.login.account("player1").getString("suid"), center.getCurrentAccount().getUid());
    }

    @Test
    public void cachedAccounts() throws Exception {
        init();
        login("player1");
        center.logout();
        login("player2");

        // Cached accounts are listed with the latest login first.
        assertEquals("[player2, player1]", Arrays.toString(center.getCacheAccounts()));
        assertTrue(center.removeCacheAccount("player1"));
        // Removing an account that is not cached answers false.
        assertFalse(center.removeCacheAccount("player1"));
        assertEquals("[player2]", Arrays.toString(center.getCacheAccounts()));
    }

    @Test
    public void greetingAfterLogin() throws Exception {
        init();
        login("player1");
        // The greeting is shown after a delay, and 1600 ms of looper time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        Dialog greeting = ShadowDialog.getLatestDialog();
        assertTrue(greeting.isShowing());
        assertEquals("欢迎回来，player1",
                ((TextView) greeting.findViewById(ResourceUtils.getId("tv_greeting"))).getText().toString());
    }

    @Test
    public void navigatorOfAnActivityGetsLinksAndOffersTheGameBox() throws Exception {
        init();
        login("player1");
        FragmentActivity centre = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountCenterNavigator navigator = new AccountCenterNavigator(centre);
        final AtomicReference<String> link = new AtomicReference<>();
        AccountCenterNavigator.LinkCallback callback = new AccountCenterNavigator.LinkCallback() {
            @Override
            public void onLinkReady(String url, String backup) {
                link.set(url);
            }
        };
        navigator.requestLink(ApiUrls.gameGetUrl, ApiUrls.complaintListAction, callback);
        assertTrue(TestSdk.await(link).contains(UserCenterHandlers.MESSAGE_PAGE));

        // A refused link is told
        server.override(UserCenterHandlers.GAME_LINK, ServerStandIn.answer(10500, "busy"));
        navigator.requestLink(ApiUrls.gameGetUrl, ApiUrls.complaintListAction, callback);
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // A game-box link without an action, and no game box: its download is offered
        navigator.handleUrl("gamebox://game?id=1", "游戏一");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(((TextView) offer.findViewById(ResourceUtils.getId("dialog_style_content"))).getText().toString().contains("安装游戏盒"));
    }

    @Test
    public void serverGoesIntoDeviceJson() throws Exception {
        init();
        login("player1");
        // The server set by the game goes into the device JSON sent with requests.
        center.setServer("s7");

        assertTrue(SdkContext.getInstance().getDeviceJson().contains("\"SERVER_SERIAL\":\"s7\""));
    }
}
