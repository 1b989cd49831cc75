package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * 短信类渠道的设置，来自 pay_config 中的渠道数据
 */
public class PayChannel {
    /**
     * Its fields are set once, in the constructor.
     */
    public final Config config = new Config();

    public PayChannel(JSONObject json) {
        PayType type = new PayType(json);
        // A missing "title" falls back to the sdk name from the same JSON.
        config.title = json.optString("title", type.sdkName);
        config.smsTimeout = type.finishTime;
        config.smsNumber = type.hotline;
    }

    public static class Config {
        /**
         * 短信结果查询时长，单位秒
         */
        public int smsTimeout;
        public String title;
        public String smsNumber;
    }

    @Override
    public String toString() {
        return "PayChannel: [" + config.title + ", " + config.smsTimeout + ", " + config.smsNumber + "]";
    }
}
