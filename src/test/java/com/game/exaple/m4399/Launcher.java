package com.game.exaple.m4399;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.m4399.operate.config.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: it asserts nothing): with the server stand-in on loopback it opens the
 * example game under Robolectric, presses init and prints the screen's texts.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ServerStandIn server = new ServerStandIn().start(0);
        // Set before the game is built and init is pressed, so the SDK's requests go to this
        // server.
        System.setProperty(ApiUrls.BASE_PROPERTY, server.getBaseUrl());
        try {
            // The phone's user allows what the SDK asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
            MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

            // The result of press is ignored. If no view has this text, nothing is clicked and the
            // wait below runs out.
            press(game.findViewById(android.R.id.content), "初始化");
            // The answers come on the main looper; wait for the first, at most 15 s
            long end = System.currentTimeMillis() + 15000;
            // Robolectric runs posted main-looper tasks only when idled. The sleep lets the
            // network threads get on. After 15 s the screen is printed even with no answer.
            while (game.getAnswers().length() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            System.out.println("== " + game.getTitle() + " (server stand-in " + server.getBaseUrl() + ")");
            print(game.findViewById(android.R.id.content));
        } finally {
            // Stops the server even when building or pressing throws.
            server.stop();
        }
    }

    // Clicks the button with this text, as the player would
    private static boolean press(View view, String text) {
        // Any TextView with this exact text matches, not only buttons. The search is depth first,
        // and only the first match is clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (press(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Prints every text on the screen, top to bottom; buttons in brackets
    private static void print(View view) {
        // Button extends TextView, so it is told apart inside this branch. Empty buttons still
        // print as "[]", while empty plain texts are skipped.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof Button) {
                System.out.println("[" + text + "]");
            } else if (text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
