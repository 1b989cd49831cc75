package cn.m4399.recharge.core.order;

import cn.m4399.recharge.model.HistoryOrder;

/**
 * 订单记录加载的回调
 */
public interface OrderListener {
    /**
     * Called once, before the read starts.
     */
    void onProgressTick();

    void onRecordUpdated(HistoryOrder record);

    /**
     * Zero when the user has no records.
     */
    void onRecordsLoaded(int count);
}
