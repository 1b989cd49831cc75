/*
 * A download progress dialog built on DialogCommon with one cancel button. showDownloading applies
 * the config and adds the progress item to the body, initProgress resets the counters and bar, and
 * setDownloadedBytes feeds in the byte count; its first non-zero value starts a loop on the main
 * looper that refreshes the bar, size and speed texts every 500 ms until the total is reached.
 * dismiss and showPreparing stop that loop, and showRetry swaps the buttons for a single retry
 * action.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import cn.m4399.operate.user.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.ResourceUtils;

public class DialogLoading extends DialogCommon {

    /**
     * Byte count at the previous refresh; a zero here also means the refresh loop has not started
     * yet.
     */
    private long lastBytes;
    private long currentBytes;
    private long totalBytes;

    private String totalSizeText;
    ProgressBar mProgressBar;

    private View downloadItemView;
    /**
     * Tied to the main looper, so refreshes run on the UI thread whichever thread reports bytes.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public DialogLoading(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public void setConfirmEnabled(boolean enabled) {
        if (btnLeft != null) {
            btnLeft.setEnabled(enabled);
        }
    }

    public void showDownloading(GameUpgradeInfo upgradeInfo) {
        DialogConfig downloadConfig = buildDownloadConfig(upgradeInfo);
        setConfig(downloadConfig);
        setCancelable(downloadConfig.dismissible);
        LinearLayout dialogContentView = (LinearLayout) contentView.findViewById(ResourceUtils.getId("dialog_content"));

        int itemLayoutId = ResourceUtils.getLayoutId("m4399_ope_dialog_downloading_item");
        downloadItemView = LayoutInflater.from(mContext).inflate(itemLayoutId, null);
        dialogContentView.addView(downloadItemView);
    }

    private DialogConfig buildDownloadConfig(GameUpgradeInfo upgradeInfo) {
        if (upgradeInfo.isPatchUpgrade()) {
            totalSizeText = upgradeInfo.getPatchSize();
            // The patch size is a megabyte string: "2.5" becomes 2621440 bytes; text that is not a
            // number makes Double.valueOf throw NumberFormatException.
            totalBytes = (long) (Double.valueOf(totalSizeText) * (1024 * 1024));
        } else {
            totalBytes = upgradeInfo.getSizeBytes();
            totalSizeText = upgradeInfo.getSize();
        }

        String titleString = ResourceUtils.getString("m4399_ope_dialog_update_title");
        String dialogMsg = ResourceUtils.getString("m4399_ope_dialog_downloding_msg");
        String quitString = ResourceUtils.getString("m4399_ope_cancel");

        DialogConfig downloadConfig = new DialogConfig();
        downloadConfig.buttons = new String[]{quitString};
        downloadConfig.dismissible = !upgradeInfo.isCompel();
        downloadConfig.message = dialogMsg;
        downloadConfig.title = String.format(titleString, upgradeInfo.getVersion());

        return downloadConfig;
    }

    /**
     * Must follow showDownloading, which creates the item view this method searches.
     */
    public void initProgress() {
        lastBytes = 0;
        currentBytes = 0;

        updateSpeedText();
        updateSizeText();

        mProgressBar = (ProgressBar) downloadItemView.findViewById(ResourceUtils.getId("dialog_progress_bar"));
        mProgressBar.setMax(100);
        updateProgressBar();
    }

    public void setDownloadedBytes(long bytes) {
        // Only the first non-zero report starts the loop; a report of 0 leaves lastBytes at 0, so
        // a later one starts it instead. refreshProgress runs before currentBytes is updated, so
        // this first pass still shows the previous value.
        if (lastBytes == 0) {
            lastBytes = bytes;
            mHandler.removeCallbacks(mRunnable);
            refreshProgress();
        }

        currentBytes = bytes;
    }

    public void close() {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mHandler.removeCallbacks(mRunnable);
    }

    public void showPreparing() {
        mHandler.removeCallbacks(mRunnable);
        TextView speedView = (TextView) downloadItemView.findViewById(ResourceUtils.getId("tv_download_status"));
        speedView.setText(ResourceUtils.getString("m4399_ope_dialog_prepare_apk"));
        mProgressBar.setProgress(100);
        TextView textView = (TextView) downloadItemView.findViewById(ResourceUtils.getId("tv_download_size"));
        textView.setVisibility(View.INVISIBLE);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            refreshProgress();
            lastBytes = currentBytes;
        }
    };

    private void refreshProgress() {
        updateProgressBar();
        updateSizeText();
        updateSpeedText();
        // Once currentBytes reaches totalBytes no further refresh is posted.
        if (currentBytes < totalBytes) {
            mHandler.postDelayed(mRunnable, 500);
        }
    }

    private void updateProgressBar() {
        if (mProgressBar == null) {
            mProgressBar = (ProgressBar) downloadItemView.findViewById(ResourceUtils.getId("dialog_progress_bar"));
        }
        // Long arithmetic gives a whole percent: 5242880 of 10485760 bytes shows 50; totalBytes
        // must be non-zero here.
        mProgressBar.setProgress((int) (currentBytes * 100 / totalBytes));
    }

    private void updateSizeText() {
        TextView textView = (TextView) downloadItemView.findViewById(ResourceUtils.getId("tv_download_size"));
        // Downloaded megabytes to two places beside the total text as given, so 1572864 bytes
        // reads 1.50M over it.
        String text = String.format(Locale.US, "%.2fM/%sM", (float) currentBytes / (1024 * 1024), totalSizeText);
        textView.setText(text);
    }

    private void updateSpeedText() {
        // bytes per 500ms interval, doubled to per second, in whole kilobytes
        double speed = (currentBytes - lastBytes) * 2 / 1024;
        // The difference is negative on the first pass, where lastBytes has just jumped to the new
        // count while currentBytes still holds the old one, so it is clamped to 0; the division is
        // on longs, so a 300000 byte step gives 585.
        if (speed < 0) {
            speed = 0;
        }
        TextView speedView = (TextView) downloadItemView.findViewById(ResourceUtils.getId("tv_download_status"));
        String speedText = String.format("%.0fkb/s", speed);
        speedView.setText(speedText);
    }

    public void showRetry(final RetryListener retryListener) {
        btnLeft.setVisibility(View.GONE);
        leftListener = null;
        // Only takes over the right button when setup had hidden it, as it does for one button
        // with a left listener; a right button already showing keeps its label and listener.
        if (btnRight.getVisibility() == View.GONE) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(ResourceUtils.getString("m4399_ope_retry"));
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryListener.onRetry();
                }
            });
        }
    }

    public interface RetryListener {
        void onRetry();
    }
}
