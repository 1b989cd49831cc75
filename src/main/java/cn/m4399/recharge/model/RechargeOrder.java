package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.Convert;

import org.json.JSONObject;

/**
 * 单个支付渠道的支付说明，来自 pay_config 中的渠道数据
 */
public class RechargeOrder {
    public final Product product = new Product();
    public final Info info = new Info();
    public final PayInfo payInfo;

    private final int sdkId;
    private final PayType type;

    public RechargeOrder(int sdkId, JSONObject json) {
        this.sdkId = sdkId;
        this.type = new PayType(json);

        product.title = json.optString("title", type.sdkName);
        product.unit = type.unit;
        product.instructionTitle = type.insName;
        product.instructionLabel = type.displayName;
        product.instructionContent = type.intro;

        info.name = type.sdkName;
        info.amounts = type.allowMoney;

        // Holds an empty sum; getPayInfo builds the one with the real sum.
        payInfo = new PayInfo(sdkId, type.unit, "");
    }

    /**
     * stat 1 means the channel is open.
     */
    public boolean isAvailable() {
        return type.stat == 1;
    }

    /**
     * The channel takes exactly this amount.
     */
    public boolean fits(String money) {
        return Convert.isAllowed(money, type.allowMoney);
    }

    /**
     * The channel takes this amount or more (its biggest value is not below it), as the amount
     * pages in production offer every value from the order's amount up.
     */
    public boolean fitsProd(String money) {
        // Example: "10,50-100" splits into 10, 50 and 100, so the max is 100: "80" fits and "120"
        // does not. A part or an amount that is not a number counts as 0.
        int max = -1;
        for (String value : type.allowMoney.split(",|-")) {
            max = Math.max(max, Convert.toInt(value, 0));
        }
        return Convert.toInt(money, 0) <= max;
    }

    /**
     * The pay description for this sum; fails while the channel is closed.
     */
    public PayInfo getPayInfo(String sum) throws ModelErrors.Failure {
        if (!isAvailable()) {
            // The channel's shutdown notice becomes the failure message.
            throw new ModelErrors.Failure(type.shutdownNotice);
        }
        return new PayInfo(sdkId, type.unit, sum);
    }

    public int getSdkId() {
        return sdkId;
    }

    public static class Product {
        public String title;
        public String unit;
        public String instructionTitle;
        public String instructionContent;
        public String instructionLabel;
    }

    public static class Info {
        public String name;
        /**
         * 可充值金额, "10,50,100"
         */
        public String amounts;
    }

    public static class PayInfo {
        public final int sdkId;
        public final String unit;
        public final String sum;

        public PayInfo(int sdkId, String unit, String sum) {
            this.sdkId = sdkId;
            this.unit = unit;
            this.sum = sum;
        }
    }

    @Override
    public String toString() {
        return "RechargeOrder: [" + sdkId + ", " + type + "]";
    }
}
