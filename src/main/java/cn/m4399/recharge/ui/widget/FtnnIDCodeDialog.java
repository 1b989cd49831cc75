/*
 * Dialog that asks for a verification code. It shows a code image that the caller supplies as a
 * bitmap, an input box, and OK and Cancel buttons. The caller wires OK and taps on the image
 * through the listener setters, reads the typed text with getCode and can empty it with clearCode,
 * while Cancel simply dismisses.
 */
package cn.m4399.recharge.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class FtnnIDCodeDialog extends Dialog {

    private EditText codeInput;

    public FtnnIDCodeDialog(Context context) {
        super(context, ResourceUtils.getStyleId("m4399ConfirmTheme"));
        setContentView(ResourceUtils.getLayout("m4399_rec_dialog_request_verify"));
        // The setCanceledOnTouchOutside(true) further down overrides this, so the built dialog
        // closes on an outside touch as well as on back.
        setCanceledOnTouchOutside(false);

        setupCancelButton();

        // The input is cached here for getCode and clearCode; the other views are looked up again
        // on each call.
        codeInput = (EditText) findViewById(ResourceUtils.getId("id_edittext"));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setOkListener(android.view.View.OnClickListener listener) {
        // The listener goes on the LinearLayout container so the whole button area responds, and
        // the OK label is set each time this is called.
        LinearLayout okButton = (LinearLayout) findViewById(ResourceUtils.getId("alert_sure"));
        TextView okButtonTv = (TextView) findViewById(ResourceUtils.getId("alert_sure_tv"));
        okButtonTv.setText(ResourceUtils.getString("m4399_rec_ok"));
        if (okButton != null) {
            okButton.setOnClickListener(listener);
        }
    }

    private void setupCancelButton() {
        TextView cancelButton = (TextView) findViewById(ResourceUtils.getId("alert_cancel"));
        cancelButton.setText(ResourceUtils.getString("m4399_rec_cancel"));
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel only dismisses; no listener is told.
                    FtnnIDCodeDialog.this.dismiss();
                }
            });
        }
    }

    public void setCodeClickListener(android.view.View.OnClickListener listener) {
        ImageView codeImage = (ImageView) findViewById(ResourceUtils.getId("id_code"));
        if (codeImage != null) {
            codeImage.setOnClickListener(listener);
        }
    }

    /**
     * A null bitmap leaves whatever image was there before.
     */
    public void setCodeImage(Bitmap bitmap) {
        ImageView codeImage = (ImageView) findViewById(ResourceUtils.getId("id_code"));
        if (bitmap != null && codeImage != null) {
            codeImage.setImageBitmap(bitmap);
        }
    }

    public String getCode() {
        // Raw text, not trimmed; it is "" when nothing was typed.
        return codeInput.getText().toString();
    }

    public void clearCode() {
        codeInput.setText("");
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setMessageVisibility(int visibility) {
        TextView message = (TextView) findViewById(ResourceUtils.getId("id_message"));
        if (message != null) {
            message.setVisibility(visibility);
        }
    }
}
