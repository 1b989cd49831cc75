/*
 * Starts a file download through the system DownloadManager into the public Downloads directory,
 * showing a toast on success or when external storage is missing. If enqueuing throws, it instead
 * opens the URL with an ACTION_VIEW intent so another app can handle it. getDownloadDir only gates
 * the download; the directory it returns is not used for the destination.
 */
package cn.m4399.operate.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.io.File;


public class DownloadHelper {
    public static void download(Context context, String url) {
        // A null context or empty URL is logged and ignored, with no user feedback.
        if (context == null || TextUtils.isEmpty(url)) {
            Logger.info("context is null or url is empty,can't download");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (null != getDownloadDir()) {
            String filename = url.substring(url.lastIndexOf('/'));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            request.setDescription(ResourceUtils.getString("m4399_ope_usercenter_download_dest_tip"));
            // Notification visibility is set only above API level 11.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                downloadManager.enqueue(request);
                Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_tips"), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // fall back to letting another app open the url
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }


        } else {
            Toast.makeText(context, ResourceUtils.getString("m4399_ope_usercenter_download_error_no_storage"), Toast.LENGTH_LONG).show();
        }


    }

    private static File getDownloadDir() {
        // Returns null when external storage is not mounted or the Downloads directory neither
        // exists nor can be created.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dest.exists() || dest.mkdirs()) {
                return dest;
            }
        }
        return null;
    }
}
