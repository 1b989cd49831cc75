package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ball and the user centre its tap opens: back from it (B13), and a switch of account in it
 * (B14).
 */
@RunWith(RobolectricTestRunner.class)
public class BallUserCentreTest {
    private static final String LOGO = "m4399_ope_pop_logo_three_normal";
    private BallPlay play;
    private ActivityController<UserCenterActivity> page;

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
        if (play != null) {
            play.destroy();
        }
    }

    // The tap on the ball opens the user centre, as the system starts it
    private UserCenterActivity openUserCentre(AssistView ball) {
        // The ball starts hidden, so the first tap only brings it back and the second opens the
        // user centre.
        play.tap(ball);
        play.tap(ball);
        // Builds the user centre from the intent the tap started, as the system would.
        page = Robolectric.buildActivity(UserCenterActivity.class, play.userCentre()).setup();
        return page.get();
    }

    @Test
    public void backFromTheUserCentreBringsTheBallBackWithItsTip() throws Exception {
        play = new BallPlay();
        AssistView ball = play.start("player1");
        // Lets the first-start tip close before the user centre opens.
        play.idle(5000);
        UserCenterActivity centre = openUserCentre(ball);
        // More than 3 s pass without a touch, so the ball hides while the user centre is open.
        play.idle(4000);
        assertEquals("m4399_ope_pop_logo_hide", BallPlay.icon(ball));

        // The full back key, down then up, closes the user centre.
        centre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        centre.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LOGO, BallPlay.icon(ball));
        assertEquals("小提示", BallPlay.text(play.pop("点击悬浮球打开用户中心，拖动可换位置"), "pop_title"));
    }

    @Test
    public void switchOfAccountInTheUserCentreCountsTheNewUsersCoupon() throws Exception {
        play = new BallPlay();
        // Only player2 has a coupon, set to 600 s. A countdown running after the switch can
        // therefore only be player2's.
        play.server.ball.giveDelayedCoupon("player2", "c9", 5, 600, 1);
        AssistView ball = play.start("player1");
        UserCenterActivity centre = openUserCentre(ball);

        // The game box signs the other account in and hands it back
        ResolveInfo box = new ResolveInfo();
        // Registers an activity for the switch action so the package manager resolves nav_right's
        // intent.
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "SwitchUser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.SWITCH_USER"), box);
        centre.findViewById(ResourceUtils.getId("nav_right")).performClick();
        Intent request = shadowOf(centre).getNextStartedActivityForResult().intent;
        assertEquals("com.m4399.gamecenter.action.SWITCH_USER", request.getAction());
        String uid2 = play.server.login.account("player2").getString("uid");
        // The result carries what the SDK needs to sign player2 in: the refresh token, the account
        // type and the uid.
        shadowOf(centre).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("refresh_token", play.server.login.refreshTokenFor("player2"))
                .putExtra("account_type", "4399").putExtra("uid", uid2));

        play.until(() -> play.manager().remainSeconds > 0);
        assertEquals(uid2, OperateCenter.getInstance().getCurrentAccount().getUid());
        int remain = play.manager().remainSeconds;
        // Expects 600 less the few seconds the switch took, within 5 s either way.
        assertEquals(595, remain, 5);
        assertEquals(LOGO, BallPlay.icon(ball));
        assertNotNull(play.ball());
    }
}
