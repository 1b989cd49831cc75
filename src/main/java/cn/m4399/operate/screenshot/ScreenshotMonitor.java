/*
 * Watches the internal and external image tables of MediaStore and reacts when the newest image
 * looks like a screenshot. The constructor registers one MediaStoreObserver per table. When
 * notified, each observer checks that game info exists, sharing is enabled and a user is logged
 * in, then calls checkLatestImage for its own table. checkLatestImage reads the most recently
 * added row and passes its path to onScreenshotTaken, which tests the path against
 * SCREENSHOT_KEYWORDS. On a match the path is stored with ImageSaver and message 2002 is posted to
 * mHandler, which calls DialogShareWorn.showOnce.
 */
package cn.m4399.operate.screenshot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.ui.widget.DialogShareWorn;
import cn.m4399.operate.user.GameInfo;

public class ScreenshotMonitor {
    private Context mContext;
    /**
     * Every entry is lowercase because isScreenshot lowercases the path before the substring test.
     * The final entry has no letter case and is compared as written.
     */
    private static final String[] SCREENSHOT_KEYWORDS = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            "截屏"
    };
    /**
     * Only the file path and date-taken columns are fetched. checkLatestImage looks both up by
     * name, so their order here does not matter.
     */
    private static final String[] PROJECTION = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};

    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that creates this
     * monitor. That thread must have a Looper, and both the observer callbacks and the dialog run
     * on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    DialogShareWorn.showOnce();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public ScreenshotMonitor(Context context) {
        this.mContext = context;
        internalObserver = new MediaStoreObserver(mContext,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
        externalObserver = new MediaStoreObserver(mContext,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);
        mContext.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, false,
                internalObserver);
        mContext.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                externalObserver);
    }

    /**
     * Keeps the URI it was registered for, so a change in one table is answered by querying that
     * same table. Passing the handler to super makes onChange run on the handler's thread instead
     * of a binder thread.
     */
    private class MediaStoreObserver extends ContentObserver {
        private Uri contentUri;

        public MediaStoreObserver(Context context, Uri contentUri, Handler handler) {
            super(handler);
            mContext = context;
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("4399SDK", "current thread：" + Thread.currentThread() + "=mContentUri==" + contentUri.toString());
            final GameInfo gameInfo = SdkContext.getInstance().getGameInfo();
            // With no game info, sharing turned off or no logged-in user, the change is ignored
            // and no query is made.
            if (gameInfo != null && gameInfo.getShareEnabled() && AccountCenter.isLogin()) {
                checkLatestImage(contentUri);
            }
        }
    }

    /**
     * Sorting by date_added descending and taking the first row picks the newest image in the
     * table. A null cursor ends the check. Any exception, including a NullPointerException from a
     * null path reaching isScreenshot, is printed and swallowed, and the finally block closes the
     * cursor on every route.
     */
    private void checkLatestImage(Uri uri) {
        Cursor cursor = null;
        String data;
        try {
            cursor = mContext.getContentResolver().query(uri, PROJECTION,
                    null, null, "date_added desc");
            if (cursor == null) {
                return;
            }
            // An empty table makes moveToFirst return false, so nothing is reported.
            if (cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                data = cursor.getString(dataColumn);
                long dateTaken = cursor.getLong(dateTakenColumn);
                onScreenshotTaken(data, dateTaken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void onScreenshotTaken(String data, long datetaken) {
        if (isScreenshot(data, datetaken)) {
            Log.d("4399SDK", data + " " + datetaken);
            // The path is stored before the message is posted, so it is already set when the
            // handler processes 2002.
            ImageSaver.setFilePath(data);
            mHandler.sendEmptyMessage(2002);
        } else {
            Log.d("4399SDK", "Not screenshot event");
        }
    }

    /**
     * Matches if any keyword appears anywhere in the lowercased path. For example,
     * ".../Pictures/Screenshots/Screenshot_01.png" contains "screenshot" and matches, while
     * ".../DCIM/Camera/IMG_01.jpg" does not.
     */
    private boolean isScreenshot(String data, long datetaken) {
        boolean matched = false;
        String path = data.toLowerCase();
        for (String keyword : SCREENSHOT_KEYWORDS) {
            if (path.contains(keyword)) {
                matched = true;
                break;
            }
        }
        return matched;
    }
}
