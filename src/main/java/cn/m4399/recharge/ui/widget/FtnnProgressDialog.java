/*
 * Loading dialog with a progress bar, a message and an optional cancel row. The message is kept in
 * a field so it can be set before onCreate inflates the layout, and onCreate applies it once the
 * text view exists. The views exist only after onCreate, which runs when the dialog is first
 * shown.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 加载中对话框
 *
 */
public class FtnnProgressDialog extends Dialog {

    private ProgressBar progressBar;

    private TextView messageView;

    private LinearLayout cancelView;
    /**
     * Holds the latest message so it survives until the layout exists.
     */
    private CharSequence message;

    public FtnnProgressDialog(Context context) {
        super(context,
                ResourceUtils.getStyleId("m4399RecProgressDialogStyle"));
    }

    public FtnnProgressDialog(Context context, CharSequence msg) {
        super(context,
                ResourceUtils.getStyleId("m4399RecProgressDialogStyle"));
        message = msg;
        // Before onCreate, messageView is null, so this only stores the text.
        setMessage(message);
    }

    public static FtnnProgressDialog show(Context context, CharSequence message) {
        FtnnProgressDialog dialog = new FtnnProgressDialog(context);
        dialog.setMessage(message);
        // The dialog shown by this method cannot be dismissed with back.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout is inflated here, not in the constructor, so every view field stays null
        // until the first show.
        setContentView(ResourceUtils.getLayout("m4399_progress_dialog"));
        progressBar = (ProgressBar) findViewById(ResourceUtils.getId(
                "pgd_progress"));
        messageView = (TextView) findViewById(ResourceUtils.getId(
                "pgd_message"));
        cancelView = (LinearLayout) findViewById(ResourceUtils.getId("pgd_cancel"));

        // Puts the message stored before creation into the newly found view.
        if (message != null) {
            setMessage(message);
        }
    }

    public void setMessage(CharSequence message) {
        if (messageView != null) {
            messageView.setText(message);
        }
        // Stored even when the view exists, so a later onCreate would show the same text.
        this.message = message;
    }

    public void showMessage(CharSequence message) {
        // On a dialog already showing, this only changes the text.
        this.setMessage(message);
        this.show();
    }

    public void setCancelListener(View.OnClickListener listener) {
        // cancelView is set only in onCreate, so this must come after the dialog has been shown.
        cancelView.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(listener);
    }
}
