package cn.m4399.operate.config;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.TestSdk;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.ServerStandIn;
import standin.ShareHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notices the online config asks for: the maintenance notice and the device reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnlineNoticeTest.LoadingWebView.class)
public class OnlineNoticeTest {

    /** A WebView whose pages finish loading, as a device's do. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // This calls the client's page start and finish callbacks. Robolectric's WebView
            // otherwise records the URL without calling the client.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    private ServerStandIn server;

    @Before
    public void start() throws Exception {
        server = TestSdk.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void maintenanceNoticeShowsItsPageAndIsCancelableAsConfigured() throws Exception {
        // This is the text the server's notice page serves.
        server.share.notice = "今晚停服维护";
        // Each pass inits again with the other cancelable value.
        for (int cancelable : new int[]{0, 1}) {
            // A state of 1 turns the maintenance notice on during init.
            server.getInitHandlers().operateConfig.put("game_mt_state", 1).put("game_mt_title", "停服公告")
                    .put("game_mt_content", ShareHandlers.noticeContent(server)).put("game_mt_cancelable", cancelable);
            TestSdk.initSdk(null);
            // Idling shows the notice that init posted.
            shadowOf(Looper.getMainLooper()).idle();

            Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice instanceof BaseDialog && notice.isShowing());
            assertEquals("停服公告", ((TextView) notice.findViewById(ResourceUtils.getId("base_dialog_default_title"))).getText().toString());
            // The notice page is the content area's first child, and its first child is the
            // WebView.
            ViewGroup page = (ViewGroup) ((ViewGroup) notice.findViewById(ResourceUtils.getId("base_dialog_main_content"))).getChildAt(0);
            assertEquals("http://" + ShareHandlers.noticeContent(server), shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());
            // game_mt_cancelable 1 gives a cancelable dialog, and 0 one the user cannot cancel.
            assertEquals(cancelable == 1, shadowOf(notice).isCancelable());
            // Closing it keeps the first notice from still showing during the second init.
            notice.dismiss();
        }
    }

    @Test
    public void deviceReportsArePostedWhenCollectSwitchAsks() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.nonLocalizedLabel = "微信";
        // The installed package gives the app-list report a known entry to look for.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        server.getInitHandlers().operateConfig.put("collect_switch", 1);
        // on wifi, whose name the phone may not tell
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Init is made on wifi, and the report's network type must say so.
        TestSdk.initSdk(null);
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two reports are expected: the app list and the device info.
                return server.getInitHandlers().deviceReports.size() == 2;
            }
        });

        JSONObject apps = null;
        JSONObject info = null;
        for (String report : server.getInitHandlers().deviceReports) {
            JSONObject json = new JSONObject(report);
            // The two reports are told apart only by the applications key.
            if (json.has("applications")) {
                apps = json;
            } else {
                info = json;
            }
        }
        assertEquals(TestSdk.GAME_KEY, info.getString("gameKey"));
        assertEquals("wifi", info.getJSONObject("currentNet").getString("type"));
        JSONArray applications = apps.getJSONArray("applications");
        boolean listed = false;
        for (int i = 0; i < applications.length(); i++) {
            JSONObject app = applications.getJSONObject(i);
            // One matching entry is enough. The rest of the list can hold anything.
            listed |= app.getString("appPkg").equals("com.tencent.mm") && app.getString("appName").equals("微信");
        }
        assertTrue(applications.toString(), listed);
    }
}
