/*
 * A user-center row with a title, optional right-hand text and an arrow. The layout is inflated
 * into the view itself, so the found children belong to this view. Each right-content setter also
 * makes that text visible.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class UserCenterItemView extends LinearLayout {
	private TextView titleView;
	private TextView rightContentView;
	private ImageView arrowView;

	public UserCenterItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserCenterItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		View view = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_view_usercenter_custom_item"), this);
		titleView = (TextView) view.findViewById(ResourceUtils.getViewId("usercenter_action_item_title"));
		rightContentView = (TextView) view.findViewById(ResourceUtils.getViewId("usercenter_action_item_right_content"));
		arrowView = (ImageView) view.findViewById(ResourceUtils.getViewId("usercenter_action_item_arrow"));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setRightContent(String rightContent) {
		rightContentView.setText(rightContent);
		rightContentView.setVisibility(View.VISIBLE);
	}

	public void setRightContentWithColor(String content, int color) {
		// color is a resolved colour int passed straight to setTextColor, not a resource id.
		rightContentView.setTextColor(color);
		rightContentView.setText(content);
		rightContentView.setVisibility(View.VISIBLE);
	}

	public void hideArrow() {
		// INVISIBLE keeps the arrow's space in the row, so the other children do not shift.
		arrowView.setVisibility(View.INVISIBLE);
	}
}
