/*
 * Captures one frame of the screen through the platform media projection API and hands it to
 * ImageSaver. The caller first starts the system consent screen with requestPermission, then
 * passes the returned result code and data to capture, which mirrors the screen into an
 * ImageReader through a virtual display. Projection, reader and teardown callbacks run on a
 * private looper thread created in the constructor. The first frame is cropped and saved, and
 * stopCapture then triggers ProjectionCallback, which releases the display, reader and rotation
 * listener. A rotation change before that rebuilds the display at the new size.
 */
package cn.m4399.operate.screenshot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.config.SdkContext;

import java.nio.ByteBuffer;

/**
 * 提供截屏功能
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapturer {

    /**
     * Static, so it is shared by all instances and holds whichever projection was started last.
     */
    private static MediaProjection projection;
    private int densityDpi;
    private Display display;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private MediaProjectionManager projectionManager;
    private Handler mHandler;
    private Activity activity;
    private ImageReader.OnImageAvailableListener imageListener;
    private RotationListener orientationListener;
    private int rotation;
    private int width, height;

    /**
     * Set once the first frame has been handled so frames still arriving before teardown are
     * ignored.
     */
    private boolean captured;

    public ScreenCapturer(final Activity activity) {
        this.activity = activity;
        projectionManager = (MediaProjectionManager) activity.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);

        // Background thread whose looper backs mHandler; mHandler is assigned only once this
        // thread has run, and every projection, reader and teardown callback is posted to it.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();

    }

    /**
     * Turns the consent result into a projection; if the platform returns null nothing is set up,
     * so no frame arrives and the callback is never called.
     */
    private void startProjection(int resultCode, Intent data, ImageReader.OnImageAvailableListener
            imageListener) {
        projection = projectionManager.getMediaProjection(resultCode, data);
        this.imageListener = imageListener;
        if (projection != null) {
            densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
            display = activity.getWindowManager().getDefaultDisplay();

            // The onStop of this callback does all teardown, posted on the same handler thread as
            // the frame callbacks.
            projection.registerCallback(new ProjectionCallback(), mHandler);
            createVirtualDisplay();
            orientationListener = new RotationListener(activity);
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }
    }

    /**
     * Opens the system consent dialog; its result arrives in the given activity's onActivityResult
     * under SCREEN_CAPTURE_REQUEST_CODE, and that result code and data are what capture expects.
     */
    public void requestPermission(Activity activity) {
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                AuthActivity.SCREEN_CAPTURE_REQUEST_CODE);
    }

    /**
     * Posted to the projection thread so the stop runs in order with frame and teardown work;
     * projection.stop leads to ProjectionCallback.onStop.
     */
    public void stopCapture() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (projection != null) {
                    projection.stop();
                }
            }
        });
    }

    /**
     * Sizes the reader and virtual display to the current display size, so after a rotation width
     * and height swap, for example 1080x1920 becoming 1920x1080; the reader holds at most two
     * RGBA_8888 frames.
     */
    private void createVirtualDisplay() {
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay("screencap", width, height,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(), null, mHandler);
        // The listener is kept in a field because each rebuilt reader after a rotation needs it
        // attached again.
        imageReader.setOnImageAvailableListener(imageListener, mHandler);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void capture(int resultCode, Intent data, final ScreenshotController.CaptureCallback callback) {
        // Reset on every capture so the first frame of the new projection is accepted.
        captured = false;
        startProjection(resultCode, data,
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // Frames keep arriving until teardown completes; only the first is
                        // processed.
                        if (captured) return;
                        stopCapture();
                        Bitmap result = null;
                        Image image = reader.acquireLatestImage();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows can be padded: with width 1080, pixelStride 4 and rowStride 4352,
                        // rowPadding is 32 bytes, which is 8 extra pixels per row.
                        int rowPadding = rowStride - pixelStride * width;
                        // The temporary bitmap is widened by the padding (1088 pixels in that
                        // example) so copyPixelsFromBuffer consumes whole padded rows, then
                        // cropped back to width by height.
                        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config
                                .ARGB_8888);
                        bitmap.copyPixelsFromBuffer(buffer);
                        result = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        image.close();

                        if (result != null) {
                            // Saved through the application context; ImageSaver reports success or
                            // failure to the callback.
                            ImageSaver.save(SdkContext.getInstance().getAppContext(), result, callback);
                        }
                        captured = true;
                    }
                });
    }

    /**
     * Releases the virtual display, detaches and closes the reader, disables rotation tracking and
     * unregisters itself, all on the handler thread; the null checks cover members that were never
     * created.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (imageReader != null) {
                        // The listener is cleared before close so no frame callback runs against a
                        // closed reader.
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }
                    if (orientationListener != null) {
                        orientationListener.disable();
                    }
                    projection.unregisterCallback(ProjectionCallback.this);
                }
            });
        }
    }

    /**
     * Reads the display rotation on each orientation event and rebuilds the virtual display and
     * reader only when that value changes, so later frames match the new screen dimensions.
     */
    private class RotationListener extends OrientationEventListener {
        RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int rotation = display.getRotation();
            // The rotation field starts at 0, so the first event while the screen is already
            // rotated also triggers a rebuild.
            if (rotation != ScreenCapturer.this.rotation) {
                ScreenCapturer.this.rotation = rotation;
                try {
                    // Recreate the virtual display so it picks up the new screen size
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (imageReader != null) {
                        imageReader.setOnImageAvailableListener(null, null);
                        imageReader.close();
                    }
                    createVirtualDisplay();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
