/*
 * A custom AlertDialog built through the nested AlertBuilder. The builder collects the title,
 * button texts and listeners, theme, layout, line spacing and one extra view listener into a
 * BuildParams, and create fills in a default theme and layout for any id that is not positive
 * before constructing the dialog. The theme goes to the AlertDialog constructor; everything else
 * waits for onCreate, which sets the layout, finds the standard views by resource name and applies
 * the params. A button with no text is hidden together with the divider, and the remaining button
 * gets the single-button background. startLoading and stopLoading toggle a progress bar and the
 * cancel button, and need onCreate to have run first.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class CommonAlertDialog extends AlertDialog {

    private TextView cancelButton;
    private TextView sureTextView;

    private ProgressBar progressBar;

    private TextView titleView;
    private LinearLayout sureLayout;
    private View centerLine;

    /**
     * 封装CommonAlertDialog创建接口，链式调用，提高代码可读性
     */
    public static class AlertBuilder {

        /**
         * Public and shared: every setter writes into this one object and returns the builder, so
         * calls can be chained.
         */
        public BuildParams params;

        public AlertBuilder(Context ctx) {
            // Any Context that is not an Activity makes the constructor throw
            // IllegalArgumentException before params is created.
            if (!(ctx instanceof Activity)) {
                throw new IllegalArgumentException(
                        "Only Activit context can be used to create CommonAlertDialog");
            }
            params = new BuildParams(ctx);
        }

        public AlertBuilder setSureButton(CharSequence text, OnClickListener listener) {
            params.sureText = text;
            params.sureListener = listener;
            return this;
        }

        public AlertBuilder setCancelButton(CharSequence text, OnClickListener listener) {
            params.cancelText = text;
            params.cancelListener = listener;
            return this;
        }

        public AlertBuilder setTitle(CharSequence title) {
            params.title = title;
            return this;
        }

        public AlertBuilder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        /**
         * When true, the click wrappers in applyParams swallow button taps instead of calling the
         * listener.
         */
        public AlertBuilder setClickBlocked(boolean clickBlocked) {
            params.clickBlocked = clickBlocked;
            return this;
        }

        public AlertBuilder setLineSpacing(float lineSpacing) {
            params.lineSpacing = lineSpacing;
            return this;
        }

        public AlertBuilder setThemeRes(int themeRes) {
            // Dialog主题风格只能通过构造函数传递，CommonAlertDialog继承AlertDialog时，在它构造函数中使用
            params.themeRes = themeRes;
            return this;
        }

        public AlertBuilder setLayoutRes(int layoutRes) {
            // 如果使用此自定义layout，注意不要移除标准CommonAlertDialog的布局要素，否则可能导致初始化组件失败
            params.layoutRes = layoutRes;
            return this;
        }

        /**
         * Only one extra view can be wired; a second call replaces both the id and the listener.
         */
        public AlertBuilder setViewListener(int viewId, View.OnClickListener viewListener) {
            // 对自定义layout中指定视图的点击事件，ID不可与预置CommonAlertDialog的控件ID重复
            params.viewId = viewId;
            params.viewListener = viewListener;
            return this;
        }

        public CommonAlertDialog create() {
            // use default dialog theme and layout
            if (params.themeRes <= 0) {
                params.themeRes = ResourceUtils.getStyleId("m4399ActivityTheme");
            }
            if (params.layoutRes <= 0) {
                params.layoutRes = ResourceUtils.getLayoutId("m4399_ope_common_alert_dialog");
            }
            // params.context is the Activity that was checked in the builder constructor.
            return new CommonAlertDialog(params.context, params);
        }
    }

    private static class BuildParams {

        public Context context;
        public boolean cancelable;
        public int themeRes;
        public int layoutRes;

        // params of layout
        public CharSequence title;
        public CharSequence sureText;
        public OnClickListener sureListener;
        public CharSequence cancelText;
        public OnClickListener cancelListener;
        public boolean clickBlocked; // will ignore button click event when true

        /**
         * Defaults to 0, which applyParams passes as the extra spacing with a multiplier of 1.0,
         * so leaving it unset adds no spacing.
         */
        public float lineSpacing;
        /**
         * 0 means no extra listener; applyParams requires both this id and viewListener to be set.
         */
        public int viewId;
        public View.OnClickListener viewListener;

        public BuildParams(Context context) {
            // With these defaults a dialog built without setters cannot be dismissed by back press
            // or by touching outside it, and button clicks reach their listeners.
            cancelable = false;
            this.context = context;
            clickBlocked = false;
        }

        @Override
        public String toString() {
            return "BuildParams " + "]";
        }
    }

    protected BuildParams params;

    /**
     * The params type is private, so code outside this class obtains instances from
     * AlertBuilder.create.
     */
    public CommonAlertDialog(Context context, BuildParams params) {
        super(context, params.themeRes);

        this.params = params;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // findViewById works only after setContentView, so the views are looked up here rather
        // than in the constructor.
        setContentView(params.layoutRes);

        titleView = (TextView) findViewById(ResourceUtils.getId("alert_title"));
        sureTextView = (TextView) findViewById(ResourceUtils.getId("alert_sure_tv"));
        cancelButton = (TextView) findViewById(ResourceUtils.getId("alert_cancel"));

        sureLayout = (LinearLayout) findViewById(ResourceUtils.getId("alert_sure"));
        progressBar = (ProgressBar) findViewById(ResourceUtils.getId("alert_loading"));

        centerLine = findViewById(ResourceUtils.getId("center_line"));
        applyParams();
    }

    private void applyParams() {
        // The extra listener is attached only when both the id and the listener were given.
        if (params.viewId != 0 && params.viewListener != null) {
            findViewById(params.viewId).setOnClickListener(params.viewListener);
        }

        // A null or empty title keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(params.title)) {
            titleView.setText(params.title);
        }

        if (!TextUtils.isEmpty(params.cancelText)) {
            cancelButton.setText(params.cancelText);
            if (params.cancelListener != null) {

                // The wrapper makes the button unclickable, calls the listener unless clickBlocked
                // is set, then makes it clickable again; cancel reports which as 0 and sure
                // reports 1. Because this all runs synchronously, the toggle does not cover async
                // work that the listener starts.
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelButton.setClickable(false);
                        if (!params.clickBlocked) {
                            params.cancelListener.onClick(CommonAlertDialog.this, 0);
                        }
                        cancelButton.setClickable(true);
                    }
                });
            }
        } else {
            // With no cancel text, the divider and the cancel button are hidden and the sure
            // layout takes the single-button background, even when a cancel listener was set.
            centerLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            sureLayout.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }

        if (!TextUtils.isEmpty(params.sureText)) {
            sureTextView.setText(params.sureText);
            if (params.sureListener != null) {
                sureLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sureLayout.setClickable(false);
                        if (!params.clickBlocked) {
                            params.sureListener.onClick(CommonAlertDialog.this, 1);
                        }
                        sureLayout.setClickable(true);
                    }
                });
            }
        } else {
            // The same applies when the sure text is missing; if both texts are empty, both
            // buttons and the divider are hidden.
            centerLine.setVisibility(View.GONE);
            sureLayout.setVisibility(View.GONE);
            cancelButton.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_dialog_button_bg_single"));
        }

        // note the difference of set cancelable
        setCanceledOnTouchOutside(params.cancelable);
        // One flag controls both outside-touch dismissal and back-press cancellation.
        setCancelable(params.cancelable);

        titleView.setLineSpacing(params.lineSpacing, 1.0f);
    }

    public void startLoading() {
        // Only the cancel button is disabled while loading; the sure layout keeps its click
        // handling.
        cancelButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        cancelButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
