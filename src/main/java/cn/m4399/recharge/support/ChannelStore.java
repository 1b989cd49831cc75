package cn.m4399.recharge.support;

import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.m4399.recharge.core.ChannelConfig;
import cn.m4399.recharge.core.ConfigHolder;
import cn.m4399.recharge.core.OrderManager;
import cn.m4399.recharge.core.PayChannels;
import cn.m4399.recharge.model.AccountManager;
import cn.m4399.recharge.model.PayChannel;
import cn.m4399.recharge.model.PayIco;
import cn.m4399.recharge.model.RechargeContext;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.utils.common.Convert;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 支付渠道列表及当前选中的渠道。Channels are kept in rank order under the keys 0..n-1, so a key is
 * also the channel's position in the list.
 */
public final class ChannelStore {
    /**
     * 渠道的代金券支持方式（pay_config 渠道的 "coupon" 值）
     */
    private static final int COUPON_NONE = 0, COUPON_NORMAL = 1, COUPON_TO_COINS = 2;

    /**
     * Keys 0..n-1 in rank order, rebuilt whole by setChannels. The values are the same objects
     * that filterChannels labels.
     */
    private static SparseArray<PayIco> channels = new SparseArray<PayIco>();
    /**
     * Coupon mode per sdk id; a channel missing here counts as COUPON_NORMAL.
     */
    private static SparseIntArray couponTypes = new SparseIntArray();
    /**
     * -1 means no channel is picked; each load resets it.
     */
    private static int currentIndex = -1;

    private ChannelStore() {
    }

    /**
     * Reads the init response's pay_config: the settings, then one order, SMS setting and icon
     * per entry of "channels" (keyed by sdk id). A null config leaves no channels.
     */
    public static void load(JSONObject payConfig) {
        Logger.log("Load pay config: %s", payConfig);
        // A null config is read as an empty one, so the settings take their defaults and every
        // store is emptied.
        if (payConfig == null) {
            payConfig = new JSONObject();
        }
        ConfigHolder.getInstance().load(payConfig);
        // The mode must be known before the icons are built, as PayIco reads it.
        RechargeContext.getInstance().setMode(payConfig.optInt("mode"));
        RechargeConfig.getInstance().setHighlightCollapsed(payConfig.optBoolean("collapse_highlight"));

        SparseArray<RechargeOrder> orders = new SparseArray<RechargeOrder>();
        SparseArray<PayChannel> payChannels = new SparseArray<PayChannel>();
        SparseIntArray coupons = new SparseIntArray();
        List<PayIco> icons = new ArrayList<PayIco>();
        JSONObject channelsJson = payConfig.optJSONObject("channels");
        if (channelsJson != null) {
            Iterator<String> keys = channelsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject channel = channelsJson.optJSONObject(key);
                // Keys must be non-negative numbers. Entries with any other key, or with a value
                // that is not an object, are skipped.
                int sdkId = Convert.toInt(key, -1);
                if (channel == null || sdkId < 0) {
                    continue;
                }
                // The order, SMS setting, coupon mode and icon all come from the same channel
                // object, under the same sdk id.
                orders.put(sdkId, new RechargeOrder(sdkId, channel));
                payChannels.put(sdkId, new PayChannel(channel));
                coupons.put(sdkId, channel.optInt("coupon", COUPON_NORMAL));
                icons.add(new PayIco(sdkId, channel));
            }
        }
        // New maps replace the old ones whole, so no channel from an earlier config survives.
        OrderManager.setOrders(orders);
        PayChannels.setChannels(payChannels);
        setChannels(icons, coupons);
    }

    private static void setChannels(List<PayIco> icons, SparseIntArray couponTypes) {
        List<PayIco> sorted = new ArrayList<PayIco>(icons);
        // Collections.sort is stable, so channels of equal rank keep the order in which their keys
        // were read.
        Collections.sort(sorted, new Comparator<PayIco>() {
            @Override
            public int compare(PayIco lhs, PayIco rhs) {
                // Ascending rank: lower ranks come first.
                return lhs.sdkRank < rhs.sdkRank ? -1 : (lhs.sdkRank == rhs.sdkRank ? 0 : 1);
            }
        });
        SparseArray<PayIco> store = new SparseArray<PayIco>();
        // Key equals position, so the key that indexOf returns is also the list index.
        for (int i = 0; i < sorted.size(); i++) {
            store.put(i, sorted.get(i));
        }
        channels = store;
        ChannelStore.couponTypes = couponTypes;
        // An old index could point at a different channel in the new list.
        currentIndex = -1;
    }

    public static SparseArray<PayIco> getChannels() {
        return channels;
    }

    /**
     * Starts a pick from the order's channel and labels every channel for the current amount:
     * -2 closed, -1 amount not taken, 2 no coupon, 3 coupon paid out as coins, 0 otherwise.
     * Highlighted and special channels are handed to the host, so the amount does not rule them
     * out.
     */
    public static SparseArray<PayIco> filterChannels(int selectedIndex) {
        // Labels are stored on the shared icon objects, so every holder of getChannels sees them.
        currentIndex = selectedIndex;
        String money = OrderManager.getMoney();
        for (int i = 0; i < channels.size(); i++) {
            PayIco channel = channels.valueAt(i);
            int couponType = couponTypes.get(channel.getSdkId(), COUPON_NORMAL);
            // The checks run in priority order: closed, then amount, then coupon mode. For
            // example, a channel that does not take the amount gets -1 even when its coupon mode
            // is none.
            if (!channel.usable || !channel.isAvailable()) {
                channel.setType(-2);
            } else if (!(channel.highlighted || channel.isSpecial()) && !channel.allowsValue(money)) {
                channel.setType(-1);
            } else if (couponType == COUPON_NONE) {
                channel.setType(2);
            } else if (couponType == COUPON_TO_COINS) {
                channel.setType(3);
            } else {
                channel.setType(0);
            }
        }
        return channels;
    }

    public static void select(int index) {
        currentIndex = index;
    }

    /**
     * -1 while no channel is picked.
     */
    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * The order still waits for its channel.
     */
    public static boolean isPending() {
        return AccountManager.getInstance().getSelectedChannel() == null;
    }

    /**
     * Position of the default channel, -1 when it is not in the list.
     */
    public static int getDefaultIndex() {
        // -1 when there is no default channel, since load keeps no sdk id of -1.
        return indexOf(findChannel(ChannelConfig.getChannelId()));
    }

    public static PayIco findChannel(int sdkId) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.valueAt(i).getSdkId() == sdkId) {
                return channels.valueAt(i);
            }
        }
        return null;
    }

    /**
     * Position of the channel, -1 for null or a channel not in the list.
     */
    public static int indexOf(PayIco channel) {
        // indexOfValue compares by reference, so only the very icon object held in this list
        // matches, not an equal copy.
        int index = channel == null ? -1 : channels.indexOfValue(channel);
        // Returns the key, which equals the position because setChannels keys by position.
        return index < 0 ? -1 : channels.keyAt(index);
    }
}
