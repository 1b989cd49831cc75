package cn.m4399.operate.control.accountcenter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.operate.util.ToastUtil;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * Opens the client QQ entry of VIP users: a QQ chat with the user's VIP QQ.
 */
public class ClientQqPresenter {
    private static final String QQ_CHAT_URL = "mqqwpa://im/chat?chat_type=wpa&uin=%s";

    public void openClientQq(FragmentActivity activity) {
        String qq = SdkContext.getInstance().getUserInfo().getVipQq();
        // The number goes into the URL as is; a null QQ gives "uin=null".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(QQ_CHAT_URL, qq)));
        Logger.debug("Open client QQ: %s", intent);
        // Starting only when some app handles the link avoids ActivityNotFoundException.
        if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            activity.startActivity(intent);
        } else {
            // QQ is not installed
            ToastUtil.show(activity, ResourceUtils.getString("m4399_ope_install_qq_worn"));
        }
    }
}
