package cn.m4399.recharge.model;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.support.ChannelStore;
import cn.m4399.recharge.utils.common.Convert;

/**
 * 当前充值订单（单例）：金额、商品、卡号密码、选中的渠道与代金券
 */
public class AccountManager {
    /**
     * One shared order. init resets it for each new pay, and copy takes separate snapshots.
     */
    private static AccountManager instance = new AccountManager();

    private String money = "";
    private int totalMoney;
    private String mark = "";
    private String subject = "";
    private String productName = "";
    /**
     * Card number and password stay null until set; init clears them for each order.
     */
    private String serial;
    private String password;
    private PayIco selectedChannel;
    private CouponHelper couponStore = new CouponHelper();

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Starts a new order: the amount the game asks for, its mark and its product name, with no
     * channel and an empty coupon store.
     */
    public void init(int amount, String mark, String productName) {
        // money is the amount as text and can change; totalMoney keeps the game's amount. For
        // example, 30 gives "30" and 30.
        this.money = String.valueOf(amount);
        this.totalMoney = amount;
        this.mark = mark;
        this.subject = productName;
        this.productName = productName;
        this.serial = null;
        this.password = null;
        this.selectedChannel = null;
        // Replaced, so a coupon picked under the previous order is no longer reached through this
        // one.
        this.couponStore = new CouponHelper(money);
    }

    /**
     * A copy whose changes stay off the shared order; the coupon store is shared.
     */
    public AccountManager copy() {
        AccountManager order = new AccountManager();
        order.money = money;
        order.totalMoney = totalMoney;
        order.mark = mark;
        order.subject = subject;
        order.productName = productName;
        order.serial = serial;
        order.password = password;
        order.selectedChannel = selectedChannel;
        // Same CouponHelper object: selecting a coupon on the copy selects it on the original too.
        order.couponStore = couponStore;
        return order;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * 游戏发起的充值金额（元）
     */
    public int getTotalMoney() {
        return totalMoney;
    }

    /**
     * 当前金额（元）
     */
    public int getCount() {
        // Text that is not a number counts as 0.
        return Convert.toInt(money, 0);
    }

    /**
     * Amount pages offer no value below what the game asked for.
     */
    public int getMinAmount() {
        return totalMoney;
    }

    /**
     * 实付金额：当前金额减去选中代金券的面额
     */
    public String getSum() {
        Coupon coupon = getCoupon();
        // Example: money "50" with a 10 coupon gives "40". Without a coupon the text is returned
        // unchanged.
        return coupon == null ? money : String.valueOf(getCount() - coupon.getAmount());
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * 区服信息
     */
    public CharSequence getRoleInfo() {
        return SdkContext.getInstance().getUserInfo().getServer();
    }

    public String getAccountName() {
        return SdkContext.getInstance().getUserInfo().getName();
    }

    public String getPayMark() {
        return mark;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 选中的代金券，没有时为 null
     */
    public Coupon getCoupon() {
        return couponStore.getSelectedCoupon();
    }

    public CouponHelper getCouponStore() {
        return couponStore;
    }

    public PayIco getSelectedChannel() {
        return selectedChannel;
    }

    public void setSelectedChannel(PayIco selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    /**
     * Position of the selected channel in ChannelStore, -1 without one.
     */
    public int getSelectedIndex() {
        // Also -1 when the selected channel is missing from the list after a reload.
        return ChannelStore.indexOf(selectedChannel);
    }

    @Override
    public String toString() {
        return "AccountManager: [" + money + ", " + totalMoney + ", " + mark + ", " + subject + ", " + productName
                + ", " + selectedChannel + ", " + couponStore + "]";
    }
}
