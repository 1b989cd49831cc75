/*
 * Shows the order history and fills it once the shared OrderStore has loaded records. onCreateView
 * inflates the page, sets up the nav bar and calls setupViews, which starts the load with this
 * fragment as the OrderListener. The store reports back through onProgressTick and
 * onRecordsLoaded. onProgressTick moves the progress bar to random values as a busy sign.
 * onRecordsLoaded hides the bar, reads the records, and then either binds RecordAdapter or shows
 * the empty-state text.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.util.ActivityGuard;
import cn.m4399.recharge.core.order.OrderListener;
import cn.m4399.recharge.core.order.OrderStore;
import cn.m4399.recharge.model.HistoryOrder;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 历史订单记录 [fragment]
 */
public class HistoryRecordFragment extends BaseFragment
        implements
        OrderListener {

    private ListView recordList;
    private OrderStore recordStore;
    private SmoothProgressBar progressBar;

    /**
     * Set only in onRecordsLoaded; RecordAdapter reads it by index, and the adapter is attached
     * only when this array is non-null and non-empty.
     */
    private HistoryOrder[] records;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        if (ActivityGuard.checkPageExpired(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(
                getLayoutId("m4399_rec_page_history_record"), container, false);
        initNavBar();
        setupViews();
        return rootView;
    }

    private void initNavBar() {
        navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils
                .getViewId("nav"));
        navBar.setLeftText(ResourceUtils.getStringRes("m4399_rec_my_order"));
        // Back is hidden and the right button does nothing, so leaving the page relies on the
        // system back key.
        navBar.setBackVisible(false);
        navBar.setOnClickListener(new RechargeNavBarView.NavBarListener() {

            @Override
            public void onBackClick() {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightClick() {
            }

        });
    }

    @Override
    protected void initData() {
        // OrderStore is a shared instance, so records loaded here are the store's, not copies
        // owned by this fragment.
        recordStore = OrderStore.getInstance();
    }

    @Override
    protected void setupViews() {
        progressBar = (SmoothProgressBar) rootView.findViewById(ResourceUtils
                .getViewId("smooth_progressbar"));
        // recordStore must already be set by initData; the callbacks below arrive through the
        // OrderListener methods.
        recordStore.loadRecords(this);
    }

    @Override
    public void onProgressTick() {
        // The bar shows a random value from 0 to 99 on each tick, so it signals activity, not real
        // progress.
        progressBar.setProgress((int) (Math.random() * 100));
    }

    @Override
    public void onRecordUpdated(HistoryOrder record) {

    }

    @Override
    public void onRecordsLoaded(int count) {
        // The bar is set to full before being hidden.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
        // The array is read from the store, not passed in the callback; count is not used.
        records = recordStore.getRecords();
        //初始化加载后看有没有记录
        if (records != null && records.length > 0) {
            Logger.log("After refresh, %d record found.", records.length);
            recordList = (ListView) findView("lv_order_list");
            if (recordList != null) {
                // Old child views are cleared, then the list is looked up again and given a new
                // adapter over the new records.
                recordList.removeAllViewsInLayout();
                //重新布局订单列表
                recordList = (ListView) findView("lv_order_list");
                recordList.setAdapter(new RecordAdapter());
            }
        } else {
            ((TextView) findView("tv_no_record")).setVisibility(View.VISIBLE);
            ((LinearLayout) findView("ll_record_container"))
                    .setVisibility(View.GONE);
        }
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Safe to read length here only because the adapter is attached after the non-empty
            // check in onRecordsLoaded.
            return records.length;
        }

        @Override
        public Object getItem(int position) {
            return records[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A new OrderRecordRow is built per call from the record and its index; convertView is
            // not reused.
            return new OrderRecordRow(getActivity(), records[index], index);
        }

    }
}
