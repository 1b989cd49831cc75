/*
 * Shows a web page inside a dialog and waits for the page to load before displaying it. The
 * constructor starts loading into a WebView that is not yet attached and prepares the dialog
 * builder. showDialog sizes and creates the dialog. onPageFinished then puts the WebView into the
 * container and shows the dialog. If the page finishes before showDialog has run, dialog is still
 * null and that callback shows nothing.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 通用 h5 dialog
 */
public class CouponWebDialog {
    private Context mContext = null;
    private BaseDialog.Builder dialogBuilder = null;
    private BaseDialog dialog = null;
    private WebView webView = null;
    private LinearLayout webContainer = null;

    /**
     * @param mContext   上下文
     * @param dialogTitle 弹窗标题
     * @param url        h5 页面链接（不含 http://）
     * @param cancelable 是否可取消
     */
    public CouponWebDialog(Context mContext, String dialogTitle, String url, boolean cancelable) {
        this.mContext = mContext;
        // Inflated with no parent; the builder below makes it the dialog's content view.
        webContainer = (LinearLayout) LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_contain_web_page"), null);
        webView = new WebView(mContext);
        ViewGroup.LayoutParams webLayoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        webView.setLayoutParams(webLayoutParam);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A cached copy is used when one exists, and the network only otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.loadUrl("http://" + url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (webContainer != null && webView != null)
                    webContainer.addView(webView);
                if (dialog != null)
                    dialog.show();
            }

            // Every navigation started inside the page goes to an external ACTION_VIEW intent, and
            // returning true keeps the WebView on the current page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用外部浏览器跳转
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
                return true;
            }
        });

        dialogBuilder = new BaseDialog.Builder(mContext);
        dialogBuilder.setTitle(dialogTitle, cancelable)
                .setCancelable(cancelable).setContentView(webContainer);
    }

    /**
     * 弹出 dialog
     */
    public void showDialog() {
        Context appContext = OperateCenter.getInstance().getConfig().getAppContext();
        // The width comes from a dimension resource read through the application context; the
        // height wraps the content.
        int width = appContext.getResources().getDimensionPixelSize(ResourceUtils.getIdentifier("m4399_rec_page_width", "dimen"));
        dialogBuilder.setSize(new Pair<Integer, Integer>(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This only creates the dialog; it becomes visible in onPageFinished.
        dialog = dialogBuilder.create();
    }
}
