/*
 * Builds the game-upgrade prompt on DialogCommon. showUpdate fills a DialogConfig with the version
 * title, release notes and two buttons, then adds a block with the publish date and download size.
 * The caller then chooses showForceUpdate, which hides the left button and blocks cancelling, or
 * showOptionalUpdate. For a compulsory upgrade each back press shows a hint and queues
 * exitRunnable, which may end the process two seconds later.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.user.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 游戏更新、下载和安装弹出框
 *
 */
public class DialogUpdate extends DialogCommon {
    private GameUpgradeInfo updateInfo;
    /**
     * Counts back presses on a compulsory upgrade. exitRunnable compares it with its own run
     * count.
     */
    private int forceBackCount = 0;
    Handler mHandler = new Handler();
    /**
     * Ends the process when a run finds more presses than runs. Pressing once and waiting gives 1
     * press and 1 run, and nothing happens. Two presses within 2 s leave the count at 2 when the
     * first run fires with count 1, so the process exits.
     */
    private Runnable exitRunnable = new Runnable() {
        private int runCount = 0;

        @Override
        public void run() {
            runCount++;
            if (forceBackCount != runCount) {
                System.exit(0);
            }
        }
    };

    public DialogUpdate(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    private void showUpdateDialog(GameUpgradeInfo upgrade) {
        updateInfo = upgrade;
        String buttonName = "m4399_ope_update_now";
        String titleName = "m4399_ope_dialog_update_title";
        // With a downloaded APK already present, the button and title change to install wording.
        if (upgrade.hasLocalApk()) {
            buttonName = "m4399_ope_install_now";
            titleName = "m4399_ope_dialog_install_title";
        }
        DialogConfig cfg = new DialogConfig();
        cfg.title = String.format(ResourceUtils.getString(titleName), upgrade.getVersion());
        cfg.message = upgrade.getUpdateInfo();

        String yes = ResourceUtils.getString(buttonName);
        // The order matters: index 0 is the "next time" choice that showForceUpdate hides, and
        // index 1 is the action.
        cfg.buttons = new String[]{ResourceUtils.getString("m4399_ope_action_next_time"), yes};
        setConfig(cfg);

        LinearLayout layout = (LinearLayout) contentView.findViewById(ResourceUtils.getId("dialog_content"));
        int layoutId = ResourceUtils.getLayoutId("m4399_ope_dialog_update_content");
        View view = LayoutInflater.from(mContext).inflate(layoutId, null);
        layout.addView(view);

        bindUpdateView(view, upgrade);
    }

    private void bindUpdateView(View view, GameUpgradeInfo upgrade) {
        TextView time = (TextView) view.findViewById(ResourceUtils.getId("m4399_ope_dialog_update_time"));
        TextView size = (TextView) view.findViewById(ResourceUtils.getId("dialog_content_size"));
        TextView sizeOri = (TextView) view.findViewById(ResourceUtils.getId("dialog_content_size_original"));
        time.setText(String.format(ResourceUtils.getString("m4399_ope_dialog_update_time"), upgrade.getPublishDate()));
        // 如果是补丁且没有下载补丁，显示原始APK大小，否则显示补丁或APK大小
        boolean patch = upgrade.isPatchUpgrade();

        // The sizes arrive as strings. Float.valueOf throws NumberFormatException if a size is not
        // numeric.
        final float sizeMb = Float.valueOf(patch ? upgrade.getPatchSize() : upgrade.getSize());
        if (patch && !upgrade.hasLocalApk()) {
            // For a size of "52.3" this gives "(52.3M)". The strike runs from index 1 to length -
            // 1, so the parentheses stay unstruck.
            String strApkSize = String.format("(%.1fM)", Float.valueOf(upgrade.getSize()));
            SpannableString spannableStr = new SpannableString(strApkSize);
            spannableStr.setSpan(new StrikethroughSpan(), 1, strApkSize.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sizeOri.setText(spannableStr);
        }

        // Formats to one decimal, so 12.36 shows as "12.4M", with a finished-download suffix when
        // the APK is local.
        size.setText(String.format(upgrade.hasLocalApk() ? "%.1fM(下载完成)" : "%.1fM", sizeMb));
    }

    /**
     * 获取资源文件，显示相应提示信息的更新对话框
     *
     * @param dialogResult 包含了更新相关信息
     */
    public void showUpdate(GameUpgradeInfo dialogResult) {
        showUpdateDialog(dialogResult);
    }

    /**
     * 强制更新时，屏蔽回退和“以后再说”按钮，并强制其显示
     */
    public void showForceUpdate() {
        btnLeft.setVisibility(View.GONE);
        setCancelable(false);
        show();
    }

    public void showOptionalUpdate() {
        btnLeft.setVisibility(View.VISIBLE);
        show();
    }

    @Override
    public void onBackPressed() {
        // The hint and exit timer apply only to compulsory upgrades. super.onBackPressed still
        // runs and closes the dialog only if it is cancelable.
        if (updateInfo != null && updateInfo.isCompel()) {
            Toast.makeText(mContext, ResourceUtils.getString("m4399_ope_update_force_hint"), Toast.LENGTH_SHORT).show();
            forceBackCount++;
            mHandler.postDelayed(exitRunnable, 2000);
        }
        super.onBackPressed();
    }
}
