/*
 * A button that requests an SMS code and then counts down before another send is allowed.
 * requestSmsCode disables the button and calls sendSmsCode. On success a Timer sends message 1
 * every second to the handler, which shows the seconds left. At zero it stops the timer, restores
 * the label and colour, re-enables the button and calls onResendAvailable. On failure the button
 * is re-enabled and the callback fires at once.
 */
package cn.m4399.operate.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

import cn.m4399.operate.control.accountcenter.AccountCenterRequest;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 发送验证码按钮
 *
 */
public class SendSmsButton extends Button {

    private Timer mTimer;
    private Context mContext;
    private SendSmsCallback callback;
    //设置倒计时为60秒
    private final int totalSeconds = 60;
    /**
     * Reset to 60 on each success. The ticks at 0 s through 59 s show 60 down to 1, and the tick
     * at 60 s finds 0 and ends the countdown.
     */
    private int remainSeconds = 60;
    private TimerTask mTask;

    public SendSmsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void requestSmsCode(AccountCenterRequest request, String mPhone, String code, final SendSmsCallback ca) {
        setEnabled(false);  // 按钮不可点击
        // Both outcomes call the stored callback, so it must not be null.
        callback = ca;
        // 发送短信
        request.sendSmsCode(mPhone, code, new AccountCenterRequest.SmsCallback() {
            @Override
            public void onResult(boolean success, String error) {
                if (mContext != null) {
                    if (success) {
                        mTimer = new Timer();
                        mTask = new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = 1;
                                // TimerTask runs on the Timer's own thread, so the button is
                                // updated through the handler instead of directly.
                                handler.sendMessage(msg);
                            }
                        };
                        remainSeconds = totalSeconds;
                        // 定时器
                        mTimer.schedule(mTask, 0, 1000);
                    } else { // 发送短信失败
                        stopTimer();
                        setEnabled(true);   // 可用
                        ToastUtil.show(mContext, error);
                        callback.onResendAvailable();
                    }
                }
            }
        });
    }

    // 倒计时
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (remainSeconds > 0) {
                        setEnabled(false);
                        setText(String.format("重新获取(%s)", remainSeconds));
                        setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_bind_hint")));
                        remainSeconds--;
                    } else {
                        stopTimer();
                        callback.onResendAvailable();
                        setEnabled(true);
                        setText("发送短信");
                        setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_bind_label_gray")));
                    }
                    break;
            }
        }
    };

    // 结束定时器
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    // 重新发送检验码回调
    public interface SendSmsCallback {
        void onResendAvailable();
    }
}
