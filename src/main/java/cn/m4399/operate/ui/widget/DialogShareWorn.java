/*
 * Shows a small banner near the top of the screen after a screenshot, with a share action and a
 * close countdown. showOnce builds the dialog on the top activity, or on the application context
 * when there is none or it is finishing, and calls startCountdown only while the static sShowing
 * flag is clear. startCountdown sets the window layout, shows the dialog 600 ms later and starts a
 * worker thread that lowers count once a second and sends message 999. The handler turns each
 * message into a label update and dismisses the banner at zero. dismiss clears sShowing so that a
 * later call can show a banner again.
 */
package cn.m4399.operate.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogShareWorn extends Dialog {
    private Activity mActivity;
    private TextView hintText;
    private TextView shareText;
    private TextView countdownText;
    /**
     * Starts at 6 and is lowered before each one-second sleep, so the ticks at 1 s to 6 s show 5,
     * 4, 3, 2, 1, 0, and the sixth tick closes the banner.
     */
    private int count = 6;
    /**
     * Assigned only after postDelayed is queued, so it is already set when the delayed runnable
     * reads it 600 ms later.
     */
    private Runnable mRunnable;

    /**
     * Shared by every instance, so at most one banner is started at a time.
     */
    private static boolean sShowing = false;

    public DialogShareWorn(final Context context) {
        super(context, ResourceUtils.getStyleId("m4399GreetingDialogStyle"));
        mActivity = (Activity) context;
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_dialog_get_coupon"), null, false);
        hintText = (TextView) linearLayout.findViewById(ResourceUtils.getId("common_tv"));
        shareText = (TextView) linearLayout.findViewById(ResourceUtils.getId("get_tv"));
        countdownText = (TextView) linearLayout.findViewById(ResourceUtils.getId("close_tv"));

        // Uses count - 1 so the label matches the value shown by the first tick.
        countdownText.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count - 1));
        setContentView(linearLayout);
        hintText.setText(ResourceUtils.getString("m4399_ope_has_already_screenshot"));
        shareText.setText(ResourceUtils.getString("m4399_ope_screenshot_click_share"));

        shareText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                ShareDialog.show(mActivity, false);
            }
        });
    }

    /**
     * Does nothing while ShareDialog is showing. Outside that case a dialog is built on every
     * call, but it is started only when no banner is up.
     */
    public static void showOnce() {
        Activity activity;
        if (!ShareDialog.showing) {
            activity = SdkContext.getInstance().getTopActivity();
            DialogShareWorn dialog = null;
            if (null == dialog) {
                dialog = activity != null && !activity.isFinishing() ?
                        new DialogShareWorn(activity) :
                        new DialogShareWorn(SdkContext.getInstance().getAppContext());
            }
            if (!sShowing) {
                dialog.startCountdown();
                sShowing = true;
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        sShowing = false;
    }

    /**
     * The window parameters are applied before show() so the dialog first appears already placed.
     * The worker thread is started only after the delay, once the dialog is visible.
     */
    public void startCountdown() {
        applyWindowParams();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
                // Runs on its own thread because the loop sleeps, and sleeping on the handler's
                // thread would block it.
                new Thread(mRunnable).start();
            }
        }, 600);
        mRunnable = new Runnable() {

            @Override
            public void run() {
                while (count > 0) {
                    try {
                        count--;
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Sent after every decrement, including the one that reaches 0, so the handler
                    // always sees that final value.
                    mHandler.sendEmptyMessage(999);
                }
            }
        };
    }

    /**
     * Centres the window horizontally, 40 px from the top, and gives it toast-style animation and
     * a translucent format.
     */
    private void applyWindowParams() {
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(android.R.style.Animation_Toast);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = computeWidth();
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.x = 0;
        p.y = 40;
        p.gravity = android.view.Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        p.format = PixelFormat.TRANSLUCENT;
        dialogWindow.setAttributes(p);
    }

    /**
     * A landscape screen 1920 px wide gives (int)(1920 * 0.667) = 1280. A portrait screen 1080 px
     * wide gives 972.
     */
    private int computeWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);

        return (int)(dm.widthPixels * (dm.widthPixels > dm.heightPixels ? 0.667f : 0.9f));
    }

    /**
     * Built in a field initializer with no Looper argument, so it is bound to the looper of the
     * thread that constructs the dialog.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 999:
                    countdownText.setText(String.format(ResourceUtils.getString("m4399_ope_close_count"), count));
                    // When count reaches 0 the banner closes and queued work is dropped so no
                    // further tick touches it; a banner already closed is left alone, so it cannot
                    // clear a newer one's flag.
                    if (count < 1 && isShowing()) {
                        dismiss();
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.removeMessages(999);
                        mHandler.removeCallbacksAndMessages(null);
                        mRunnable = null;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Any touch that reaches the dialog closes it before the default handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return super.onTouchEvent(event);
    }

}
