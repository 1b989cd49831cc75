package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.concurrent.CountDownLatch;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.GetActivationCodeActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.activity.UserCenterTest;
import cn.m4399.operate.ui.widget.CommonEditView;
import cn.m4399.operate.ui.widget.LimitEditText;
import cn.m4399.operate.ui.widget.ball.AssistManager;
import cn.m4399.operate.user.UserInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.AccountHandlers;
import standin.ServerStandIn;

import static cn.m4399.operate.ui.activity.UserCenterTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account pages (issue 6): phone bind and its state, ID bind, perfect info, activation, VIP and
 * the coupon list, each from its start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    private ServerStandIn server;
    private FragmentActivity game;
    /**
     * Every activity opened through open() is kept here so that tearDown can close it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSdk.startServer();
        game = TestSdk.initSdk(null);
        // Each test starts signed out; the ones that need a player sign in themselves.
        OperateCenter.getInstance().logout();
    }

    @After
    public void tearDown() {
        // The activities are closed before the server stops.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void bindPhoneThroughPictureAndSmsCodes() throws Exception {
        UserCenterTest.signIn(game, "player1");
        final List<String> results = new ArrayList<>();
        OperateCenter.OnPhoneBindResultListener listener = (code, msg) -> results.add(code + " " + msg);
        // With no page open, the state check answers at once, so "0 未绑定手机" is always the first
        // entry of results.
        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> results.add(code + " " + msg));

        // Cancelled
        OperateCenter.getInstance().bindPhone(game, listener);
        // started() takes the bind page's intent from the game's queue of starts for a result;
        // open() then builds that page.
        CommonActivity page = open(started(CommonActivity.class));
        view(page, "phone_bind_cancel").performClick();
        assertTrue(page.isFinishing());

        // The picture code fails to load: the spinner stops and a tap loads it again
        server.override(AccountHandlers.PIC_CODE, ServerStandIn.answer(500, "图片验证码获取失败"));
        OperateCenter.getInstance().bindPhone(game, listener);
        final CommonActivity bind = open(started(CommonActivity.class));
        TestSdk.idleUntil(() -> "图片验证码获取失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(bind, "phone_bind_loading").getVisibility());
        // With the override cleared, the next tap gets a picture code the server has issued.
        server.override(AccountHandlers.PIC_CODE, null);
        shadowOf(view(bind, "phone_bind_pic_code")).checkedPerformClick();
        TestSdk.idleUntil(() -> view(bind, "phone_bind_pic_code_img").getVisibility() == View.VISIBLE);
        final String phone = "13800000002";
        text(bind, "phone_bind_phone", phone);
        // The server remembers the picture code it last issued, so the test can type the one the
        // page shows.
        text(bind, "phone_bind_code", server.account.lastPicCode());
        view(bind, "phone_bind_send_msg_code").performClick();
        // The SMS code exists only once the send request has reached the server, so the test waits
        // before reading it.
        TestSdk.idleUntil(() -> server.account.smsCodeOf(phone) != null);

        // A wrong SMS code: the server's message, the page stays
        text(bind, "phone_bind_msg_code", "000000");
        view(bind, "phone_bind_sure").performClick();
        TestSdk.idleUntil(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());

        text(bind, "phone_bind_msg_code", server.account.smsCodeOf(phone));
        view(bind, "phone_bind_sure").performClick();
        // Three entries: the state check (0), the cancelled page (18) and the successful bind
        // (16). The failed picture code and the wrong SMS code add none.
        TestSdk.idleUntil(() -> results.size() == 3);
        assertTrue(bind.isFinishing());
        assertEquals(phone, SdkContext.getInstance().getUserInfo().getBindedPhone());
        OperateCenter.getInstance().checkBindPhoneState((code, msg) -> results.add(code + " " + msg));
        assertEquals("[0 未绑定手机, 18 取消绑定手机, 16 手机绑定成功, 1 已绑定手机]", results.toString());
        // Once the phone is bound, bindPhone answers 20 at once without opening a page, as the
        // fifth entry.
        OperateCenter.getInstance().bindPhone(game, listener);
        assertEquals("20 已绑定手机", results.get(4));
    }

    @Test
    public void idBindFromTheSettingsRechecksTheUser() throws Exception {
        // The player starts with idcard_state 0, and a successful bind turns it into 1.
        server.login.account("player1").put("idcard_state", 0);
        UserCenterTest.signIn(game, "player1");
        final UserCenterActivity center = open(new Intent(game, UserCenterActivity.class));
        view(center, "index_head_avater_view").performClick();
        // The personal page's entries appear only after it loads, so the click waits for them.
        TestSdk.idleUntil(() -> view(center, "personal_bind_id") != null);
        view(center, "personal_bind_id").performClick();
        Intent request = started(CommonActivity.class);
        final CommonActivity page = open(request);

        // The ID card field takes digits only
        LimitEditText idCard = (LimitEditText) view(page, "id_bind_identify");
        // A refused commit returns false, and the page shows the limit message as a toast.
        assertFalse(idCard.onCreateInputConnection(new EditorInfo()).commitText("1a", 1));
        assertEquals(ResourceUtils.getString("m4399_ope_bind_id_card_limit"), ShadowToast.getTextOfLatestToast());
        // A keyboard that composes the digits: each composing text replaces the one before
        InputConnection keyboard = idCard.onCreateInputConnection(new EditorInfo());
        String number = "110101199001011234";
        for (int i = 1; i <= number.length(); i++) {
            assertTrue(keyboard.setComposingText(number.substring(0, i), 1));
        }
        keyboard.finishComposingText();
        assertEquals(number, idCard.getText().toString());

        text(page, "id_bind_realname", "Zhang");
        // The digits are valid but "Zhang" is not a Chinese name, so only the name check fails and
        // the page stays.
        text(page, "id_bind_identify", "110101199001011234");
        view(page, "id_bind_submit").performClick();
        TestSdk.idleUntil(() -> "请输入中文真实姓名".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        text(page, "id_bind_realname", "张三");
        view(page, "id_bind_submit").performClick();
        TestSdk.idleUntil(page::isFinishing);
        UserInfo userInfo = SdkContext.getInstance().getUserInfo();
        assertTrue(userInfo.isIdChecked());
        assertEquals(1, userInfo.getIdcardState());

        // The count is taken before the result is handed back: the centre must send a new
        // user_info request afterwards.
        int rechecks = server.getRequests("/oauth/user_info.php").size();
        // Robolectric does not route a finished page's result back by itself, so it is handed to
        // the centre here.
        shadowOf(center).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(UserCenterTest.texts(view(center, "personal_bind_id")).contains("已认证"));
        TestSdk.idleUntil(() -> server.getRequests("/oauth/user_info.php").size() > rechecks);
    }

    @Test
    public void perfectInfoLoadsChecksAndSubmits() throws Exception {
        UserCenterTest.signIn(game, "player1");
        server.account.personalInfoOf("player1").put("personal_realname", "张三").put("personal_birthday", "1990-01-01")
                .put("personal_qq", "10001").put("personal_phone", "13800000003");
        // fragment_type 3 is the perfect info page, the same type the activation and VIP pages
        // start later.
        final CommonActivity page = open(new Intent(game, CommonActivity.class).putExtra("fragment_type", 3));
        // The QQ field is filled only once the load has answered.
        TestSdk.idleUntil(() -> "10001".equals(edit(page, "perfect_qq").getContent()));
        assertEquals("张三", edit(page, "perfect_realname").getContent());

        // A pasted name loses only its symbol: 15 characters are 30 bytes, within the limit
        EditText realName = (EditText) edit(page, "perfect_realname").findViewById(ResourceUtils.getId("content_edit_second"));
        ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "买买提·艾力江阿不都热合曼吐尔逊"));
        // All text is selected so that the paste replaces the loaded name instead of being
        // inserted into it.
        realName.selectAll();
        realName.onTextContextMenuItem(android.R.id.paste);
        assertEquals("买买提艾力江阿不都热合曼吐尔逊", edit(page, "perfect_realname").getContent());
        edit(page, "perfect_realname").setTextContent("张三");

        // Leaving with a change asks first
        edit(page, "perfect_qq").setTextContent("20002");
        // The back button with an unsaved QQ change opens a dialog. Dismissing it leaves the page
        // open for the next checks.
        view(page, "navigation_left").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Seven digits are too few, so the page refuses before anything is sent.
        edit(page, "perfect_phone").setTextContent("1380000");
        view(page, "navigation_right_view_group").performClick();
        assertEquals(ResourceUtils.getString("m4399_ope_perfect_info_phone_length_wrong"), ShadowToast.getTextOfLatestToast());

        edit(page, "perfect_phone").setTextContent("13800000004");
        view(page, "navigation_right_view_group").performClick();
        TestSdk.idleUntil(page::isFinishing);
        assertEquals(ResourceUtils.getString("m4399_ope_perfect_info_submit_success"), ShadowToast.getTextOfLatestToast());
        JSONObject info = server.account.personalInfoOf("player1");
        assertEquals("20002", info.getString("personal_qq"));
        assertEquals("13800000004", info.getString("personal_phone"));
    }

    @Test
    public void perfectInfoIsFilledAndSubmittedAfterAFailedLoad() throws Exception {
        UserCenterTest.signIn(game, "player1");
        // The load fails with the server's message, and the empty fields can still be filled and
        // submitted.
        server.override(AccountHandlers.PERSONAL_INFO, ServerStandIn.answer(10500, "busy"));
        final CommonActivity page = open(new Intent(game, CommonActivity.class).putExtra("fragment_type", 3));
        TestSdk.idleUntil(() -> "busy".equals(ShadowToast.getTextOfLatestToast()));

        edit(page, "perfect_realname").setTextContent("张三");
        edit(page, "perfect_birthday").setTextContent("1990-01-01");
        edit(page, "perfect_qq").setTextContent("10001");
        edit(page, "perfect_phone").setTextContent("13800000003");
        view(page, "navigation_right_view_group").performClick();
        TestSdk.idleUntil(page::isFinishing);
        assertEquals("10001", server.account.personalInfoOf("player1").getString("personal_qq"));
    }

    @Test
    public void activationAfterLoginThenPerfectInfoForVip() throws Exception {
        // An account that is not activated gets the activation page (type 7) right after login.
        // Once it is activated, the perfect info page (type 3) follows.
        server.login.addAccount("player3").put("activated", false).put("vip_state", 2);
        UserCenterTest.signIn(game, "player3");
        Intent start = started(CommonActivity.class);
        assertEquals(7, start.getIntExtra("fragment_type", -1));
        final CommonActivity page = open(start);

        // A wrong code: the server's message
        text(page, "activation_code_edit", "WRONG");
        view(page, "activation_sure").performClick();
        TestSdk.idleUntil(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));

        // The code fetched through the activation page, whose script hands it to the bridge
        view(page, "activation_go_code_wap").performClick();
        Intent request = started(GetActivationCodeActivity.class);
        final GetActivationCodeActivity codePage = open(request);
        String url = shadowOf((android.webkit.WebView) view(codePage, "webview_browser")).getLastLoadedUrl();
        // The WebView escapes the state's '|' as it loads the page
        String html = TestSdk.http(url.replace("|", "%7C"), null);
        // An offset of 19 is the length of `onRequestFinished("`. The code ends at the first
        // `");`, so the page must hold no earlier `");`.
        String code = html.substring(html.indexOf("onRequestFinished(\"") + 19, html.indexOf("\");"));
        // The page's script is not run here, so the bridge call it would make is made by hand.
        codePage.onRequestFinished(code);
        // As with the ID bind, the code page's result is handed back by hand.
        shadowOf(page).receiveResult(request, shadowOf(codePage).getResultCode(), shadowOf(codePage).getResultIntent());
        assertEquals(code, ((EditText) view(page, "activation_code_edit")).getText().toString());

        view(page, "activation_sure").performClick();
        TestSdk.idleUntil(page::isFinishing);
        assertTrue(SdkContext.getInstance().getUserInfo().isActivated());
        assertTrue(server.login.account("player3").getBoolean("activated"));
        assertEquals(3, started(CommonActivity.class).getIntExtra("fragment_type", -1));
    }

    @Test
    public void vipPromptAfterLogin() throws Exception {
        server.login.addAccount("player4").put("vip_state", 2).put("vip_qq", "800012345").put("vip_qq_name", "小美");
        UserCenterTest.signIn(game, "player4");
        Intent start = started(CommonActivity.class);
        assertEquals(8, start.getIntExtra("fragment_type", -1));
        // This page is built directly instead of through open(), because the test destroys it
        // itself; tearDown would destroy it a second time.
        ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class, start).setup();
        final CommonActivity page = controller.get();
        assertTrue(UserCenterTest.texts(page.getWindow().getDecorView()).contains("800012345"));

        // Contact: QQ missing, then QQ's chat
        view(page, "vip_contact_client").performClick();
        // No app resolves the chat link yet, so the click only shows a toast.
        assertEquals(ResourceUtils.getString("m4399_ope_install_qq_worn"), ShadowToast.getTextOfLatestToast());
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "Chat";
        // The resolver is registered for exactly the link the page builds, so only that link
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=800012345")), qq);
        view(page, "vip_contact_client").performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800012345", shadowOf(page).getNextStartedActivity().getDataString());
        view(page, "vip_perfect_info").performClick();
        assertEquals(3, started(CommonActivity.class).getIntExtra("fragment_type", -1));

        // "Don't prompt again" sets vip_state to 1 both on the device and on the server.
        view(page, "vip_no_prompt").performClick();
        TestSdk.idleUntil(page::isFinishing);
        assertEquals(1, SdkContext.getInstance().getUserInfo().getVipState());
        assertEquals(1, server.login.account("player4").getInt("vip_state"));
        // The force-exit flag is checked only after the page has been destroyed.
        controller.pause().stop().destroy();
        assertTrue(SdkContext.getInstance().isForceExit());
    }

    @Test
    public void couponListWithDelayedCouponToDraw() throws Exception {
        User user = UserCenterTest.signIn(game, "player1");
        // FRG_TYPE 1 opens the coupon list. With no coupons, the empty view and its message show.
        final UserCenterActivity empty = open(new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1));
        TestSdk.idleUntil(() -> view(empty, "coupon_no").getVisibility() == View.VISIBLE);
        assertEquals(ResourceUtils.getString("m4399_ope_coupon_no"), ((TextView) view(empty, "coupon_no_tv")).getText().toString());

        server.pay.addCoupon("c1", 5, 10, TestSdk.GAME_KEY);
        server.ball.giveDelayedCoupon(user.getState(), "d1", 3, 0, 1);
        final UserCenterActivity page = open(new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1));
        final ListView list = (ListView) view(page, "coupon_lv");
        // getChildAt returns null until the list lays out its rows, so the wait needs both the
        // count and the first row.
        TestSdk.idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildAt(0) != null);
        // The first row is the delayed coupon; its mask covers the row until the coupon is drawn.
        View mask = list.getChildAt(0).findViewById(ResourceUtils.getId("coupon_get_mask"));
        assertEquals(View.VISIBLE, mask.getVisibility());
        // A failed draw tells so; the next one draws
        server.override(AccountHandlers.COUPON_GET, "busy");
        mask.findViewById(ResourceUtils.getId("coupon_get_tv")).performClick();
        TestSdk.idleUntil(() -> "领取代金券失败".equals(ShadowToast.getTextOfLatestToast()));
        server.override(AccountHandlers.COUPON_GET, null);
        mask.findViewById(ResourceUtils.getId("coupon_get_tv")).performClick();
        TestSdk.idleUntil(() -> mask.getVisibility() == View.GONE);
        assertEquals(ResourceUtils.getString("m4399_ope_draw_coupon_success"), ShadowToast.getTextOfLatestToast());
        // Drawn, it shows at once as usable, with its condition
        TestSdk.idleUntil(() -> UserCenterTest.texts(list.getChildAt(0)).contains("满0元可用"));

        // Refresh: the drawn coupon is in the list now
        view(page, "coupon_update").performClick();
        TestSdk.idleUntil(() -> ResourceUtils.getString("m4399_ope_coupon_upd_suc").equals(ShadowToast.getTextOfLatestToast()));
        // After the refresh there are still two rows: the drawn coupon replaces its own row
        // instead of being added beside it.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(UserCenterTest.texts(list).contains("3|"));
        assertFalse(UserCenterTest.texts(list).contains(ResourceUtils.getString("m4399_ope_coupon_game_diff")));
    }

    @Test
    public void couponListWithoutADelayedCouponKeepsItsRowsOnTheBallsTicks() throws Exception {
        UserCenterTest.signIn(game, "player1");
        server.pay.addCoupon("c1", 5, 10, TestSdk.GAME_KEY);
        final UserCenterActivity page = open(new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1));
        final ListView list = (ListView) view(page, "coupon_lv");
        TestSdk.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getChildAt(0) != null);
        String shown = UserCenterTest.texts(list.getChildAt(0));

        // The ball ticks, still counting down
        final AssistManager ball = SdkContext.getInstance().getFloatingBall();
        // The test waits until at least two ticks have passed. Flushing the main looper then runs
        // any redraw a tick posted before the rows are compared.
        ball.startCountdown(5);
        TestSdk.idleUntil(() -> ball.remainSeconds <= 3);
        shadowOf(Looper.getMainLooper()).idle();
        ball.stopCountdown();
        assertEquals(shown, UserCenterTest.texts(list.getChildAt(0)));
    }

    @Test
    public void delayedCouponAllTaken() throws Exception {
        User user = UserCenterTest.signIn(game, "player1");
        // Unlike the first coupon test, the last argument here is 0, and the draw reports that the
        // coupons are all taken.
        server.ball.giveDelayedCoupon(user.getState(), "d2", 3, 0, 0);
        final UserCenterActivity page = open(new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1));
        final ListView list = (ListView) view(page, "coupon_lv");
        TestSdk.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getChildAt(0) != null);
        list.getChildAt(0).findViewById(ResourceUtils.getId("coupon_get_tv")).performClick();
        TestSdk.idleUntil(() -> UserCenterTest.texts(list.getChildAt(0)).contains(ResourceUtils.getString("m4399_ope_draw_coupon_has_empty")));

        // The page is left before the draw answers
        final CountDownLatch answer = new CountDownLatch(1);
        // The handler holds its answer until the latch opens, so the answer arrives after the page
        // is destroyed.
        server.handle(AccountHandlers.COUPON_GET, request -> {
            answer.await();
            return ServerStandIn.answer(10709, "代金券已被抢光");
        });
        // This page is built directly so it can be destroyed while its request is still pending.
        ActivityController<UserCenterActivity> left = Robolectric.buildActivity(UserCenterActivity.class,
                new Intent(game, UserCenterActivity.class).putExtra("FRG_TYPE", 1)).setup();
        final ListView leftList = (ListView) view(left.get(), "coupon_lv");
        TestSdk.idleUntil(() -> leftList.getAdapter().getCount() == 1 && leftList.getChildAt(0) != null);
        final View get = leftList.getChildAt(0).findViewById(ResourceUtils.getId("coupon_get_tv"));
        get.performClick();
        left.pause().stop().destroy();
        answer.countDown();
        // The late answer must still re-enable the button, even though the button's page is gone.
        TestSdk.idleUntil(get::isEnabled);
    }

    // ---- helpers

    private <T extends Activity> T open(Intent intent) {
        // The cast holds because the class is read from the intent's own component.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) classOf(intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * The intent must name an explicit component. A class that cannot be loaded becomes an
     * IllegalStateException.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // The next activity started of this type, skipping the ones started before
    private Intent started(Class<?> type) {
        Intent intent;
        do {
            // Each pass consumes one queued start. Starts without a component, or of another
            // class, are dropped for good.
            intent = shadowOf(game).getNextStartedActivityForResult().intent;
            assertNotNull(intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    private static CommonEditView edit(Activity page, String id) {
        return (CommonEditView) view(page, id);
    }

    private static void text(Activity page, String id, String text) {
        ((EditText) view(page, id)).setText(text);
    }
}
