package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;
import cn.m4399.operate.ui.fragment.NetworkFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.recharge.utils.common.AppUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.ServerStandIn;
import standin.UserCenterHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user centre (issue 11): the index page, its entries, the personal settings, the switch of
 * account, the forum and the web activity, each from its start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private ServerStandIn server;
    private FragmentActivity game;
    private User user;
    /**
     * Listener events recorded as text, in the order they arrived.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every activity a test opens is added here, so tearDown can destroy it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private final OperateCenter.OnInitGloabListener listener = new OperateCenter.OnInitGloabListener() {
        @Override
        public void onInitFinished(boolean isOK, User user) {
        }

        @Override
        public void onUserAccountLogout(boolean isOn, int code) {
            heard.add("logout " + isOn + " " + code);
        }

        @Override
        public void onSwitchUserAccountFinished(boolean isOk, User current) {
            heard.add("switch " + isOk + " " + current.getName());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
        game = TestSdk.initSdk(listener);
        server.login.account("player1").put("idcard_state", 0);
        // Starts each test's sign-in from a signed-out state.
        OperateCenter.getInstance().logout();
        // Drops the logout just heard, so assertions such as "[logout true 200]" only count the
        // test's own events.
        heard.clear();
        user = signIn(game, "player1");
    }

    /** Signs in through the login page, which then goes away with its web page as the system destroys it. */
    public static User signIn(FragmentActivity game, String name) throws Exception {
        // The login callback may arrive on another thread; TestSdk.await waits until it has been
        // set.
        final AtomicReference<User> user = new AtomicReference<>();
        OperateCenter.getInstance().login(game, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isOk, int resultCode, User current) {
                user.set(current);
            }
        });
        LoginActivity page = TestSdk.openLoginPage(game);
        TestSdk.signIn(page, name);
        assertEquals(name, TestSdk.await(user).getName());
        FragmentManager manager = page.getSupportFragmentManager();
        // The page may already have saved its state, so the removal must allow state loss;
        // executePendingTransactions then runs it at once.
        manager.beginTransaction().remove(manager.getFragments().get(0)).commitAllowingStateLoss();
        manager.executePendingTransactions();
        return user.get();
    }

    @After
    public void tearDown() {
        // Destroys every activity a test opened, so none outlives it into the next test.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void indexShowsTheUserBalanceMessageAndRecommendations() throws Exception {
        JSONObject recommend = server.userCenter.recommendFor(TestSdk.GAME_KEY);
        recommend.put("vedio_list", new JSONArray().put(new JSONObject().put("name", "视频一").put("picture_url", "").put("link", server.getBaseUrl() + "/v1")))
                .put("recommend_list", new JSONArray().put(new JSONObject().put("name", "游戏一").put("picture_url", "")
                        .put("download_link", "").put("detail_url", server.getBaseUrl() + "/g1")))
                .put("recommend_reason", "好玩").put("game_assist_gift", server.getBaseUrl() + "/gift")
                .put("game_assist_strategy", server.getBaseUrl() + "/strategy");
        // The balance is checked through its text, so "25" is enough for the wait below to match.
        server.pay.setBalance(user.getUid(), "25.00");
        server.ball.addMessage(user.getState());

        final UserCenterActivity page = open(0);
        // Balance, messages and recommendations come from separate calls, so the wait only ends
        // once all three are shown.
        TestSdk.idleUntil(() -> view(page, "index_vedio_re").getVisibility() == View.VISIBLE
                && texts(view(page, "inquiry_bar")).contains("25") && view(page, "index_msg_dot").getVisibility() == View.VISIBLE);
        assertEquals("player1", ((TextView) view(page, "index_user_name")).getText().toString());
        assertEquals(View.VISIBLE, view(page, "index_game_re").getVisibility());
        assertEquals(View.VISIBLE, view(page, "index_gift").getVisibility());
        assertEquals(View.GONE, view(page, "index_site").getVisibility());
        // Coupon centre, FAQ, feedback, and the strategy the server links; no game circle link
        assertEquals(4, ((GridView) view(page, "index_gv")).getAdapter().getCount());
        assertTrue(texts(view(page, "index_gv")).contains("攻略"));
    }

    // The ping the ball reads (none, then below, between and above the limits 100;300)
    @Test
    public void indexShowsThePingInTheColourOfTheConfiguredLimits() throws Exception {
        final UserCenterActivity page = open(0);
        TestSdk.idleUntil(() -> current(page) instanceof IndexFragment);
        StringBuilder shown = new StringBuilder();
        // 0 shows as none (gray "--"), 42 is under 100 (green), 150 falls between 100 and 300
        // (orange), and 300 already shows red, so a ping at the upper limit counts as laggy.
        for (int delay : new int[]{0, 42, 150, 300}) {
            ((IndexFragment) current(page)).onPingChanged(delay);
            // The background is identified by the resource it was inflated from, such as
            // m4399_ope_ping_red_bg.
            shown.append(texts(view(page, "ping_view"))).append(page.getResources().getResourceEntryName(
                    shadowOf(view(page, "ping_view").getBackground()).getCreatedFromResId())).append(' ');
        }
        assertEquals("网络：--|m4399_ope_ping_gray_bg 流畅 42ms|m4399_ope_ping_green_bg 一般 150ms|m4399_ope_ping_orange_bg "
                + "卡顿 300ms|m4399_ope_ping_red_bg ", shown.toString());
    }

    @Test
    public void indexShowsTheServerErrorAndNoNetworkPages() throws Exception {
        // An error answer to the recommendation call gives the network page error type 2.
        server.override(UserCenterHandlers.RECOMMEND, ServerStandIn.answer(10500, "busy"));
        final UserCenterActivity page = open(0);
        TestSdk.idleUntil(() -> current(page) instanceof NetworkFragment);
        assertEquals(2, current(page).getArguments().getInt("error_type"));

        // With no active network, the second page opens with error type 1 instead.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final UserCenterActivity offline = open(0);
        TestSdk.idleUntil(() -> current(offline) instanceof NetworkFragment);
        assertEquals(1, current(offline).getArguments().getInt("error_type"));
    }

    @Test
    public void indexEntriesOpenTheirPages() throws Exception {
        server.userCenter.recommendFor(TestSdk.GAME_KEY)
                .put("vedio_list", new JSONArray().put(new JSONObject().put("name", "视频一").put("picture_url", "").put("link", "http://v.example/1")))
                .put("recommend_list", new JSONArray().put(new JSONObject().put("name", "游戏一").put("picture_url", "")
                        .put("download_link", "").put("detail_url", "http://g.example/1")));
        final UserCenterActivity page = open(0);
        TestSdk.idleUntil(() -> view(page, "index_game_re").getVisibility() == View.VISIBLE);

        // Coupon centre
        ((GridView) view(page, "index_gv")).performItemClick(null, 0, 0);
        TestSdk.idleUntil(() -> current(page) instanceof CouponListFragment);
        back(page);

        // Feedback: the form is sent and the page's bridge closes it
        ((GridView) view(page, "index_gv")).performItemClick(null, 2, 2);
        String url = awaitWebPage(page, UserCenterHandlers.COMPLAINT_PAGE);
        // The Robolectric WebView loads nothing, so the form is posted straight to the server.
        TestSdk.http(url, "content=" + "卡顿");
        assertEquals("player1: 卡顿", server.userCenter.complaints.get(0));
        ((ComplaintsJSHandler) shadowOf(web(page)).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        TestSdk.idleUntil(() -> !(current(page) instanceof CustomWebFragment));

        // FAQ: the same link on its question tab
        ((GridView) view(page, "index_gv")).performItemClick(null, 1, 1);
        assertTrue(awaitWebPage(page, UserCenterHandlers.COMPLAINT_PAGE).endsWith("?tab=question"));
        back(page);

        // Message centre
        view(page, "index_msg_view").performClick();
        awaitWebPage(page, UserCenterHandlers.MESSAGE_PAGE);
        back(page);

        // A game: its page with the user's parameters
        ((GridView) view(page, "index_game_gv")).performItemClick(null, 0, 0);
        // The game's link gets the game key and the user's uid appended.
        assertTrue(awaitWebPage(page, "http://g.example/1").contains("gamekey=" + TestSdk.GAME_KEY + "&uid=" + user.getUid()));
        back(page);

        // A video: the web activity
        ((GridView) view(page, "index_vedio_gv")).performItemClick(null, 0, 0);
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://v.example/1", video.getStringExtra("custom.web.url"));
        assertEquals("视频一", video.getStringExtra("custom.web.title"));

        // Switch account without the game box: its download offer
        assertEquals("切换帐号", ((TextView) view(page, "nav_right_tv")).getText().toString());
        view(page, "nav_right").performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        offer.dismiss();
    }

    @Test
    public void settingsBindPhoneAndChangePasswordPages() throws Exception {
        final UserCenterActivity page = settings();

        view(page, "personal_bind_phone").performClick();
        // The form page is fetched directly, and its action is where the phone number is posted.
        String form = TestSdk.http(awaitWebPage(page, UserCenterHandlers.BIND_PHONE_PAGE), null);
        String action = formAction(form);
        TestSdk.http(action, "phone=13800000001");
        // The page learns the form went through from onPageFinished on the action URL, raised by
        // hand here.
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), action);
        TestSdk.idleUntil(() -> current(page) instanceof PersonalSettingFragment
                && texts(view(page, "personal_bind_phone")).contains("13800000001"));
        // Once the bind succeeds, the SDK's user info reports the phone as bound (1).
        assertEquals(1, SdkContext.getInstance().getUserInfo().getPhoneBound());

        view(page, "personal_pwd").performClick();
        action = formAction(TestSdk.http(awaitWebPage(page, UserCenterHandlers.CHANGE_PASSWORD_PAGE), null));
        TestSdk.http(action, "password=secret2");
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), action);
        // A password change ends in a confirmation; confirming logs the player out and closes the
        // page.
        confirmDialog();
        assertEquals("secret2", server.userCenter.passwords.get("player1"));
        assertEquals("[logout true 200]", heard.toString());
        assertTrue(page.isFinishing());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void settingsLogoutAndEnvironmentSwitch() throws Exception {
        final UserCenterActivity page = settings();
        view(page, "test_radio").performClick();
        // The environment radios switch the stored environment at once, with no confirmation.
        assertTrue(AppUtil.isTestEnvironment(page));
        view(page, "product_radio").performClick();
        assertFalse(AppUtil.isTestEnvironment(page));

        view(page, "personal_bind_id").performClick();
        // Skips whatever the page started before and returns the ID-binding screen.
        Intent idBind = nextStarted(page, CommonActivity.class);
        assertEquals(1, idBind.getIntExtra("fragment_type", -1));
        assertTrue(idBind.getBooleanExtra("show_cancel", false));

        view(page, "personal_logout").performClick();
        confirmDialog();
        assertEquals("[logout true 200]", heard.toString());
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void switchAccountThroughTheGameBox() throws Exception {
        // The user centre opens from the ball: the game has it on
        server.getInitHandlers().popwindowConfig.put("game_assist_enabled", 1).put("game_assist_items",
                new JSONArray().put(new JSONObject().put("name", "礼包").put("icon", "").put("scheme", "http://gift.example/")));
        // The configuration is read at init, so the SDK is started again and the player signs in
        // anew.
        server.getInitHandlers().operateConfig.put("game_ping_address", "");
        game = TestSdk.initSdk(listener);
        OperateCenter.getInstance().logout();
        user = signIn(game, "player1");
        heard.clear();
        UserCenterActivity page = open(0);
        Intent request = switchThroughTheGameBox(server, page, "player2");
        assertEquals(user.getUid(), request.getStringExtra("uid"));
        TestSdk.idleUntil(() -> !heard.isEmpty());
        assertEquals("[switch true player2]", heard.toString());
        assertEquals(server.login.account("player2").getString("uid"), OperateCenter.getInstance().getCurrentAccount().getUid());

        // The box may give the uid as a number
        heard.clear();
        String uid = server.login.account("player1").getString("uid");
        // Same result as before, except the uid comes as a long instead of a string.
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("refresh_token", server.login.refreshTokenFor("player1"))
                .putExtra("account_type", "4399").putExtra("uid", Long.parseLong(uid)));
        TestSdk.idleUntil(() -> !heard.isEmpty());
        assertEquals("[switch true player1]", heard.toString());
        assertEquals(uid, OperateCenter.getInstance().getCurrentAccount().getUid());
    }

    @Test
    public void messagePageWithoutItsLinkCloses() throws Exception {
        // Type 2 is the message page; without its link the activity finishes straight away.
        assertTrue(open(2).isFinishing());
    }

    /** With the game box installed, the page's switch entry asks it for a user; it answers with the name's login. */
    public static Intent switchThroughTheGameBox(ServerStandIn server, Activity page, String name) throws Exception {
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "SwitchUser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.SWITCH_USER"), box);
        view(page, "nav_right").performClick();
        // The switch request to the box is implicit, so the first queued intent without a
        // component is the one answered.
        Intent request = nextStarted(page, null);
        Intent result = new Intent().putExtra("refresh_token", server.login.refreshTokenFor(name))
                .putExtra("account_type", "4399").putExtra("uid", server.login.account(name).getString("uid"));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    @Test
    public void gameForum() throws Exception {
        OperateCenter.getInstance().showGameForum(game);
        // With no forum id configured, only a toast is shown.
        assertEquals(ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"), ShadowToast.getTextOfLatestToast());

        server.getInitHandlers().popwindowConfig.put("game_forums_id", "321");
        // The forum id only takes effect after the SDK is started again.
        game = TestSdk.initSdk(null);
        OperateCenter.getInstance().showGameForum(game);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("安装游戏盒，和大家一起聊《" + SdkContext.getInstance().getGameInfo().getGameName() + "》",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("dialog_style_content"))).getText().toString());

        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "Forum";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS"), box);
        OperateCenter.getInstance().showGameForum(game);
        Intent forum = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        // The configured "321" string is sent as the int extra 321.
        assertEquals(321, forum.getIntExtra("forums_id", 0));
    }

    @Test
    public void customWebActivityClosesOnTheBridge() throws Exception {
        Intent intent = new Intent(game, CustomWebActivity.class).putExtra("custom.web.url", server.getBaseUrl() + "/v1")
                .putExtra("custom.web.title", "视频一");
        ActivityController<CustomWebActivity> controller = Robolectric.buildActivity(CustomWebActivity.class, intent).setup();
        opened.add(controller);
        final CustomWebActivity page = controller.get();
        // The web view is created after setup, so the wait covers both its existence and the
        // loaded URL.
        TestSdk.idleUntil(() -> web(page) != null && (server.getBaseUrl() + "/v1").equals(shadowOf(web(page)).getLastLoadedUrl()));
        ((ComplaintsJSHandler) shadowOf(web(page)).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        TestSdk.idleUntil(page::isFinishing);
    }

    // ---- helpers

    private UserCenterActivity open(int type) {
        // FRG_TYPE picks the first page: 0 is the index, 2 the message page.
        Intent intent = new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", type);
        ActivityController<UserCenterActivity> controller = Robolectric.buildActivity(UserCenterActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private UserCenterActivity settings() throws Exception {
        final UserCenterActivity page = open(0);
        view(page, "index_head_avater_view").performClick();
        TestSdk.idleUntil(() -> current(page) instanceof PersonalSettingFragment);
        return page;
    }

    // The next activity the page started (for a result), skipping the ones started before
    private static Intent nextStarted(Activity page, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(page).getNextStartedActivityForResult().intent;
        } while (type == null ? intent.getComponent() != null : !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private static Fragment current(FragmentActivity page) {
        // The fragment currently shown in the user centre's content container.
        return page.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"));
    }

    private static void back(FragmentActivity page) {
        // Pops synchronously, so the previous fragment is showing as soon as this returns.
        page.getSupportFragmentManager().popBackStackImmediate();
    }

    public static View view(Activity page, String id) {
        return page.findViewById(ResourceUtils.getId(id));
    }

    private static WebView web(Activity page) {
        return (WebView) view(page, "webview_browser");
    }

    // Waits for the web page whose URL holds the text, returns the URL loaded
    private static String awaitWebPage(final FragmentActivity page, final String part) throws Exception {
        // The web view and its URL appear at different times, so every step is checked before the
        // URL is read.
        TestSdk.idleUntil(() -> current(page) instanceof CustomWebFragment && web(page) != null
                && shadowOf(web(page)).getLastLoadedUrl() != null && shadowOf(web(page)).getLastLoadedUrl().contains(part));
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    private static String formAction(String form) {
        // 8 is the length of action=" so start points at the URL's first character; the form must
        // hold a double-quoted action.
        int start = form.indexOf("action=\"") + 8;
        // The action sits in HTML, so &amp; is turned back into & before the URL is requested.
        return form.substring(start, form.indexOf('"', start)).replace("&amp;", "&");
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button is the confirming one.
        dialog.findViewById(ResourceUtils.getId("btn_dialog_right")).performClick();
    }

    /**
     * Collects text depth-first, each TextView followed by '|', for example "25|". A GridView adds
     * its children and then builds every adapter item, so one entry can appear twice; callers only
     * test with contains.
     */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                text.append(texts(grid.getAdapter().getView(i, null, grid)));
            }
        }
        return text.toString();
    }
}
