package cn.m4399.common.control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * The SDK's common dialog: a title area, a content view and up to two buttons, built through
 * {@link Builder}.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private boolean showClose;
        private boolean cancelable = true;
        private View contentView;
        private Pair<Integer, Integer> size;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            return setTitle(title, false);
        }

        /**
         * @param showClose whether the title shows a close button
         */
        public Builder setTitle(String title, boolean showClose) {
            this.title = title;
            this.showClose = showClose;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setView(View view) {
            return setContentView(view);
        }

        public Builder setSize(Pair<Integer, Integer> size) {
            this.size = size;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public BaseDialog create() {
            final BaseDialog dialog = new BaseDialog(context, ResourceUtils.getStyleId("m4399BaseDialogStyle"));
            View layout = LayoutInflater.from(context).inflate(
                    ResourceUtils.getLayoutId("m4399_com_base_dialog"), null);

            // Title area, hidden without a title
            View titleArea = layout.findViewById(ResourceUtils.getId("base_dialog_title_erea"));
            View separator = layout.findViewById(ResourceUtils.getId("base_dialog_separator"));
            if (title == null) {
                titleArea.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            } else {
                ((TextView) layout.findViewById(ResourceUtils.getId("base_dialog_default_title"))).setText(title);
                View closeView = layout.findViewById(ResourceUtils.getId("base_dialog_dismissable_title"));
                closeView.setVisibility(showClose ? View.VISIBLE : View.GONE);
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            // Content
            if (contentView != null) {
                ViewGroup content = (ViewGroup) layout.findViewById(ResourceUtils.getId("base_dialog_main_content"));
                content.addView(contentView);
            }

            // Buttons: negative on the left, positive on the right
            setupButton(dialog, layout, "base_dialog_left_btn", negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            setupButton(dialog, layout, "base_dialog_right_btn", positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            if (negativeText == null && positiveText == null) {
                layout.findViewById(ResourceUtils.getId("base_dialog_ll_btns_container")).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (size != null) {
                dialog.getWindow().setLayout(size.first, size.second);
            }
            return dialog;
        }

        private void setupButton(final BaseDialog dialog, View layout, String idName, CharSequence text,
                                 final DialogInterface.OnClickListener listener, final int which) {
            TextView button = (TextView) layout.findViewById(ResourceUtils.getId(idName));
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
