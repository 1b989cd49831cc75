package cn.m4399.recharge.model.view;

/**
 * 短信验证码支付界面
 */
public interface IViewCaptcha {
    /**
     * A screen implements this to hear the captcha send and verify outcomes.
     */
    void onCaptchaSent(boolean success, String msg);

    void onCaptchaVerified(boolean success, int remain, String msg);
}
