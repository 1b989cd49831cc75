package cn.m4399.operate.util;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.config.SdkContext;
import standin.InitHandlers;
import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An uncaught exception in the SDK leaves a crash log, which the next init uploads and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    private ServerStandIn server;

    @After
    public void stop() {
        server.stop();
    }

    // An uncaught exception on a game thread
    private static void crashInTheSdk() throws InterruptedException {
        // A plain thread, so the exception reaches the default uncaught handler.
        Thread game = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash in the sdk");
            }
        });
        game.start();
        // The uncaught handler runs on the dying thread, so join returns only after the log is
        // written.
        game.join();
    }

    @Test
    public void crashLogIsUploadedAtNextInitAndDeletedAfterTheAnswer() throws Exception {
        server = TestSdk.startServer();
        TestSdk.initSdk(null);
        crashInTheSdk();

        // Each test expects its crash to leave the only file in the log directory.
        final File log = new File(CrashHandler.logDir).listFiles()[0];
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("device_model_version=" + SdkContext.getInstance().getDeviceInfo().getModelVersion() + "\n"));
        assertTrue(text.contains("app_game_key=" + TestSdk.GAME_KEY + "\n"));
        assertTrue(text.contains("error_msg=java.lang.IllegalStateException: crash in the sdk"));

        // An answer that is no JSON keeps the log for the next init
        server.override(InitHandlers.REPORT_INDEX, "busy");
        TestSdk.initSdk(null);
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequests(InitHandlers.REPORT_INDEX).size() == 1;
            }
        });
        // The request has been seen. The sleep and the idle let its answer be handled before the
        // check that the file still exists.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.exists());

        // null restores the normal answer, after which the log is deleted.
        server.override(InitHandlers.REPORT_INDEX, null);
        TestSdk.initSdk(null);
        TestSdk.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !log.exists();
            }
        });
        // The upload carries the file's text unchanged.
        assertEquals(text, server.getInitHandlers().crashLogs.get(0));
    }

    @Test
    public void crashBeforeTheUserInfoExistsIsLoggedToo() throws Exception {
        server = TestSdk.startServer();
        TestSdk.initSdk(null);
        // as while setup still waits for the permissions
        SdkContext.getInstance().setUserInfo(null);
        crashInTheSdk();

        File log = new File(CrashHandler.logDir).listFiles()[0];
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Without user info, the user_id line is still written, only empty.
        assertTrue(text, text.contains("user_id=\n"));
        assertTrue(text, text.contains("error_msg=java.lang.IllegalStateException: crash in the sdk"));
        // Deleted so that listFiles()[0] in the next test finds its own log.
        log.delete();
    }
}
