/*
 * A top-of-screen banner that invites the user to go and collect something, with a live close
 * countdown. showIfNeeded builds one against the top activity and starts it only when the static
 * flag says none is showing; startCountdown shows it after 1.5 s and starts a worker thread that
 * lowers count once per second and posts message 999 to the handler, which refreshes the countdown
 * text and dismisses at zero. Tapping the go button opens UserCenterActivity with FRG_TYPE 1, and
 * each dismissal clears the shared flag.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogGetWarn extends Dialog {
    private Activity mActivity;
    private TextView tipView;
    private TextView getButton;
    private TextView closeCountView;
    private int count = 6;
    private Runnable mRunnable;
    /**
     * Shared by all instances: true from the start of a countdown until any instance is dismissed,
     * so a second showIfNeeded during that time builds a dialog but never shows it.
     */
    private static boolean sWarnShowing = false;

    public DialogGetWarn(Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));
        mActivity = (Activity)context;
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null, false);

        getButton = (TextView) layout.findViewById(ResourceUtils.getId("get_tv"));
        tipView = (TextView) layout.findViewById(ResourceUtils.getId("common_tv"));
        closeCountView = (TextView) layout.findViewById(ResourceUtils.getId("close_tv"));
        // Starts one below count so the text already matches the value the first tick will show, 5
        // for the starting 6.
        closeCountView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count - 1));

        setContentView(layout);

        tipView.setText(ResourceUtils.getString("m4399_ope_coupon_to_get"));
        getButton.setText(ResourceUtils.getString("m4399_ope_coupon_go_get"));

        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, UserCenterActivity.class);
                intent.putExtra("FRG_TYPE", 1);
                mActivity.startActivity(intent);
                dismiss();
            }
        });
    }

    /**
     * 显示领取提醒弹窗
     */
    public static void showIfNeeded() {
        DialogGetWarn dialogGetWarn = null;

        // Falls back to the application context when there is no top activity or it is finishing.
        Activity topActivity = SdkContext.getInstance().getTopActivity();

        if (dialogGetWarn == null) {
            if (topActivity != null && !topActivity.isFinishing()) {
                dialogGetWarn = new DialogGetWarn(topActivity);
            } else {
                dialogGetWarn = new DialogGetWarn(SdkContext.getInstance().getAppContext());
            }
        }
        if (!sWarnShowing) {
            dialogGetWarn.startCountdown();
            sWarnShowing = true;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        sWarnShowing = false;
    }

    public void startCountdown() {
        applyWindowParams();
        // The delayed task reads mRunnable only when it fires 1500 ms later, by which time the
        // assignment below has already run.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogGetWarn.this.show();
                new Thread(mRunnable).start();
            }
        }, 1500);
        mRunnable = new Runnable() {
            public void run() {
                // With count at 6 the loop runs six times: it decrements, sleeps a second and
                // posts, so the text reads 5, 4, 3, 2, 1, 0 and the last post closes the banner
                // about six seconds after it appears.
                while (count > 0) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(999);
                }
            }
        };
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

        // Landscape screens get two thirds of the width, portrait 90 percent: a 1920 px wide
        // landscape display gives 1280, a 1080 px wide portrait one gives 972.
        float scale = metrics.widthPixels > metrics.heightPixels ? (float) 0.667 : (float) 0.9;

        return (int) (scale * metrics.widthPixels);
    }

    /**
     * Created while the dialog is being constructed, so tick messages are handled on that thread's
     * looper rather than on the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    closeCountView.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count));
                    // At zero the dialog closes and pending callbacks and messages are cleared; a
                    // banner already closed is left alone, so it cannot clear a newer one's flag.
                    if (count < 1 && isShowing()) {
                        DialogGetWarn.this.dismiss();
                        DialogGetWarn.this.mHandler.removeCallbacks(DialogGetWarn.this.mRunnable);
                        DialogGetWarn.this.mHandler.removeMessages(999);
                        DialogGetWarn.this.mHandler.removeCallbacksAndMessages(null);
                        mRunnable = null;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dialog calls this for touches no view inside the banner handled, so such a touch closes
        // it and clears the shared flag.
        dismiss();
        return super.onTouchEvent(event);
    }
}
