package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.ui.activity.CommonActivity;

/**
 * Opens the perfect-info page from outside the user centre.
 */
public class PerfectInfoLauncher {
    // CommonActivity fragment type of the perfect-info page
    static final int FRAGMENT_PERFECT_INFO = 3;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, CommonActivity.class);
        intent.putExtra("fragment_type", FRAGMENT_PERFECT_INFO);
        activity.startActivity(intent);
    }
}
