package cn.m4399.operate;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The SDK's calls made before init answer through their not-initialised branches.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateCenterNotInitTest {

    /**
     * Answers are kept in call order, so a single string comparison checks both order and content.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void forgetInit() {
        // OperateCenter is a single instance shared across tests. Clearing its config puts every
        // call below on its not-initialised branch.
        OperateCenter.getInstance().setConfig(null);
    }

    @Test
    public void callsBeforeInitAnswerNotInitialised() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter center = OperateCenter.getInstance();
        OperateCenter.OnLoginFinishedListener login = new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isOk, int resultCode, User user) {
                answers.add("login " + isOk + " " + resultCode + " " + user);
            }
        };

        center.login(activity, login);
        center.switchAccount(activity, login);
        center.bindPhone(activity, new OperateCenter.OnPhoneBindResultListener() {
            @Override
            public void onPhoneBindResult(int code, String msg) {
                answers.add("bind " + code + " " + msg);
            }
        });
        center.checkBindPhoneState(new OperateCenter.OnCheckPhoneBindStateListener() {
            @Override
            public void onCheckPhoneBindState(int code, String msg) {
                answers.add("state " + code + " " + msg);
            }
        });

        // Login and switch both answer -153 with a null user. The phone calls answer -4 with a
        // message.
        assertEquals("[login false -153 null, login false -153 null, bind -4 SDK进程被杀, state -4 SDK进程被杀]",
                answers.toString());
        // Before init the current account is an empty one rather than null.
        assertEquals("", center.getCurrentAccount().getName());
        assertFalse(center.isLogin());
        assertFalse(center.removeCacheAccount("someone"));
        assertNull(center.getCacheAccounts());
        // There is no answer to check; the call only has to return without throwing.
        center.showGameForum(activity);
    }
}
