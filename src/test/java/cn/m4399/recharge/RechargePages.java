package cn.m4399.recharge;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recharge pages as the recharge tests reach them: the stand-in's pay_config with extra
 * channels, a signed-in player, OperateCenter.recharge and the pages it opens.
 */
public class RechargePages {
    public final ServerStandIn server;
    public FragmentActivity game;
    public final AtomicReference<String> finished = new AtomicReference<>();
    public ActivityController<RechargeActivity> controller;

    public RechargePages() throws Exception {
        server = TestSdk.startServer();
    }

    /** Adds a channel to pay_config: the amounts it takes ("10,50" or "1-500") and its SMS number. */
    public RechargePages channel(int sdkId, String name, String allowMoney, int timeout) throws Exception {
        // Replaces any channel of the same id. Rank and SMS number both come from the id: id 7
        // gives rank 7 and 10657.
        server.getInitHandlers().payConfig.getJSONObject("channels").put(String.valueOf(sdkId), new JSONObject()
                .put("sdk_name", name).put("name", name).put("sdk_rank", sdkId).put("sdk_allow_money", allowMoney)
                .put("sdk_telphone", "1065" + sdkId).put("sdk_finish_time", timeout).put("stat", 1));
        return this;
    }

    public RechargePages defaultChannel(int sdkId) throws Exception {
        server.getInitHandlers().payConfig.put("default_channel", sdkId);
        return this;
    }

    /**
     * Initialises the SDK and signs in a player of this uid through the login page; each uid is a
     * player of its own (the order history is kept by uid on the phone).
     */
    public RechargePages start(String uid) throws Exception {
        // Each start initialises the SDK anew and keeps the returned activity as the game.
        game = TestSdk.initSdk(null);
        // A uid of "5" becomes the account player5 carrying uid 5.
        server.login.addAccount("player" + uid).put("uid", uid);
        assertNotNull(TestSdk.login(game, "player" + uid));
        return this;
    }

    /** OperateCenter.recharge, then the pages it started. */
    public RechargeActivity recharge(int amount) throws Exception {
        // The listener writes "<success> <statusCode>" into finished.
        OperateCenter.getInstance().recharge(game, amount, "mark-1", "元宝",
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean success, int statusCode, String result) {
                        finished.set(success + " " + statusCode);
                    }
                });
        final AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity takes the intent off the queue, so the poll must keep what it
        // took.
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started.set(shadowOf(game).getNextStartedActivity());
                return started.get() != null;
            }
        });
        assertEquals(RechargeActivity.class.getName(), started.get().getComponent().getClassName());
        // setup drives the page through create, start and resume, as the system would.
        controller = Robolectric.buildActivity(RechargeActivity.class, started.get()).setup();
        return controller.get();
    }

    /** The main page's pay button with no channel picked opens the channel page; the player picks this one. */
    public static void payWithPickedChannel(RechargeActivity activity, int sdkId) {
        // With no channel picked, goto_pay starts the channel page.
        click(activity, "goto_pay");
        Intent channelPage = shadowOf(activity).getNextStartedActivity();
        // The pick is made in ChannelStore, so the result needs no data and carries null.
        ChannelStore.select(ChannelStore.indexOf(ChannelStore.findChannel(sdkId)));
        shadowOf(activity).receiveResult(channelPage, Activity.RESULT_OK, null);
    }

    public static Fragment current(FragmentActivity activity) {
        // Returns null while frag_content holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(ResourceUtils.getViewId("frag_content"));
    }

    /** Idles until the pages show a fragment of this class. */
    public static <T extends Fragment> T await(final FragmentActivity activity, final Class<T> page) throws Exception {
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isInstance(current(activity));
            }
        });
        return page.cast(current(activity));
    }

    public static View view(Activity activity, String id) {
        return activity.findViewById(ResourceUtils.getViewId(id));
    }

    public static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }
}
