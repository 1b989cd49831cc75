package cn.m4399.operate.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ui.fragment.ActivationFragment;
import cn.m4399.operate.ui.fragment.IdBindFragment;
import cn.m4399.operate.ui.fragment.PerfectInfoFragment;
import cn.m4399.operate.ui.fragment.PhoneBindFragment;
import cn.m4399.operate.ui.fragment.VipFragment;
import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;
import cn.m4399.recharge.ui.fragment.other.CouponSelectFragment;
import cn.m4399.recharge.utils.common.Logger;

/**
 * Creates the fragment CommonActivity shows for its "fragment_type" extra.
 */
public class FragmentFactory {
    // ID binding
    public static final int TYPE_ID_BIND = 1;
    // Phone binding
    public static final int TYPE_PHONE_BIND = 2;
    // Personal info
    public static final int TYPE_PERFECT_INFO = 3;
    // Coupon select of the recharge page
    public static final int TYPE_COUPON_SELECT = 5;
    // Channel select of the recharge page
    public static final int TYPE_CHANNEL_SELECT = 6;
    // Activation code of a user not activated yet
    public static final int TYPE_ACTIVATION = 7;
    // VIP prompt
    public static final int TYPE_VIP = 8;

    public static Fragment createFragment(int fragmentType, Bundle args) {
        Fragment fragment;
        switch (fragmentType) {
            case TYPE_ID_BIND:
                fragment = new IdBindFragment();
                break;
            case TYPE_PHONE_BIND:
                fragment = new PhoneBindFragment();
                break;
            case TYPE_PERFECT_INFO:
                fragment = new PerfectInfoFragment();
                break;
            case TYPE_COUPON_SELECT:
                fragment = new CouponSelectFragment();
                break;
            case TYPE_CHANNEL_SELECT:
                fragment = new ChannelSelectFragment();
                break;
            case TYPE_ACTIVATION:
                fragment = new ActivationFragment();
                break;
            case TYPE_VIP:
                fragment = new VipFragment();
                break;
            default:
                Logger.e("Unknown fragment type: %d", fragmentType);
                return null;
        }
        fragment.setArguments(args);
        return fragment;
    }
}
