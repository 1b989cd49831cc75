/*
 * Loads and shows a picture code, with a spinner in its place while loading. loadPicCode enters
 * the loading state and asks AccountCenterRequest for the image. Its callback either shows the
 * bitmap or stops the spinner and shows a toast with the error. The view stays disabled from the
 * start of a load until a result arrives.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.m4399.operate.control.accountcenter.AccountCenterRequest;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 加载图片验证码图片
 *
 */
public class PicCodeView extends RelativeLayout {
    private ProgressBar mProgressBar;
    private ImageView codeImage;

    public PicCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_pic_code_loading"), this);//加载布局

        mProgressBar = (ProgressBar) view.findViewById(ResourceUtils.getId("phone_bind_loading"));
        codeImage = (ImageView) view.findViewById(ResourceUtils.getId("phone_bind_pic_code_img"));
    }

    public void showLoading() {
        // Disabling the view during a load keeps it from being used until the result returns.
        setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        codeImage.setVisibility(View.GONE);
    }

    /**
     * Does not bring the image back. After a failure the image stays hidden from showLoading,
     * leaving an empty area.
     */
    public void hideLoading() {
        setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Re-enables the view and makes the image visible, so the last successful code is shown until
     * the next load.
     */
    public void setCodeBitmap(Bitmap bm) {
        setEnabled(true);
        codeImage.setImageBitmap(bm);
        codeImage.setVisibility(View.VISIBLE);
    }

    // 请求图片验证码，如果失败则提示错误信息
    public void loadPicCode(AccountCenterRequest request) {
        showLoading();
        request.requestPicCode(new AccountCenterRequest.PicCodeCallback() {
            @Override
            public void onResult(boolean success, Bitmap bitmap, String error) {
                // On failure the spinner stops and a toast appears; a tap on the view loads again.
                if (getContext() != null) {
                    if (success) {
                        // 显示加载完成图片
                        hideLoading();
                        setCodeBitmap(bitmap);
                    } else { // 加载图片失败
                        hideLoading();
                        ToastUtil.show(getContext(), error);
                    }
                }
            }
        });
    }
}
