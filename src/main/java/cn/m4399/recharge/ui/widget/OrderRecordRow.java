package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史订单列表中的一行：时间、订单号、金额、状态，奇偶行背景交替。
 */
public class OrderRecordRow extends LinearLayout {

    /**
     * index sets only the background. If ptime does not parse it becomes 0 and shows as the epoch
     * in the device's time zone.
     */
    public OrderRecordRow(Context context, HistoryOrder record, int index) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_rec_item_record_row"), this);
        // Even indexes are white and odd ones gray, so the first row, index 0, is white.
        setBackgroundResource(ResourceUtils.getDrawableId(index % 2 == 0
                ? "m4399_rec_record_body_white_bg" : "m4399_rec_record_body_gray_bg"));

        // ptime is kept as epoch milliseconds
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(Convert.toLong(record.getPtime(), 0)));
        ((TextView) findViewById(ResourceUtils.getId("tv_record_ptime"))).setText(time);
        ((TextView) findViewById(ResourceUtils.getId("tv_record_porder"))).setText(record.getPorder());
        ((TextView) findViewById(ResourceUtils.getId("tv_record_pmoney"))).setText(record.getMoney());
        ((TextView) findViewById(ResourceUtils.getId("tv_record_pstate"))).setText(describe(record.getState()));
    }

    /**
     * Any state other than SUCCESS or FAILED reads as processing. A null state throws
     * NullPointerException at the switch.
     */
    private static String describe(OrderState state) {
        switch (state) {
            case SUCCESS:
                return ResourceUtils.getString("m4399_rec_refresh_pay_state_success");
            case FAILED:
                return ResourceUtils.getString("m4399_rec_refresh_pay_state_failed");
            default:
                return ResourceUtils.getString("m4399_rec_refresh_pay_state_processing");
        }
    }
}
