package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 支付结果。9000 is paid; 9002, 7003 and 3002 leave the order in process; anything else failed.
 */
public class PayResult implements Parcelable {
    private int channelId;
    private int code;
    private String resultText;
    private String orderNo;
    private String tip;

    public PayResult(int channelId, int code, String text, String orderNo, String tip) {
        this.channelId = channelId;
        this.code = code;
        this.resultText = text;
        this.orderNo = orderNo;
        this.tip = tip;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the two must stay in step.
     */
    protected PayResult(Parcel in) {
        channelId = in.readInt();
        code = in.readInt();
        resultText = in.readString();
        orderNo = in.readString();
        tip = in.readString();
    }

    /**
     * 6002 and 6001 have their own failure texts; any code not listed gets the generic one.
     */
    public static String describe(int code) {
        switch (code) {
            case 9000:
                return ResourceUtils.getString("m4399_rec_result_success");
            case 9002:
                return ResourceUtils.getString("m4399_rec_result_order_on_process");
            case 7003:
                return ResourceUtils.getString("m4399_rec_result_miss_result");
            case 3002:
                return ResourceUtils.getString("m4399_rec_result_send_sms_timeout");
            case 6002:
                return ResourceUtils.getString("m4399_rec_result_failed_pay");
            case 6001:
                return ResourceUtils.getString("m4399_rec_result_user_canclled");
            default:
                return ResourceUtils.getString("m4399_rec_result_failed_unknown");
        }
    }

    public int getChannelId() {
        return channelId;
    }

    public int getCode() {
        return code;
    }

    public String getResultText() {
        return resultText;
    }

    public boolean isSuccess() {
        return code == 9000;
    }

    public boolean isProcessing() {
        // The order may still be paid: 9002 in process, 7003 result missing, 3002 SMS send timed
        // out.
        return code == 9002 || code == 7003 || code == 3002;
    }

    public String getTip() {
        return tip;
    }

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channelId);
        dest.writeInt(code);
        dest.writeString(resultText);
        dest.writeString(orderNo);
        dest.writeString(tip);
    }

    /**
     * Parcelable needs this to rebuild results passed between components.
     */
    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };

    @Override
    public String toString() {
        return "PayResult: [" + channelId + ", " + code + ", " + resultText + ", " + orderNo + ", " + tip + "]";
    }
}
