/*
 * Builds one payment channel's icon entry from a JSON object, and merge can fold further channels
 * into it by appending their allowed amounts and shutdown notices and recording their sdk ids.
 * isAvailable then requires the OrderManager order of each merged channel to be available.
 * allowsValue, allowsMoney and withinMaxMoney check amounts against the combined allowMoney
 * string.
 */
package cn.m4399.recharge.model;

import java.util.HashSet;
import java.util.Set;

import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * 充值渠道图标对象
 */
public class PayIco {

    private int sdkId;
    private int type;

    /**
     * 图标的资源名称
     */
    public String icoName;

    /**
     * 渠道的图标路径
     */
    public String icoUrl;

    /**
     * 渠道名称
     */
    public String name;

    /**
     * 渠道手续费
     */
    public String handMoney;

    /**
     * 渠道可充值金额
     */
    public String allowMoney;

    /**
     * 在渠道不可用的情况下提示的信息
     */
    public String shutdownNotice;

    /**
     * 开始时间
     */
    public String startTime;

    /**
     * 结束时间
     */
    public String endTime;

    /**
     * 渠道支付类型标识
     */
    public Set<Integer> sdkIds;

    /**
     * 渠道在界面中的展现顺序
     */
    public int sdkRank;

    /**
     * 渠道可用状态
     */
    public boolean usable;

    public boolean highlighted;

    private boolean special;
    private String introduction;

    public PayIco(int sdkId, JSONObject json) {
        name = json.optString("sdk_name");
        sdkRank = json.optInt("sdk_rank");
        this.sdkId = sdkId;
        this.sdkIds = new HashSet<Integer>();
        sdkIds.add(sdkId);

        // 判断渠道的可用状态
        usable = true;
        // A restricted channel starts unusable when the recharge context mode is -1; every other
        // channel starts usable.
        if (PayTypes.RESTRICTED_SDK_IDS.contains(sdkId) && RechargeContext.getInstance().getMode() == -1) {
            usable = false;
        }
        icoUrl = json.optString("ico_url");
        // Keeps the part after the last slash, so a URL ending in /icons/pay.png gives pay.png.
        // With no slash, lastIndexOf returns -1 and the whole string is kept.
        icoName = icoUrl.substring(icoUrl.lastIndexOf('/') + 1);

        handMoney = json.optString("sdk_hand_money");
        allowMoney = json.optString("sdk_allow_money");
        // When shutdown is absent or JSON null, the notice is built from a localized template
        // filled with the name field.
        shutdownNotice = json.isNull("shutdown") ?
                String.format(ResourceUtils.getString("m4399_rec_mt_title"), json.optString("name"))
                : json.optString("shutdown");
        startTime = json.optString("starttime");
        endTime = json.optString("endtime");
        introduction = json.optString("introduction");
        highlighted = PayTypes.RESTRICTED_SDK_IDS.contains(sdkId) || PayTypes.HIGHLIGHTED_SDK_ID == sdkId;

        special = PayTypes.SPECIAL_SDK_IDS.contains(sdkId)
                || PayTypes.EXTRA_SPECIAL_SDK_IDS.contains(sdkId);
    }

    /**
     * 检测渠道是否可以使用，如果有归并则根据归并的渠道是否可用判断总体的渠道可用状态
     *
     * @return 渠道可用状态
     */
    public boolean isAvailable() {
        // Combines with AND the availability of every merged sdk id. Ids with no order in
        // OrderManager are skipped, so when none has an order the result is true.
        boolean available = true;
        for (int sdk : sdkIds) {
            RechargeOrder order = OrderManager.getOrder(sdk);
            available = order != null ? available && order.isAvailable() : available;
        }
        return available;
    }

    /**
     * 对渠道支持的充值数据进行归并
     *
     * @param sdkId         sdk id
     * @param allowMoney    支持的充值面额数据
     * @param shutdownNotice 不支持使用的信息
     */
    public void merge(int sdkId, String allowMoney, String shutdownNotice) {
        // Duplicate ids are ignored. Otherwise, allowMoney 10,50 merged with 100 becomes
        // 10,50,100, and the notices are joined by a newline.
        if (!sdkIds.contains(sdkId)) {
            this.allowMoney += "," + allowMoney;
            this.shutdownNotice += "\n" + shutdownNotice;
            sdkIds.add(sdkId);
        }
    }

    @Override
    public String toString() {
        return "PayIco: [" + name + ", " + sdkRank + ", " + sdkIds.toString() + ", " + usable
                + ", " + handMoney + ", " + allowMoney + ", " + icoName + ", " + icoUrl
                + ", " + startTime + ", " + endTime + ", " + shutdownNotice + "]";
    }

    /**
     * 是否支持对应的充值面额
     * */
    public boolean allowsValue(String value) {
        return Convert.isAllowed(value, allowMoney);
    }
    public boolean allowsMoney(int value) {
        return Convert.isAllowed(String.valueOf(value), allowMoney);
    }

    public boolean withinMaxMoney(int money) {
        if (allowMoney != null) {
            // Splits on commas and hyphens, so both lists and ranges give their numbers. For
            // example, 10,50-200 gives 10, 50 and 200, a maximum of 200, so money 150 passes and
            // 300 fails. Tokens that Convert.toInt cannot read take the fallback 0.
            String curMoneys[] = allowMoney.split(",|-");

            int maxMoney = -1;

            for (int i = curMoneys.length; i > 0; i--) {
                int currentMoney = Convert.toInt(curMoneys[i - 1], 0);
                if (maxMoney <= currentMoney) {
                    maxMoney = currentMoney;
                }
            }

            return money <= maxMoney;
        } else {
            return false;
        }
    }

    /**
     * type is not set by the constructor, so it stays 0 until setType is called.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIntroduction() {
        return introduction;
    }

    public boolean isSpecial() {
        return special;
    }

    public int getSdkId() {
        return sdkId;
    }
}
