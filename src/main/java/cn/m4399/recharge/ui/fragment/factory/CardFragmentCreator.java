package cn.m4399.recharge.ui.fragment.factory;

import cn.m4399.recharge.core.PayTypes;
import cn.m4399.recharge.model.RechargeOrder;
import cn.m4399.recharge.ui.fragment.abs.FragmentCreator;
import cn.m4399.recharge.ui.fragment.abs.TypeFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SmsMissFragment;

/**
 * 金额选择类页面：短信渠道选金额，卡类渠道另填卡号密码，多种卡时可切换卡种。
 */
public class CardFragmentCreator implements FragmentCreator {

    @Override
    public TypeFragment create(boolean isLandscape, RechargeOrder.PayInfo payInfo) {
        int sdkId = payInfo.sdkId;
        // SMS ids are checked first, so an id in both SMS_SDK_IDS and CARD_CHANNELS gets the SMS
        // page.
        if (PayTypes.SMS_SDK_IDS.contains(sdkId)) {
            return new SmsMissFragment();
        }
        for (int card : PayTypes.CARD_CHANNELS) {
            if (card == sdkId) {
                return new MultiCardMissFragment();
            }
        }
        // Every other id, card or not, falls through to the single-card page.
        return new SingleCardMissFragment();
    }
}
