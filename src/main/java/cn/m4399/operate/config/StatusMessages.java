/*
 * Maps the SDK's numeric status codes to user-facing text, looked up from string resources by
 * name. The codes cover network, login, logout, update, payment and process-killed cases. The
 * public static table is filled once, in the static block, when the class is first used, so it
 * holds whatever ResourceUtils resolves at that moment. A code not in the table yields null from
 * SparseArray.get.
 */
package cn.m4399.operate.config;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResourceUtils;

public class StatusMessages {
    /**
     * SDK返回的状态码对应的说明
     */
    public static SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(-2, ResourceUtils
                .getString("m4399_ope_no_network"));

        messages.put(16, ResourceUtils.getString("m4399_ope_login_success"));
        messages.put(25, ResourceUtils
                .getString("m4399_ope_login_failed_error_known"));
        messages.put(17, ResourceUtils
                .getString("m4399_ope_sdk_login_failed_unable_access_oauth2"));
        messages.put(19, ResourceUtils
                .getString("m4399_ope_login_error_key"));
        messages.put(20, ResourceUtils
                .getString("m4399_ope_login_already_login"));
        messages.put(21, ResourceUtils
                .getString("m4399_ope_checking_error_not_inited"));
        messages.put(18, ResourceUtils
                .getString("m4399_ope_login_failed_user_cancelled"));
        messages.put(200, ResourceUtils.getString("m4399_ope_logout_success"));
        messages.put(10207, ResourceUtils
                .getString("m4399_ope_logout_failed"));

        messages.put(48, ResourceUtils
                .getString("m4399_ope_sdk_update_success"));
        messages.put(49, ResourceUtils
                .getString("m4399_ope_update_result_no_update"));
        messages.put(50, ResourceUtils
                .getString("m4399_ope_update_result_user_canclled"));
        messages.put(51, ResourceUtils
                .getString("m4399_ope_update_result_update_now"));
        messages.put(52, ResourceUtils
                .getString("m4399_ope_update_result_download_success"));
        messages.put(53, ResourceUtils
                .getString("m4399_ope_update_result_check_error"));
        messages.put(54, ResourceUtils
                .getString("m4399_ope_update_result_download_error"));

        messages.put(66, ResourceUtils
                .getString("m4399_ope_pay_failed_init_error"));
        messages.put(69, ResourceUtils
                .getString("m4399_ope_pay_failed_fetch_token"));

        // 进程被杀死
        messages.put(-153, ResourceUtils
                .getString("m4399_ope_process_killed"));
    }
}
