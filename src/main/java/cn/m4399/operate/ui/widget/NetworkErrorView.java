/*
 * Provides a full-area error state with an image, a message and a check button. Each show method
 * first makes the view visible, then sets the image, text and button visibility for one case: no
 * network, server timeout or proxy trouble. Nothing here hides the view again, so callers must do
 * that themselves. The button's listener is set once and stays the same across all three states.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 网络检查
 *
 */
public class NetworkErrorView extends LinearLayout {

    private ImageView bkImageView;
    private TextView infoText;
    private Button checkButton;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_view_network_error"), this);
        bkImageView = (ImageView) view
                .findViewById(ResourceUtils.getId("check_network_bkimg"));
        infoText = (TextView) view
                .findViewById(ResourceUtils.getId("check_network_info"));
        checkButton = (Button) view.findViewById(ResourceUtils.getId("check_network_btn"));

    }

    // 对网络检查按钮添加点击事件
    public void setCheckBtnListener(OnClickListener l) {
        checkButton.setOnClickListener(l);
    }

    // 没有网络时调用此方法
    public void showNoNetwork() {
        setVisibility(View.VISIBLE);
        bkImageView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_no_network"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_no_network"));
    }

    // 服务器开小差，即连接超时
    public void showServerError() {
        setVisibility(View.VISIBLE);
        bkImageView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_request_server_error"));
        // Only the timeout state drops the button. The no-network and proxy states show it again,
        // even after a timeout hid it.
        checkButton.setVisibility(View.GONE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_view_timeout"));
    }

    // 可能存在代理的时候调用此方法
    public void showProxyError() {
        setVisibility(View.VISIBLE);
        bkImageView.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_png_request_server_error"));
        checkButton.setVisibility(View.VISIBLE);
        infoText.setText(ResourceUtils.getString("m4399_ope_network_view_proxy_exception"));
    }
}
