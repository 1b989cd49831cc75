package com.game.exaple.m4399;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.sdk.Platform;
import com.belvazo.msdk.api.sdk._4399;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * The example game: it does the aggregator host's part and no more. It creates the adapter, each
 * button makes one of the host's calls on it through Platform, and the text below the buttons
 * shows every answer its listeners give.
 */
public class MainActivity extends FragmentActivity {

    public static final String APP_ID = "1001";
    public static final String GAME_KEY = "40027";
    public static final String GAME_NAME = "示例游戏";

    private Platform platform;
    private TextView answers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Portrait (landScape 0), debug on
        platform = new _4399(this, new InitBean(APP_ID, GAME_KEY, GAME_NAME, 0, 1), listener("初始化"));
        // Set before the init button can be pressed, so answers the SDK gives after init still
        // reach the text.
        platform.setBack2GameListener(listener("返回游戏"));
        platform.setSwitchAccountListener(listener("悬浮窗切换账号"));

        addButton(layout, "初始化", () -> platform.init(this));
        addButton(layout, "登录", () -> platform.login(this, listener("登录")));
        addButton(layout, "切换账号", () -> platform.changeAccount(this, listener("切换账号")));
        addButton(layout, "充值", this::pay);
        addButton(layout, "退出", () -> platform.showExitDailog(this, listener("退出")));
        addButton(layout, "角色信息", this::submitRoleInfo);
        // With this button, the adapter's onDestroy can run twice: here, and again when the
        // activity is destroyed.
        addButton(layout, "销毁", () -> platform.onDestroy());

        answers = new TextView(this);
        layout.addView(answers);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Stops the SDK before the activity itself goes.
        platform.onDestroy();
        super.onDestroy();
    }

    public TextView getAnswers() {
        return answers;
    }

    private void pay() {
        // Both order ids carry the press time, so each press makes new ids. Two presses in the
        // same millisecond would share them.
        long now = System.currentTimeMillis();
        // The host's order: game order id, product id, coin name, server id and name, extra, role id,
        // name and level, amount in yuan, coins per yuan, the host's order id, and the product JSON
        platform.pay(this, "g" + now, "p60", "元宝", "1", "一区", "", "10001", "勇者", 1, 6f, 10, "m" + now,
                "{\"productName\":\"60元宝\"}", listener("充值"));
    }

    private void submitRoleInfo() {
        // Only the server id is given.
        HashMap<String, String> role = new HashMap<String, String>();
        role.put("serverId", "1");
        platform.submitRoleInfo(role);
    }

    private void addButton(LinearLayout layout, String text, final Runnable call) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> call.run());
        layout.addView(button);
    }

    /**
     * Keys are sorted so an answer prints the same way on every run.
     */
    private SQResultListener listener(final String call) {
        return new SQResultListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                StringBuilder text = new StringBuilder(call + ": 成功");
                for (String key : new TreeSet<String>(bundle.keySet())) {
                    text.append(" ").append(key).append("=").append(bundle.get(key));
                }
                show(text.toString());
            }

            @Override
            public void onFailture(int code, String msg) {
                show(call + ": 失败 " + code + " " + msg);
            }
        };
    }

    /**
     * No leading newline, so the text stays empty until the first answer. The Launcher waits on
     * that.
     */
    private void show(String answer) {
        answers.append(answers.length() == 0 ? answer : "\n" + answer);
    }
}
