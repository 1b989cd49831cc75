/*
 * A transient greeting banner: showMessage fills its text, pins the window to the top centre at a
 * width based on screen orientation, shows it after 1.5 s and closes it 6 s after the call, so it
 * stays up about 4.5 s. A touch no view handles closes it early. Both delays run on the looper of
 * the thread that built the dialog.
 */
package cn.m4399.operate.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogGreeting extends Dialog {
    private TextView messageView;
    private Handler mHandler = new Handler(Looper.myLooper());

    public DialogGreeting(Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_greeting"), null, false);
        messageView = (TextView) layout.findViewById(ResourceUtils.getId("tv_greeting"));
        setContentView(layout);
    }

    public void showMessage(String message) {
        // Nothing is scheduled for a null or empty message, so no banner appears.
        if (messageView == null || TextUtils.isEmpty(message)) {
            return;
        }
        messageView.setText(message);
        applyWindowParams();

        mHandler.postDelayed(new Runnable() {
            public void run() {
                DialogGreeting.this.show();
            }
        }, 1500);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check skips the dismiss when the banner was already closed by a touch; each
                // call posts its own pair, so two calls within six seconds each schedule a show
                // and a close.
                if (DialogGreeting.this.isShowing()) {
                    DialogGreeting.this.dismiss();
                }
            }
        }, 6000);
    }

    private void applyWindowParams() {
        Window dialogWindow = this.getWindow();
        dialogWindow.setWindowAnimations(android.R.style.Animation_Toast); // 添加动画
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = computeWidth();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0; // 新位置X坐标
        lp.y = 40; // 新位置Y坐标
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW;
        lp.format = PixelFormat.TRANSLUCENT; // 设置图片格式，效果为背景透明
        dialogWindow.setAttributes(lp);
    }

    private int computeWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // A 2400 by 1080 landscape display gives a width of 1600, and a 1080 px wide portrait one
        // gives 972.
        float scale = metrics.widthPixels > metrics.heightPixels ? (float) 0.667 : (float) 0.9;

        return (int) (scale * metrics.widthPixels);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();//点屏幕就关
        return super.onTouchEvent(event);
    }
}
