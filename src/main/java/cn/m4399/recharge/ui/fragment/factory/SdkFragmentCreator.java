package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;

/**
 * 由第三方支付 SDK 完成支付的渠道的页面。
 */
public class SdkFragmentCreator implements FragmentCreator {

    /**
     * Neither argument is used; every channel gets a new SmsMissFragment.
     */
    @Override
    public TypeFragment create(boolean isLandscape, RechargeOrder.PayInfo payInfo) {
        // No page of its own: the plain amount page, which pays through the channel's PayImpl.
        return new SmsMissFragment();
    }
}
