/*
 * Parses one payment channel's details from a JSON object into public fields used for display. It
 * falls back to localized defaults for the unit, hotline and shutdown notice.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.ResourceUtils;

import org.json.JSONObject;

/**
 * 每个通道具体的信息，包括手续费，充值范围等。
 */
public class PayType {
    public String channel = "";
    public String title = "";
    /**
     * unit and hotline are loaded from resources when the object is created; the JSON constructor
     * may then replace hotline.
     */
    public String unit = ResourceUtils.getString("m4399_rec_unit_yuan");
    public String insName = "";
    public String displayName = "";
    public String shortName = "";
    public String hotline = ResourceUtils.getString("m4399_rec_hotline_4399");

    public String sdkName;
    public int sdkRank;
    public int payType;
    public double tip;
    public String handMoney;
    public String allowMoney;
    public String intro;
    public String helpUrl;
    public int finishTime;
    public String unknownError;
    public int stat;
    public String shutdownNotice;
    public String startTime;
    public String endTime;

    public PayType() {

    }

    public PayType(JSONObject obj) {
        this();

        sdkName = obj.optString("sdk_name");
        sdkRank = obj.optInt("sdk_rank");
        payType = obj.optInt("sdk_pay_type", 0);
        tip = obj.optDouble("tip", 0);
        handMoney = obj.optString("sdk_hand_money");
        allowMoney = obj.optString("sdk_allow_money");
        // Keeps the resource hotline unless sdk_telphone is present and not JSON null.
        hotline = !obj.isNull("sdk_telphone") ? obj.optString("sdk_telphone") : hotline;
        // Turns each literal backslash followed by n into a real line break.
        intro = obj.optString("intro").replace("\\n", "\n");
        helpUrl = obj.optString("helpurl");
        // 未返回完成时间时默认为 15
        finishTime = obj.optInt("sdk_finish_time", 15);
        unknownError = obj.optString("sdk_unknow_err");
        stat = obj.optInt("stat");
        shutdownNotice = !obj.isNull("shutdown") ? obj.optString("shutdown") :
                String.format(ResourceUtils.getString("m4399_rec_mt_title"), obj.optString("name"));
        // startTime and endTime stay null when their keys are missing or JSON null, unlike in
        // PayIco, where optString stores empty strings.
        if (!obj.isNull("starttime")) {
            startTime = obj.optString("starttime");
        }
        if (!obj.isNull("endtime")) {
            endTime = obj.optString("endtime");
        }

        // insName is the SDK name plus a localized suffix; channel and title are not set here and
        // keep their empty defaults.
        insName = sdkName + ResourceUtils.getString("m4399_rec_ins_suffix");
        // 界面显示用的几个名称统一处理成一样的
        displayName = insName;
        shortName = insName;
    }

    @Override
    public String toString() {
        return "PayType: [" + channel + ", " + title + ", " + unit + ", " + insName + ", " + displayName
                + ", " + shortName + ", " + hotline + ", " + sdkName + ", " + sdkRank + ", " + payType + ", "
                + tip + ", " + handMoney + ", " + allowMoney + ", " + intro + ", " + helpUrl + ", " + finishTime
                + ", " + unknownError + ", " + stat + ", " + shutdownNotice + ", " + startTime + ", " + endTime
                + ", ]";
    }
}
