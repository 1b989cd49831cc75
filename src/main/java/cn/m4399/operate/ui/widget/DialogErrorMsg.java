/*
 * A blocking error dialog that shows a result code and message and offers two actions: the left
 * button dismisses and ends the process after 100 ms, the right one dismisses and asks
 * UpdateController to check for updates again. Touch-outside, cancel and back are all disabled, so
 * one of the buttons is the only way out.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.m4399.operate.control.update.UpdateController;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogErrorMsg extends DialogCommon {
    /**
     * Bound to the constructing thread's looper; message 1 ends the process and message 2 reruns
     * the update check.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    System.exit(0);
                    break;
                case 2:
                    UpdateController.getInstance().checkUpdate();
                    break;
            }
            return false;
        }
    });

    public DialogErrorMsg(Context context, int code, String msg) {
        super(context);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        setConfigWithListeners(buildErrorConfig(code, msg), new RightClickListener() {
            @Override
            public void onRightClick() {//重新检查按钮
                dismiss();
                mHandler.sendEmptyMessage(2);
            }
        }, new LeftClickListener() {
            @Override
            public void onLeftClick() {//退出游戏
                dismiss();
                mHandler.sendEmptyMessageDelayed(1, 100);
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    private DialogConfig buildErrorConfig(int code, String msg) {
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.title = getString("m4399_ope_check_error");
        // Index 0 is the quit label and lands on the left button, index 1 the retry label on the
        // right, matching the listeners passed in the constructor.
        dialogConfig.buttons = new String[]{
                getString("m4399_ope_update_quit_game"),
                getString("m4399_ope_update_retry_check")};
        dialogConfig.iconRes = ResourceUtils.getDrawableId("m4399_ope_account_type_sina_weibo");
        dialogConfig.message = String.format(getString("m4399_ope_result_code"), code) + "\n" +
                String.format(getString("m4399_ope_result_msg"), msg);
        return dialogConfig;
    }

    private String getString(final String name) {
        return ResourceUtils.getString(name);
    }
}
