package cn.m4399.recharge.core;

import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * 充值配置（pay_config 中的充值币、微信支付模块参数和默认渠道）
 */
public class ConfigHolder {
    /**
     * One shared instance, created eagerly; load overwrites its fields rather than replacing the
     * object.
     */
    private static ConfigHolder instance = new ConfigHolder();

    private PayCurrency currency;
    private int iabId;
    private String iabKey = "";
    private int defaultChannelId = -1;

    public static ConfigHolder getInstance() {
        return instance;
    }

    /**
     * Reads the currency, the WeChat module settings and the default channel from pay_config.
     */
    public void load(JSONObject payConfig) {
        JSONObject currencyJson = payConfig.optJSONObject("currency");
        // Without a "currency" object the field stays null, so getCurrency falls back to 游币; a
        // missing rate reads as 1.
        currency = currencyJson == null ? null
                : new PayCurrency(currencyJson.optString("name"), currencyJson.optInt("rate", 1));
        iabId = payConfig.optInt("iab_id");
        iabKey = payConfig.optString("iab_key");
        // -1 matches no channel, because ChannelStore.load skips negative sdk ids.
        defaultChannelId = payConfig.optInt("default_channel", -1);
    }

    /**
     * 充值币；pay_config 未给出时为游币，比例 1
     */
    public PayCurrency getCurrency() {
        // The fallback is built on first use and kept until the next load.
        if (currency == null) {
            currency = new PayCurrency(ResourceUtils.getString("m4399_rec_unit_youbi"), 1);
        }
        return currency;
    }

    public int getIabId() {
        return iabId;
    }

    public String getIabKey() {
        return iabKey;
    }

    int getDefaultChannelId() {
        return defaultChannelId;
    }
}
