/*
 * Default handlers for CustomWebFragment's web view events. Page and resource events are only
 * logged, URL loading is never overridden, SSL errors are put to the user in a dialog, and closing
 * the web view hides the fragment's back button. Every method takes the fragment as its first
 * argument, and the class and its methods are public and non-final, so a subclass can override any
 * single handler and act on that fragment.
 */
package cn.m4399.operate.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class WebFragmentCallback {
    /**
     * WebViewClient回调
     */
    public boolean shouldOverrideUrlLoading(CustomWebFragment fragment, WebView view, String url) {
        // Returning false lets the WebView load the URL itself; an override that returns true
        // takes over the navigation.
        return false;// 继续加载
    }

    public void onPageStarted(CustomWebFragment fragment, WebView view, String url, Bitmap favicon) {
        Logger.debug("onPageStarted:URL=" + url);
    }

    public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
        Logger.debug("onPageFinished:URL=" + url);
    }

    public void onLoadResource(CustomWebFragment fragment, WebView view, String url) {
        Logger.debug("onLoadResource:URL=" + url);
    }

    public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl) {
        Logger.debug("onReceivedError:errorCode=" + errorCode + ";description=" + description + ";failingUrl=" + failingUrl);
    }

    /**
     * SSL证书错误，由用户选择继续加载或取消
     */
    public void onReceivedSslError(final CustomWebFragment fragment, WebView view, final SslErrorHandler handler, SslError error) {
        // The SslErrorHandler must be told to proceed or cancel; each dialog button calls exactly
        // one of them and then dismisses the dialog.
        new AlertDialog.Builder(view.getContext())
                .setTitle(ResourceUtils.getString("m4399_ope_ssl_error"))
                .setMessage(ResourceUtils.getString("m4399_ope_ssl_error_code"))
                .setPositiveButton(ResourceUtils.getString("m4399_ope_continue"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(ResourceUtils.getString("m4399_ope_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

        // Logged right after show returns, since the dialog does not block; error is dereferenced
        // here, so it must be non-null.
        Logger.debug("onReceivedSslError:error=" + error.toString());
    }

    public void onCloseWebView(CustomWebFragment fragment) {
        // A null fragment is tolerated and the log line is still written.
        if (fragment != null) {
            fragment.hideBackButton();
        }
        Logger.info("onCloseWebView");
    }
}
