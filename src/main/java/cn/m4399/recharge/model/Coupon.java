package cn.m4399.recharge.model;

import org.json.JSONObject;

/**
 * 代金券数据模型。A delayed coupon also carries the seconds left before it can be drawn.
 */
public class Coupon {
    /**
     * Server "status" values; a missing status reads as normal (1).
     */
    private static final int STATE_NORMAL = 1;
    private static final int STATE_LOCKED = 2;
    private static final int STATE_OVERDUE = 3;
    private static final int STATE_INVALID = 4;

    /**
     * Set by CouponHelper.queryCoupons: the coupon fits the current game and payment.
     */
    public boolean usable;

    private String serial;
    private int amount;
    private int limit;
    private String gameKey;
    private String gameName;
    private String expireDate;
    private int state;
    /**
     * Set only through setDrawn; a drawn coupon counts as available even when not usable.
     */
    private boolean drawn;

    /**
     * Only fromDelayJson sets this; 0 otherwise.
     */
    private int remainSeconds;

    public static Coupon fromJson(JSONObject json) {
        Coupon coupon = new Coupon();
        coupon.serial = json.optString("id");
        // A missing money or limit reads as 0, and a missing text field as an empty string.
        coupon.amount = json.optInt("money");
        coupon.limit = json.optInt("limit");
        coupon.gameKey = json.optString("game_key");
        coupon.gameName = json.optString("game_name");
        coupon.expireDate = json.optString("expire");
        coupon.state = json.optInt("status", STATE_NORMAL);
        return coupon;
    }

    public static Coupon fromDelayJson(JSONObject json) {
        Coupon coupon = fromJson(json);
        // Seconds from "remain_seconds"; 0 when absent.
        coupon.remainSeconds = json.optInt("remain_seconds");
        return coupon;
    }

    public String getSerial() {
        return serial;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * 使用条件：最低充值金额
     */
    public int getLimit() {
        return limit;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getGameName() {
        return gameName;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public boolean isNormal() {
        return state == STATE_NORMAL;
    }

    public boolean isLocked() {
        return state == STATE_LOCKED;
    }

    public boolean isOverdue() {
        return state == STATE_OVERDUE;
    }

    /**
     * An overdue coupon counts as invalid too.
     */
    public boolean isInvalid() {
        return state == STATE_OVERDUE || state == STATE_INVALID;
    }

    /**
     * A drawn coupon counts as usable.
     */
    public boolean isAvailable() {
        return usable || drawn;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }

    public int getRemainSeconds() {
        return remainSeconds;
    }

    @Override
    public String toString() {
        return "Coupon: [" + serial + ", " + amount + ", " + limit + ", " + gameKey + ", " + gameName
                + ", " + expireDate + ", " + state + ", " + usable + ", " + drawn + ", " + remainSeconds + "]";
    }
}
