package cn.m4399.recharge.control.payimpl.factory;

import android.app.Activity;

import cn.m4399.recharge.control.payimpl.PayImpl;
import cn.m4399.recharge.control.payimpl.captcha.CaptchaPayImpl;

/**
 * 按渠道 sdk id 创建支付实现。
 */
public class PayImplFactory {
    /**
     * The WO (Unicom) channel pays by SMS captcha; its confirm page needs a CaptchaPayImpl.
     */
    public static final int WO_SDK_ID = 80;

    public static PayImpl create(Activity activity, int sdkId) {
        // Every other id gets the base PayImpl, the SMS and QQ wallet channels included.
        if (sdkId == WO_SDK_ID) {
            return new CaptchaPayImpl(activity, sdkId);
        }
        return new PayImpl(activity, sdkId);
    }
}
