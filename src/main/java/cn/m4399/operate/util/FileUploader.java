/*
 * POSTs the raw bytes of a file to a URL on a background thread and reports the parsed JSON reply
 * back on the main thread. Constructing a FileUploader starts the upload at once, so the file and
 * callback must be ready when the constructor runs. UploadThread reads the file, writes it to the
 * connection and reads the reply through readStream. It then posts a single onSuccess or onFailure
 * call to the callback through a main-looper Handler.
 */
package cn.m4399.operate.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FileUploader {
    private String uploadResult = "";
    private File mFile;
    private UploadCallback callback;
    private UploadThread uploadThread;
    /**
     * Checked before posting the result; when true, no callback is made.
     */
    private boolean cancelled = false;

    public FileUploader(String url, File file, UploadCallback callback) {
        this.mFile = file;
        this.callback = callback;
        // The thread starts inside the constructor, so there is no separate start call.
        uploadThread = new UploadThread(url);
        uploadThread.start();
    }

    /**
     * Declared as an inner class, so it reads mFile, callback and cancelled from the enclosing
     * uploader.
     */
    public class UploadThread extends Thread {
        String address;
        URL url = null;
        HttpURLConnection connect = null;
        JSONObject response = null;

        public UploadThread(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            super.run();
            try {
                url = new URL(address);
                // Both branches end with an HttpURLConnection; the https branch only casts through
                // the subclass.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    connect = https;
                } else
                    connect = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 6000 ms. A timeout is caught below and
                // leads to onFailure.
                connect.setConnectTimeout(6 * 1000);
                connect.setReadTimeout(6 * 1000);

                connect.setUseCaches(false);
                connect.setDoOutput(true);
                connect.setRequestMethod("POST");
                connect.setRequestProperty("Content-Type", "text/html");
                connect.setRequestProperty("Cache-Control", "no-cache");
                connect.setRequestProperty("Charsert", "UTF-8");
                connect.connect();
                OutputStream os = connect.getOutputStream();
                DataInputStream dis = new DataInputStream(
                        new FileInputStream(mFile));
                int byteCount = 0;
                byte[] buffer = new byte[1024];
                // Streams the file in 1024-byte chunks as the request body, with no multipart
                // wrapping.
                while ((byteCount = dis.read(buffer)) != -1) {
                    os.write(buffer, 0, byteCount);
                }
                dis.close();
                os.flush();
                os.close();
                connect.getInputStream();
                // Only an HTTP 200 reply is parsed. Any other status, an unreadable body or
                // non-JSON text leaves response null and yields onFailure.
                if (connect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] data = readStream(connect.getInputStream());
                    String result = new String(data, "UTF-8");
                    response = new JSONObject(result);
                }
            } catch (SocketTimeoutException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connect != null) {
                    connect.disconnect();
                }

                // deliver the result on the main thread
                if (!cancelled) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null)
                                callback.onSuccess(response);
                            else
                                callback.onFailure();
                            // Cleared after the one delivery, so the uploader no longer holds the
                            // caller's callback.
                            callback = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the stream to its end into memory, then closes both streams.
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    public interface UploadCallback {
        void onSuccess(JSONObject response);

        void onFailure();
    }
}
