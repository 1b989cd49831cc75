/*
 * Shows coupons for picking one, marking the coupon whose serial equals selectedSerial with the
 * chosen icon and every other coupon with the unchosen icon. setSelectedSerial only stores the
 * serial and does not call notifyDataSetChanged, so the caller must refresh the list to move the
 * mark.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.model.Coupon;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class CouponSelectAdapter extends ModelListAdapter {
	/**
	 * Until setSelectedSerial is called, a row shows as chosen only if its serial equals this
	 * initial string.
	 */
	private String selectedSerial = "-3";

	public CouponSelectAdapter(Context context, List<Coupon> coupons) {
		mContext = context;
		items = coupons;
	}

	public void setSelectedSerial(String selectedSerial) {
		this.selectedSerial = selectedSerial;
	}

	@Override
	public int getCount() {
		// Same as the base class, so items must not be null.
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View couponView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId("m4399_ope_coupon_select_item"), null);
		Coupon coupon = items.get(position);
		TextView tv_coupon_game_name = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_game_name"));
		TextView tv_coupon_expire_date = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_expire_date"));
		TextView tv_coupon_limit = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_limit"));
		TextView tv_coupon_amount = (TextView) couponView.findViewById(ResourceUtils.getViewId("coupon_amount"));
		ImageView img_choose = (ImageView) couponView.findViewById(ResourceUtils.getViewId("coupon_choose_icon"));
		
		tv_coupon_game_name.setText(coupon.getGameName());
		tv_coupon_expire_date.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_valid_date"), coupon.getExpireDate()));
		tv_coupon_amount.setText(coupon.getAmount()+"");
		tv_coupon_limit.setText(String.format(ResourceUtils.getString("m4399_ope_coupon_use_condition"), coupon.getLimit()));
		
		// equals is called on the coupon's serial, so each coupon needs a non-null serial; a null
		// selectedSerial marks no row.
		if (coupon.getSerial().equals(selectedSerial)) {
			img_choose.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_chosed"));
		} else {
			img_choose.setImageResource(ResourceUtils.getDrawableId("m4399_rec_coupon_unchosed"));
		}
		
		return couponView;
	}

}
