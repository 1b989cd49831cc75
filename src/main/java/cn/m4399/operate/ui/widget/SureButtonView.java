/*
 * A confirm button built from an inflated layout that holds a progress bar and a label.
 * showLoading replaces the label with the spinner; showText and showNormal bring the label back,
 * and showText also sets its text. Enabling or disabling recolours the label and the background.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

/** 确认按钮的自定义view */
public class SureButtonView extends RelativeLayout {
	private View rootView;
	private ProgressBar mProgressBar;
	private TextView textView;

	public SureButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
		// setEnabled must run after initViews, because it writes to textView; calling it here also
		// gives the button its enabled look at start.
		setEnabled(true);
	}

	private void initViews(Context context, AttributeSet attrs) {
		rootView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_common_sure_button"), this);
		mProgressBar = (ProgressBar) rootView.findViewById(ResourceUtils.getViewId("button_loading"));
		textView = (TextView) rootView.findViewById(ResourceUtils.getViewId("button_tv"));
	}

	public void showLoading() {
		mProgressBar.setVisibility(View.VISIBLE);
		textView.setVisibility(View.GONE);
	}

	public void showText(String text) {
		mProgressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	public void showNormal() {
		mProgressBar.setVisibility(View.GONE);
		textView.setVisibility(View.VISIBLE);
	}

	public void setTextColor(int color) {
		// color is a colour resource id that is resolved here, unlike the ready colour int taken
		// by UserCenterItemView.setRightContentWithColor.
		textView.setTextColor(getContext().getResources().getColor(color));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			setTextColor(ResourceUtils.getColorId("m4399_ope_bind_white"));
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_bind_button_now_bg"));
		} else {
			setTextColor(ResourceUtils.getColorId("m4399_ope_sure_ban_txt"));
			setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_sure_ban_bg"));
		}
	}
}
