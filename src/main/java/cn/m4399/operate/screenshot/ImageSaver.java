/*
 * Writes a captured bitmap as a PNG into the public Pictures directory, records its absolute path
 * in a static field, asks the media scanner to index it, and then reports the outcome through the
 * capture callback. The static path is shared state: ShareDialog reads it to preview and send the
 * image, and can overwrite it with a picture picked from the gallery.
 */
package cn.m4399.operate.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {

    /**
     * Path of the latest image; null until a save or setFilePath runs, and set by save before the
     * write starts, so it changes even when writing then fails.
     */
    private static String filePath;

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static void save(Context context, Bitmap bitmap, ScreenshotController.CaptureCallback
            callback) {
        File locationFile =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!locationFile.exists()) {
            locationFile.mkdir();
        }
        // Millisecond timestamp names keep successive captures from overwriting each other unless
        // two land in the same millisecond.
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(locationFile, fileName);
        filePath = file.getAbsolutePath();
        Logger.debug("screenshot file's abosulute path:" ,file.getAbsolutePath());
        try {
            FileOutputStream output = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e("screenshot file not found");
            callback.onFailure();
            return;
        } catch (IOException e) {
            Logger.e("screenshot IOException");
            callback.onFailure();
            e.printStackTrace();
            return;
        }
        // Reached only after a successful write, so the media scanner is asked to index the new
        // file and the gallery can list it; both failure branches return before this.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile
                (file)));
        callback.onSuccess();
    }
}
