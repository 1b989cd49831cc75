package cn.m4399.recharge.ui.fragment.abs;

import cn.m4399.recharge.model.RechargeOrder;

/**
 * 按渠道的支付说明创建对应的支付 Fragment。
 */
public interface FragmentCreator {
    /**
     * Returns a new fragment on each call; the creators here ignore isLandscape.
     */
    TypeFragment create(boolean isLandscape, RechargeOrder.PayInfo payInfo);
}
