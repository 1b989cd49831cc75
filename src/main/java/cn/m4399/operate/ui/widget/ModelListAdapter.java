/*
 * Base class for the coupon adapters. It holds the items list and context that subclasses set in
 * their constructors. setItems replaces the list and redraws. getCount reads items.size(), so
 * items must not be null, and getItem returns the position, not a coupon.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.m4399.recharge.model.Coupon;

import java.util.List;

public abstract class ModelListAdapter extends BaseAdapter {
	// 提交过来的数据
	protected List<Coupon> items;
	protected Context mContext;

	public void setItems(List<Coupon> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;

	}

}
