/*
 * Builds one row per coupon, choosing its text, colours, background and corner badge from the
 * coupon's state. Rows come from the list kept by ModelListAdapter. setType(1) switches the first
 * row to a countdown driven by the floating ball's remainSeconds in SdkContext. When that
 * countdown has run out, getView shows a mask on the first row and passes the mask to the click
 * listener, so the listener should be set before the list is drawn.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class CouponListAdapter extends ModelListAdapter {
	/**
	 * Only the value 1 gives position 0 countdown handling; any other value draws every row
	 * through the normal branch.
	 */
	private int type = 0;

	public interface OnCouponClickListener {
		void onClick(View view);
	}

	/**
	 * This listener does nothing, so getView can call onClick without a null check until
	 * setClickListener replaces it.
	 */
	public OnCouponClickListener clickListener = new OnCouponClickListener() {
		@Override
		public void onClick(View view) {

		}
	};

	public CouponListAdapter(Context context, List<Coupon> coupons) {
		mContext = context;
		items = coupons;
	}

	public void setClickListener(OnCouponClickListener listener) {
		clickListener = listener;
	}

	/** 设置当前item类型，==1时第一项按倒计时显示 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated with no parent on each call.
		View couponView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_item"), null);
		TextView tv_coupon_game_name = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_game_name"));
		TextView tv_coupon_expire_date = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_expire_date"));
		TextView tv_coupon_limit = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_limit"));
		TextView tv_coupon_amount = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_amount"));
		ImageView img_cornner = (ImageView) couponView.findViewById(ResourceUtils.getViewId("coupon_corner_icon"));
		LinearLayout la_amount = (LinearLayout) couponView.findViewById(ResourceUtils.getViewId("coupon_ammount_la"));

		// In countdown mode the first row always reads items.get(0), and its expiry line depends
		// on remainSeconds instead of the coupon's flags.
		if (type == 1 && position == 0) {
			final Coupon coupon = items.get(0);
			tv_coupon_game_name.setText(coupon.getGameName());
			tv_coupon_limit.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_use_condition"), coupon.getLimit()));
			tv_coupon_amount.setText(coupon.getAmount() + "");

			// Zero or fewer seconds means the countdown is over. For example, remainSeconds 0
			// shows the valid-date text and the mask, while 90 shows formatCountDown(90) in the
			// cannot-use colour.
			if (SdkContext.getInstance().getFloatingBall().remainSeconds < 1) {
				tv_coupon_expire_date.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
				RelativeLayout couponMaskRl = (RelativeLayout) couponView.findViewById(ResourceUtils.getViewId("coupon_get_mask"));
				couponMaskRl.setVisibility(View.VISIBLE);
				// The mask goes to the listener on every render of this row, not only when the
				// user taps it.
				clickListener.onClick(couponMaskRl);
			} else {
				tv_coupon_expire_date.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_cannot_use")));
				tv_coupon_expire_date.setText(CouponListFragment.formatCountDown(SdkContext.getInstance().getFloatingBall().remainSeconds));
			}
		} else {
			final Coupon coupon = items.get(position);
			tv_coupon_game_name.setText(coupon.getGameName());
			tv_coupon_expire_date.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
			tv_coupon_amount.setText(coupon.getAmount() + "");

			// True only when the running game's key equals the coupon's game key; only the
			// unavailable branch reads it.
			boolean hasgame = true;
			if (SdkContext.getInstance().getGameInfo().getGameKey().equals(coupon.getGameKey())) {

			} else {
				hasgame = false;
			}

			// The checks run in order: available, other game, overdue, locked. An unavailable
			// coupon for this game that is neither overdue nor locked gets the gray background but
			// no limit text or corner icon.
			if (coupon.isAvailable()) {
				// 可用优惠券显示样式
				tv_coupon_limit.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_perfect_nickname_text")));
				la_amount.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_coupon_bg_green"));
				tv_coupon_limit.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_use_condition"), coupon.getLimit()));
			} else {
				la_amount.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_coupon_bg_gray"));
				if (!hasgame) {
					tv_coupon_limit.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_cannot_use")));
					tv_coupon_limit.setText(ResourceUtils.getString("m4399_ope_coupon_game_diff"));
				} else {
					if (coupon.isOverdue()) {
						// 无效优惠券：过期
						tv_coupon_limit.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_perfect_nickname_text")));
						tv_coupon_limit
								.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_use_condition"), coupon.getLimit()));
						img_cornner.setVisibility(View.VISIBLE);
						img_cornner.setImageResource(ResourceUtils.getDrawableId("m4399_ope_coupon_overdue"));
					} else {
						if (coupon.isLocked()) {
							// 无效优惠券：锁定
							tv_coupon_limit.setTextColor(mContext.getResources().getColor(ResourceUtils.getColorId("m4399_ope_coupon_cannot_use")));
							tv_coupon_limit.setText(ResourceUtils.getString("m4399_ope_coupon_item_tip_locked"));
							img_cornner.setVisibility(View.VISIBLE);
							img_cornner.setImageResource(ResourceUtils.getDrawableId("m4399_ope_coupon_lock"));
						}
					}
				}

			}
		}

		return couponView;
	}
}
