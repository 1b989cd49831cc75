package cn.m4399.recharge.core;

import android.content.Context;

import cn.m4399.recharge.control.request.BalanceRequest;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;

/**
 * 执行一个请求，可在请求期间显示进度框，结束后回调结果
 */
public class RequestTask<T> {
    public static final int SHOW_DIALOG = 1;

    private Context context;
    private BalanceRequest request;
    private Callback<T> callback;

    public RequestTask(Context context, BalanceRequest request, Callback<T> callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    /**
     * With SHOW_DIALOG a progress dialog with msg stays up until the request answers.
     */
    public void execute(int mode, String msg) {
        // The dialog is shown before the request is sent, so it is already up if the answer comes
        // back at once. Other modes show no dialog.
        final FtnnProgressDialog dialog = mode == SHOW_DIALOG ? FtnnProgressDialog.show(context, msg) : null;
        request.send(new Callback<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(boolean success, int code, String desc, String data) {
                // The dialog goes away before the callback runs, on success and on failure alike.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The cast is unchecked: data is always the request's String, so a T other than
                // String fails only where the caller uses it.
                callback.onResult(success, code, desc, (T) data);
            }
        });
    }

    public interface Callback<T> {
        void onResult(boolean success, int code, String desc, T data);
    }
}
