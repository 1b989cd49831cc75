/*
 * Builds modal dialogs that pair a background picture with HTML-formatted text naming the current
 * game. showPictureDialog and showDownloadDialog both lead into showPictureDialogWithTitle,
 * supplying a default title and, for downloads, fixed button labels, so only that one method
 * inflates the layout and builds the BaseDialog. Callers learn the user's choice through an
 * optional ConfirmListener, which receives true for the positive button and false for the negative
 * one; both buttons then dismiss the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class PictureDialogs {
    /**
     * Uses the m4399_ope_pop_title string as the title, passes false for finishOnOutsideTouch and
     * registers no dismiss listener.
     */
    public static void showPictureDialog(Context context,
                                         int backgroundRes,
                                         String contentFormat,
                                         String confirmText,
                                         String cancelText,
                                         ConfirmListener confirmListener) {
        showPictureDialogWithTitle(context,
                ResourceUtils.getString("m4399_ope_pop_title"), false,
                backgroundRes, contentFormat, confirmText, cancelText, confirmListener, null);
    }

    public static void showPictureDialogWithTitle(Context context,
                                                  String title,
                                                  boolean finishOnOutsideTouch,
                                                  int backgroundRes,
                                                  String contentFormat,
                                                  String confirmText,
                                                  String cancelText,
                                                  final ConfirmListener confirmListener,
                                                  DialogInterface.OnDismissListener dismissListener) {
        View customLayout = LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_contain_picture"), null);
        // If the layout cannot be inflated or either expected child view is missing, the method
        // returns without showing anything and without calling the listener.
        if (customLayout != null) {
            ImageView backgroundView = (ImageView) customLayout
                    .findViewById(ResourceUtils.getId("dialog_style_image"));
            TextView contentView = (TextView) customLayout
                    .findViewById(ResourceUtils.getId("dialog_style_content"));
            if (backgroundView != null && contentView != null) {
                // contentFormat is expected to hold one %s placeholder, the only argument
                // supplied; it is filled with the game name between book-title brackets inside a
                // font tag, then parsed as HTML. For example, a format of "Play %s now" yields the
                // bracketed game name in the fixed font color, with the rest as plain text.
                Spanned content = Html.fromHtml(String.format(contentFormat,
                        "<font color='#74C956'>《" + SdkContext.getInstance().getGameInfo().getGameName() + "》</font>"));
                backgroundView.setBackgroundResource(backgroundRes);
                contentView.setText(content);

                BaseDialog.Builder builder = new BaseDialog.Builder(context);
                builder.setTitle(title, finishOnOutsideTouch)
                        .setView(customLayout)
                        .setSize(new Pair<>(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                            // Reports false to the listener when one is set, then dismisses the
                            // dialog either way.
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmListener != null) {
                                    confirmListener.onChoice(false);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (confirmListener != null) {
                                    confirmListener.onChoice(true);
                                }
                                dialog.dismiss();
                            }
                        });
                // A dismiss listener is registered only when given, and it sees dismissals from
                // either button as well as any other way the dialog closes.
                if (dismissListener != null) {
                    builder.setOnDismissListener(dismissListener);
                }
                builder.create().show();
            }
        }
    }

    /**
     * Same dialog as showPictureDialog, with the confirm and cancel labels taken from the
     * m4399_ope_to_download and m4399_ope_cancel strings.
     */
    public static void showDownloadDialog(Context context, int backgroundRes, String
            contentFormat, ConfirmListener confirmListener) {
        showPictureDialog(context, backgroundRes,
                contentFormat,
                ResourceUtils.getString("m4399_ope_to_download"),
                ResourceUtils.getString("m4399_ope_cancel"),
                confirmListener);
    }

    public interface ConfirmListener {
        void onChoice(boolean confirm);
    }
}
