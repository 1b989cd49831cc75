package cn.m4399.operate.config;

/**
 * Server addresses of the SDK. Every URL is built from one base; the system property
 * "m4399.api.base" points the base elsewhere (e.g. a server on this machine). The test set lives
 * under the "/test" sub-path of the base.
 */
public class ApiUrls {
    public static final String BASE_PROPERTY = "m4399.api.base";
    public static final String DEFAULT_BASE = "https://m.pay.example";

    public static boolean debugMode = false;

    // Online config
    public static String gameConfUrl;
    // Login notice and message state (complaintNewUrl takes gamekey and state)
    public static String customRecommendUrl;
    public static String complaintNewUrl;
    // OAuth
    public static String oauthRefreshUrl;
    public static String oauthGetUrl;
    public static String oauthCallbackUrl;
    public static String userInfoUrl;
    // Links of the user centre
    public static String gameGetUrl;
    public static String recommendIndexUrl;
    public static String activationInfoUrl;
    public static String showVideoUrl;
    // Crash log upload
    public static String reportIndexUrl;
    // Coupons
    public static String couponInfoUrl;
    public static String couponUseUrl;
    public static String couponUnlockUrl;
    public static String couponGetUrl;
    public static String couponDelayedUrl;
    // Update check, device report, play time and click statistics
    public static String updateCheckUrl;
    public static String deviceReportUrl;
    public static String collectUrl;
    public static String statisticsUrl;
    // Order placement, and the pay result of an order
    public static String payOrderUrl;
    public static String payNotifyUrl;
    // Captcha pay: the code sent to the payer's phone, then checked
    public static String captchaSendUrl;
    public static String captchaCheckUrl;
    // Youbi balance
    public static String youbiBalanceUrl;
    // Phone bind: picture code, sms code, bind
    public static String picCodeUrl;
    public static String smsCodeUrl;
    public static String bindPhoneUrl;
    // ID bind, personal info, activation, VIP prompt
    public static String idBindUrl;
    public static String personalInfoUrl;
    public static String personalSubmitUrl;
    public static String activateUrl;
    public static String vipPromptUrl;

    // Link types, sent as "type" to oauthGetUrl / gameGetUrl
    public static String loginAction = "login";
    public static String bindPhoneAction = "bind_phone";
    public static String changePasswordAction = "change_password";
    public static String complaintListAction = "complaint_list";
    public static String complaintAddAction = "complaint_add";

    static {
        init(false);
    }

    public static void init(boolean isTest) {
        debugMode = isTest;

        String base = System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (isTest) {
            base = base + "/test";
        }

        gameConfUrl = base + "/sdk/game_conf.php";
        customRecommendUrl = base + "/sdk/custom_recommend.php";
        complaintNewUrl = base + "/sdk/complaint_new.php?gamekey=%s&state=%s";
        oauthRefreshUrl = base + "/oauth/refresh.php";
        oauthGetUrl = base + "/oauth/get_url.php";
        oauthCallbackUrl = base + "/oauth/callback.php";
        userInfoUrl = base + "/oauth/user_info.php";
        gameGetUrl = base + "/sdk/get_url.php";
        recommendIndexUrl = base + "/sdk/recommend_index.php";
        activationInfoUrl = base + "/sdk/activation.php";
        showVideoUrl = base + "/sdk/show_video.php";
        reportIndexUrl = base + "/sdk/report_index.php";
        couponInfoUrl = base + "/coupon/info.php";
        couponUseUrl = base + "/coupon/use.php";
        couponUnlockUrl = base + "/coupon/unlock.php";
        couponGetUrl = base + "/coupon/get.php";
        couponDelayedUrl = base + "/coupon/delayed.php";
        updateCheckUrl = base + "/sdk/update_check.php";
        deviceReportUrl = base + "/sdk/device_report.php";
        collectUrl = base + "/sdk/collect.php";
        statisticsUrl = base + "/sdk/statistics.php";
        payOrderUrl = base + "/pay/order.php";
        payNotifyUrl = base + "/pay/sdk_pay_notify.php";
        captchaSendUrl = base + "/pay/captcha_send.php";
        captchaCheckUrl = base + "/pay/captcha_check.php";
        youbiBalanceUrl = base + "/pay/youbi_balance.php";
        picCodeUrl = base + "/account/pic_code.php";
        smsCodeUrl = base + "/account/sms_code.php";
        bindPhoneUrl = base + "/account/bind_phone.php";
        idBindUrl = base + "/account/id_bind.php";
        personalInfoUrl = base + "/account/personal_info.php";
        personalSubmitUrl = base + "/account/personal_submit.php";
        activateUrl = base + "/account/activate.php";
        vipPromptUrl = base + "/account/vip_prompt.php";
    }
}
