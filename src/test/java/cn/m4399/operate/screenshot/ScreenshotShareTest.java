package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.DialogShareWorn;
import cn.m4399.recharge.utils.common.ResourceUtils;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screenshot sharing: the media store's new screenshot, the capture from the user centre, the share
 * channels and the saving of a captured frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareTest {

    /** The host's media store: the rows the test puts there, newest first; like Android 11+ it refuses LIMIT in the sort order. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows stay in insertion order; the query reads them backwards, so the newest row comes
         * first.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Like Android 11 and later, a LIMIT in the sort order is refused, so the screenshot
            // lookup under test has to cap its results some other way.
            if (sortOrder != null && sortOrder.toLowerCase().contains("limit")) {
                throw new IllegalArgumentException("Invalid token LIMIT");
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walks from the last inserted row down to the first, which gives newest-first order.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) {
                    // A column a row never set comes out as null in the cursor.
                    row[j] = rows.get(i).get(projection[j]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // This change notification is the only signal a content observer on the media store
            // gets; without it no banner would appear.
            getContext().getContentResolver().notifyChange(uri, null);
            // Ids count from 1: the first inserted row gets id 1, the second id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ServerStandIn server;
    private FragmentActivity game;

    @Before
    public void start() throws Exception {
        // The static flag outlives a single test, so it is reset here to keep an earlier test's
        // dialog from carrying over.
        ShareDialog.showing = false;
        server = TestSdk.startServer();
        // This is the download page the game-box channel test expects to see opened.
        server.getInitHandlers().popwindowConfig.put("gamestore_download_url", server.getBaseUrl() + "/gamebox.apk");
        // Registered before the SDK starts, so every resolver call the SDK makes on the media
        // authority reaches these rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        game = TestSdk.initSdk(null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String login() throws Exception {
        String uid = TestSdk.login(game, "player1").getUid();
        // Drains the activities the sign-in started, so later reads of the started-activity queue
        // only see what the test itself triggers.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // pages the sign-in opened on the game
        }
        return uid;
    }

    private void takePicture(String path) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, path);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Advances the main looper's clock by 700 ms, so work the change notification posted,
        // delayed or not, runs before the test looks for the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static TextView text(Dialog dialog, String id) {
        return (TextView) dialog.findViewById(ResourceUtils.getId(id));
    }

    @Test
    public void screenshotInMediaStoreShowsBannerThenShareDialog() throws Exception {
        login();
        String path = Environment.getExternalStorageDirectory() + "/Pictures/Screenshots/Screenshot_1.png";
        takePicture(path);

        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner instanceof DialogShareWorn);
        assertTrue(banner.isShowing());
        assertEquals("你刚刚截了一张图", text(banner, "common_tv").getText().toString());
        assertEquals("5秒后关闭", text(banner, "close_tv").getText().toString());
        // The path the SDK records for sharing is the one inserted into the media store.
        assertEquals(path, ImageSaver.getFilePath());

        // Taking up the offer both dismisses the banner and opens the share dialog.
        text(banner, "get_tv").performClick();
        assertFalse(banner.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShareDialog.instance.isShowing());
    }

    @Test
    public void onlySignedInPlayersScreenshotsAreNoticed() throws Exception {
        // Not signed in yet, so even a screenshot-folder path raises no banner.
        takePicture("/sdcard/Pictures/Screenshots/Screenshot_2.png");
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogShareWorn);

        login();
        // Signed in, but a camera photo outside the screenshot folders raises no banner.
        takePicture("/sdcard/DCIM/Camera/IMG_3.jpg");
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogShareWorn);

        // With sharing turned off in the game info, even a screenshot path is ignored.
        SdkContext.getInstance().getGameInfo().setShareEnabled(false);
        takePicture("/sdcard/Pictures/截屏/4.png");
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogShareWorn);
    }

    @Test
    public void shareFromUserCentreAsksForTheCapture() throws Exception {
        login();
        ActivityController<UserCenterActivity> page = Robolectric.buildActivity(UserCenterActivity.class).setup();
        UserCenterActivity centre = page.get();
        centre.findViewById(ResourceUtils.getId("index_share")).performClick();
        assertTrue(centre.isFinishing());
        // Every intent the centre started stays queued after destroy; the loop below keeps only
        // the last one.
        page.pause().stop().destroy();
        Intent request = null;
        for (Intent started; (started = shadowOf(centre).getNextStartedActivity()) != null; ) {
            request = started;
        }
        assertEquals(AuthActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("screenshot_request", false));

        // The same request is replayed for both outcomes, and each pass builds a fresh activity
        // from it.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
            ShadowActivity.IntentForResult capture = shadowOf(auth).getNextStartedActivityForResult();
            // The capture request must come back under this code, because receiveResult routes the
            // answer by it.
            assertEquals(10086, capture.requestCode);
            shadowOf(auth).receiveResult(capture.intent, resultCode, new Intent());
            // Runs the main looper so the toast posted while handling the result is shown.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(resultCode == Activity.RESULT_OK ? "正在截屏…" : "截屏失败", ShadowToast.getTextOfLatestToast());
            // A granted capture keeps the activity alive while the frame is taken; a refused one
            // finishes it.
            assertEquals(resultCode != Activity.RESULT_OK, auth.isFinishing());
        }
        // The frame's share dialog closes the capture's activity with it
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
        // false leaves out the pick-a-screenshot warning; the warning test passes true.
        ShareDialog.show(auth, false);
        ShareDialog.instance.findViewById(ResourceUtils.getId("share_close")).performClick();
        assertTrue(auth.isFinishing());
    }

    @Test
    public void shareDialogListsInstalledChannelsAndSendsTheImage() throws Exception {
        String uid = login();
        // Each installed package adds its channel; the game-box channel is listed even without the
        // box, so the count is 1 + 2 = 3.
        for (String pkg : new String[]{"com.tencent.mobileqq", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        ImageSaver.setFilePath("/sdcard/Pictures/Screenshots/Screenshot_5.png");
        ShareDialog.show(game, false);
        GridView channels = (GridView) ShareDialog.instance.findViewById(ResourceUtils.getId("share_channel_gv"));
        assertEquals(3, channels.getAdapter().getCount());

        // Positions: 0 is the game box, 1 is QQ, 2 is the WeChat timeline.
        channels.performItemClick(null, 1, 0);
        Intent qq = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        // The image goes out as a file URI of the saved path.
        assertEquals(Uri.fromFile(new File(ImageSaver.getFilePath())), qq.getParcelableExtra(Intent.EXTRA_STREAM));
        channels.performItemClick(null, 2, 0);
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // No game box: the download dialog leads to the store page
        channels.performItemClick(null, 0, 0);
        Dialog download = ShadowDialog.getLatestDialog();
        // The right button accepts the offer and opens the web page on the configured download
        // URL.
        text(download, "base_dialog_right_btn").performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(CustomWebActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/gamebox.apk", store.getStringExtra("custom.web.url"));

        // With the game box the picture goes to its publish page
        Intent publish = new Intent("com.m4399.gamecenter.action.ZONE_PUBLISH");
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "com.m4399.gamecenter.ZonePublishActivity";
        // Once this intent resolves, the game box counts as installed.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(publish, box);
        channels.performItemClick(null, 0, 0);
        // The publish page is started from the application context rather than from the game, so
        // that is the queue read here.
        Intent zone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(publish.getAction(), zone.getAction());
        assertEquals(uid, zone.getStringExtra("uid"));
        assertEquals(ImageSaver.getFilePath(), zone.getStringExtra("share_img_path"));
    }

    @Test
    public void shareDialogWithTheWarningLetsThePlayerPickTheScreenshot() throws Exception {
        ShareDialog.show(game, true);
        TextView warn = (TextView) ShareDialog.instance.findViewById(ResourceUtils.getId("share_warn"));
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals("点击图片，选择要分享的截图", warn.getText().toString());
        ShareDialog.instance.findViewById(ResourceUtils.getId("share_img")).performClick();
        // The picture is chosen through ACTION_PICK, started for a result.
        assertEquals(Intent.ACTION_PICK, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void savingWritesThePngAndScansIt() throws Exception {
        final List<String> results = new ArrayList<>();
        ScreenshotController.CaptureCallback callback = new ScreenshotController.CaptureCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }
        };
        // Width and height differ, so checking the decoded height of 48 shows the frame was not
        // written rotated.
        Bitmap frame = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        ImageSaver.save(game, frame, callback);

        File saved = new File(ImageSaver.getFilePath());
        // The file lands directly in the public Pictures directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertEquals(48, BitmapFactory.decodeFile(saved.getPath()).getHeight());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Other broadcasts may come first; the media scan is the last one sent.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        // One success and no failure: the callback fired exactly once.
        assertEquals("[ok]", results.toString());
    }
}
