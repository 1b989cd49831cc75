/*
 * Scans the crash handler's log directory for non-empty text files whose names start with a fixed
 * prefix, and builds a FileUploader for each one that targets the report URL. The callback
 * attached to each upload deletes that file only when the upload succeeds, so failed files stay on
 * disk for the next scan. The uploader field is overwritten for every file and so refers only to
 * the latest one.
 */
package cn.m4399.operate.log;

import android.util.Log;

import cn.m4399.operate.config.ApiUrls;
import cn.m4399.operate.util.CrashHandler;
import cn.m4399.operate.util.FileUploader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Description: 日志文件上传器
 * 
 */
public class LogUploader {
    // 上传文件类
    private FileUploader uploader;

    public void uploadLogFiles() {
        String path = CrashHandler.logDir;
        File logFileDir = new File(path);
        // A missing directory means nothing was ever logged, so the method returns before listing.
        if (!logFileDir.exists()) {
            Log.d("uploadLogFile ", "no error logDir");
            return;
        }
        File[] files = logFileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Empty files are skipped and never deleted, so a zero-length log stays in the
                // directory.
                return pathname.getName().startsWith("m4399OperateSDK")
                        && pathname.getName().endsWith(".txt")
                        && pathname.length() > 0;
            }
        });

        for (final File file : files) {
            try {
                // A FileNotFoundException for one file is printed and the loop moves on to the
                // remaining files.
                uploadFile(file);
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }

        }

    }

    private void uploadFile(final File file) throws FileNotFoundException {
        uploader = new FileUploader(ApiUrls.reportIndexUrl,
                file, new FileUploader.UploadCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Log.d("uploadLogFile ", "onSuccess" + json.toString());
                        // Deletion happens only in the success callback; onFailure leaves the file
                        // in place.
                        file.delete();
                    }

                    @Override
                    public void onFailure() {
                        Log.d("uploadLogFile ", "onFalure");
                    }
                });
    }


}
