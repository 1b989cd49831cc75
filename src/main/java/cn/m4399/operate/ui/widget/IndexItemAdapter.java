/*
 * Adapts a list of NamedPicture entries for an AdapterView, one row per entry, built from a layout
 * looked up by name through ResourceUtils. Each entry's name is used as a string resource name and
 * its picture URL as a drawable resource name, so both must name bundled resources rather than
 * text or web addresses. Replacing the list through setItems makes the host view redraw.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.user.NamedPicture;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.util.List;

public class IndexItemAdapter extends BaseAdapter {
    protected Context mContext;
    private List<NamedPicture> items;

    public IndexItemAdapter(Context context, List<NamedPicture> items) {
        this.mContext = context;
        this.items = items;
    }

    public void setItems(List<NamedPicture> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list is reported as empty, so the host view shows no rows and never reaches
        // getView.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final NamedPicture item = items.get(position);

        View operateView = LayoutInflater.from(mContext).inflate(
                ResourceUtils.getLayoutId("m4399_ope_index_item"), null);
        ImageView iconView = ((ImageView) operateView.findViewById(ResourceUtils.getId("icon")));
        TextView nameView = ((TextView) operateView.findViewById(ResourceUtils.getId("name_tv")));

        nameView.setText(ResourceUtils.getString(item.getName()));
        iconView.setImageResource(ResourceUtils.getDrawableId(item.getPictureUrl()));

        return operateView;
    }

}
