package cn.m4399.operate;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.ServerStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in on loopback and the SDK initialised against it, as a game does.
 */
public class TestSdk {

    /**
     * This is the game key every test's config sends to the server.
     */
    public static final String GAME_KEY = "40027";

    static {
        // A phone's runtime always has a default handler for uncaught exceptions (it ends the app), which
        // the SDK's CrashHandler passes crashes on to; a JVM has none, and a second init would then chain
        // CrashHandler to itself. This one prints the crash as the JVM does.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    System.err.print("Exception in thread \"" + t.getName() + "\" ");
                    e.printStackTrace();
                }
            });
        }
    }

    /** Starts the server stand-in on a free loopback port and points the SDK at it. */
    public static ServerStandIn startServer() throws Exception {
        // Port 0 lets the system pick a free port. The base URL is read after start so it holds
        // the real port.
        ServerStandIn server = new ServerStandIn().start(0);
        System.setProperty("m4399.api.base", server.getBaseUrl());
        return server;
    }

    /** Grants the permissions the SDK asks for, as the phone's user would. */
    public static void grantPermissions() {
        // Granting these up front keeps init from opening the permission activity. QuitGameTest
        // covers the refusals.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS);
    }

    /** Idles the main looper until the condition holds (loopj answers there), for at most 15 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time, so idleFor calls elsewhere do not use
        // it up.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // The timeout check runs before each idle, so a condition that never holds fails here
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the network threads move forward between idles.
            Thread.sleep(10);
        }
    }

    /** Idles until the reference is set and returns it. */
    public static <T> T await(final AtomicReference<T> ref) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        });
        return ref.get();
    }

    /** A game activity with the SDK initialised on it: permissions granted, init answered. */
    public static FragmentActivity initSdk(OperateCenter.OnInitGloabListener listener) throws Exception {
        grantPermissions();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(new OperateCenterConfig.Builder(activity).setGameKey(GAME_KEY).build());
        // await waits for a non-null value, so init has to report a non-null User, even on
        // failure, or this times out.
        final AtomicReference<User> inited = new AtomicReference<>();
        final OperateCenter.OnInitGloabListener game = listener;
        // The wrapper lets tests pass a null listener while still waiting for the init answer.
        center.init(activity, new OperateCenter.OnInitGloabListener() {
            @Override
            public void onInitFinished(boolean isOK, User user) {
                inited.set(user);
                if (game != null) {
                    game.onInitFinished(isOK, user);
                }
            }

            @Override
            public void onUserAccountLogout(boolean isOn, int code) {
                if (game != null) {
                    game.onUserAccountLogout(isOn, code);
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isOk, User current) {
                if (game != null) {
                    game.onSwitchUserAccountFinished(isOk, current);
                }
            }
        });
        // This returns only after onInitFinished has been called.
        assertNotNull(await(inited));
        return activity;
    }

    /** Signs in through OperateCenter.login and the login page; returns the user the game is told of, null unless 16. */
    public static User login(FragmentActivity game, String name) throws Exception {
        final AtomicReference<User[]> answer = new AtomicReference<>();
        OperateCenter.getInstance().login(game, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean isOk, int resultCode, User user) {
                // The array marks that the answer arrived even when the user is null, because
                // await needs a non-null reference.
                answer.set(new User[]{resultCode == 16 ? user : null});
            }
        });
        signIn(openLoginPage(game), name);
        return await(answer)[0];
    }

    /** Waits for the login page the SDK starts on the game (passing other pages by) and opens it, as the system would. */
    public static LoginActivity openLoginPage(final FragmentActivity game) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Started activities without a component, or for other classes, are taken off the
                // queue and skipped.
                while ((next = shadowOf(game).peekNextStartedActivity()) != null && (next.getComponent() == null
                        || !LoginActivity.class.getName().equals(next.getComponent().getClassName()))) {
                    shadowOf(game).getNextStartedActivity();
                }
                // The matching intent is left on the queue so the build below takes it.
                return next != null;
            }
        });
        // The page is built from the SDK's own intent, so its login_url extra is present.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Plays the login page as its WebView would: the name is typed into the stand-in's sign-in form,
     * the page ends on the callback URL and its body goes to the LoginNativeInterface bridge.
     */
    public static void signIn(LoginActivity page, String name) throws Exception {
        String form = http(page.getIntent().getStringExtra("login_url"), null);
        // The form's action attribute is the URL the sign-in is posted to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        assertTrue(form, action.find());
        // The name is URL-encoded. An empty name posts "username=".
        String callback = http(action.group(1), "username=" + URLEncoder.encode(name, "UTF-8"));
        // DOTALL lets the body span several lines.
        Matcher body = Pattern.compile("<body>(.*)</body>", Pattern.DOTALL).matcher(callback);
        assertTrue(callback, body.find());

        WebView web = (WebView) page.findViewById(ResourceUtils.getViewId("webview_browser"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Page start and finish are played in a WebView's order before the body goes to the
        // bridge.
        client.onPageStarted(web, action.group(1), null);
        client.onPageFinished(web, action.group(1));
        ((LoginUrlHandler) shadowOf(web).getJavascriptInterface("LoginNativeInterface")).parseLoginResponse(body.group(1));
    }

    /** GETs the URL, or POSTs the form when given; returns the page. */
    public static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            // The server reads the post as a URL-encoded form.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            // Closing the stream sends the body before the response is read.
            out.close();
        }
        // HttpURLConnection throws here for a 4xx or 5xx status, so a failed page fails the test.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // Pages are decoded as UTF-8, matching the encoding of the posted form.
        return bytes.toString("UTF-8");
    }
}
