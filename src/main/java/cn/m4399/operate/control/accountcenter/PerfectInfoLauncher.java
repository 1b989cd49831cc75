package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.config.FragmentFactory;
import cn.m4399.operate.ui.activity.CommonActivity;

/**
 * Opens the perfect-info page from outside the user centre.
 */
public class PerfectInfoLauncher {
    /**
     * A plain CommonActivity intent with no FLAG_ACTIVITY_NEW_TASK, so it is started from the
     * given activity's task.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, CommonActivity.class);
        intent.putExtra("fragment_type", FragmentFactory.TYPE_PERFECT_INFO);
        activity.startActivity(intent);
    }
}
